/*
 * Base class for message processors that work with a TwitterCrawler: the constructor stores the
 * given crawler in a protected field for subclasses.
 */
package com.fenrerex.mediacentric.socialmediatracker.twitter;

import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;

public abstract class AbstractTwitterCrawlerProcessor extends AbstractMediacentricProcessor  {

	protected TwitterCrawler twitterCrawler;

	public AbstractTwitterCrawlerProcessor(TwitterCrawler twitterCrawler) {
		super();
		this.twitterCrawler = twitterCrawler;
	}

}
