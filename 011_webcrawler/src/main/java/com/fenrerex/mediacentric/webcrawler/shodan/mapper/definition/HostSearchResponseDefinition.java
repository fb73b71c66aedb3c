/*
 * Holds only string constants that name the fields of a Shodan host-search response: keys of each
 * match and keys of a match's location object. Being abstract with only static members, it is used
 * only through static references.
 */
package com.fenrerex.mediacentric.webcrawler.shodan.mapper.definition;

public abstract class HostSearchResponseDefinition {

	/**
	 * A match carries service-level keys (port, transport, product, timestamp, data) next to
	 * host-level keys such as ip, ipstr and hostnames. All are matched by exact spelling.
	 */
	public static final String MATCH_ASN_FIELD = "asn";
	public static final String MATCH_CPE_FIELD = "cpe";
	public static final String MATCH_DATA_FIELD = "data";
	public static final String MATCH_DOMAINS_FIELD = "domain";
	public static final String MATCH_HOSTNAMES_FIELD = "hostnames";
	public static final String MATCH_IP_FIELD = "ip";
	public static final String MATCH_IPSTR_FIELD = "ipstr";
	public static final String MATCH_ISP_FIELD = "isp";
	public static final String MATCH_LOCATION_FIELD = "location";
	public static final String MATCH_ORG_FIELD = "org";
	public static final String MATCH_OS_FIELD = "os";
	public static final String MATCH_PORT_FIELD = "port";
	public static final String MATCH_PRODUCT_FIELD = "product";
	public static final String MATCH_SHODAN_FIELD = "shodan";
	public static final String MATCH_TIMESTAMP_FIELD = "timestamp";
	public static final String MATCH_TITLE_FIELD = "title";
	public static final String MATCH_TRANSPORT_FIELD = "transport";

	/**
	 * Location keys here are lowercase with no separator (postalcode, dmacode), unlike the
	 * snake_case location keys of the host-by-IP constants. The two sets are not interchangeable
	 * even where they name the same value.
	 */
	public static final String LOCATION_CITY_FIELD = "city";
	public static final String LOCATION_REGIONCODE_FIELD = "regiocode";
	public static final String LOCATION_AREACODE_FIELD = "areacode";
	public static final String LOCATION_LONGITUDE_FIELD = "longitude";
	public static final String LOCATION_COUNTRYCODE3_FIELD = "coutrycode3";
	public static final String LOCATION_COUNTRYNAME_FIELD = "countryname";
	public static final String LOCATION_POSTALCODE_FIELD = "postalcode";
	public static final String LOCATION_DMACODE_FIELD = "dmacode";
	public static final String LOCATION_COUNTRYCODE_FIELD = "countrycode";
	public static final String LOCATION_LATITUDE_FIELD = "latitude";
}
