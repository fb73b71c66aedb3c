package com.fenrerex.mediacentric.socialmediatracker.twitter;

import com.fenrerex.mediacentric.commons.exception.MediaCentricException;

import java.util.List;

import twitter4j.Status;
import twitter4j.Twitter;

/*
 * Abstract class describing a request
 */

public abstract class Requester {

	/**
	 * Starts false, so hasNext() reports false until a subclass sets it after a request.
	 */
	private boolean hasNext = false;

	Twitter twitter;

	public Requester(Twitter twitter) {
		this.twitter = twitter;

	}

	public boolean hasNext() {
		return hasNext;
	}

	public void setHasNext(boolean go) {
		this.hasNext = go;
	}

	/**
	 * give an other list of twitter status
	 * 
	 * @return list of status
	 * @throws MediaCentricException
	 *             if the request fails
	 */
	public abstract List<Status> requestNext() throws MediaCentricException;

}
