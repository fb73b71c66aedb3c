package com.fenrerex.mediacentric.commons.country;

/**
 * Factory of ISO 3166 country codes, a Spring bean (commons-context.xml) handed to the feed
 * creators.
 */
public class CountryISOCodeFactory {
}
