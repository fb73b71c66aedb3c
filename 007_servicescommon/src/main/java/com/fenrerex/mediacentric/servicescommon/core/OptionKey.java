/*
 * Option names written in lower case, so name() gives the key text directly.
 */
package com.fenrerex.mediacentric.servicescommon.core;

/**
 * Option keys
 */
public enum OptionKey {
    facebook_enable_scraping,
    facebook_max_scrapers,
    storage_ignore_paths;
}
