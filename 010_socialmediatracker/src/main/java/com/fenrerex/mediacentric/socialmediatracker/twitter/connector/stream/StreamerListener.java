/*
 * Receives twitter4j stream callbacks and reports each one back to the TwitterStreamer given at
 * construction. Status, track limitation, stall and exception events are also logged with the
 * streamer's identifiant.
 */
package com.fenrerex.mediacentric.socialmediatracker.twitter.connector.stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import twitter4j.StallWarning;
import twitter4j.Status;
import twitter4j.StatusDeletionNotice;
import twitter4j.StatusListener;

/**
 * Keeps the stall count of one TwitterStreamer: a stall warning raises it, any other stream event
 * resets it.
 */
public class StreamerListener implements StatusListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(StreamerListener.class);

    private final TwitterStreamer streamer;

    public StreamerListener(TwitterStreamer streamer) {
        this.streamer = streamer;
    }

    @Override
    public void onStatus(Status status) {
        // The count is reset before logging; any normal event shows the stream is still
        // delivering.
        streamer.resetStalledCount();
        LOGGER.debug("Streamer {} got status {}", streamer.getIdentifiant(), status.getId());
    }

    @Override
    public void onDeletionNotice(StatusDeletionNotice statusDeletionNotice) {
        streamer.resetStalledCount();
    }

    @Override
    public void onTrackLimitationNotice(int numberOfLimitedStatuses) {
        streamer.resetStalledCount();
        // Logs the number of limited statuses after resetting the count.
        LOGGER.warn("Streamer {} got track limitation notice: {}", streamer.getIdentifiant(), numberOfLimitedStatuses);
    }

    @Override
    public void onScrubGeo(long userId, long upToStatusId) {
        streamer.resetStalledCount();
    }

    @Override
    public void onStallWarning(StallWarning warning) {
        // Only stall warnings add to the count, so consecutive warnings pile up until any other
        // event resets it.
        streamer.addStalledCount();
        LOGGER.warn("Streamer {} got stall warning: {}", streamer.getIdentifiant(), warning);
    }

    @Override
    public void onException(Exception ex) {
        // An exception resets the count too, so errors never add to it.
        streamer.resetStalledCount();
        // With the exception as the argument after the placeholders, SLF4J logs its stack trace.
        LOGGER.warn("Streamer {} encountered an exception.", streamer.getIdentifiant(), ex);
    }
}
