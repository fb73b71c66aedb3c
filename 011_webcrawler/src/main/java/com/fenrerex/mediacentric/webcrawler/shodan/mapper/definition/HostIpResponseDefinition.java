/*
 * Holds only string constants that name the fields of a Shodan host-by-IP response. They fall into
 * three groups: top-level host keys, keys of a single datum entry, and keys inside a location
 * object. The class is abstract and has nothing but these static constants, so code uses it only
 * through static references such as HostIpResponseDefinition.CITY_FIELD.
 */
package com.fenrerex.mediacentric.webcrawler.shodan.mapper.definition;

public abstract class HostIpResponseDefinition {

	/**
	 * Keys are matched by exact spelling and case. This group mixes camelCase (regionCode,
	 * countryCode3) with all-lowercase forms (ipstr, countryname, lastupdate).
	 */
	public static final String REGIONCODE_FIELD = "regionCode";
	public static final String IP_FIELD = "ip";
	public static final String IP_STR_FIELD = "ipstr";
	public static final String AREACODE_FIELD = "areaCode";
	public static final String COUNTRYNAME_FIELD = "countryname";
	public static final String HOSTNAMES_FIELD = "hostnames";
	public static final String POSTALCODE_FIELD = "postalCode";
	public static final String DMACODE_FIELD = "dmaCode";
	public static final String COUNTRYCODE_FIELD = "countryCode";
	public static final String DATA_FIELD = "data";
	public static final String CITY_FIELD = "city";
	public static final String LONGITUDE_FIELD = "longitude";
	public static final String COUNTRYCODE3_FIELD = "countryCode3";
	public static final String LATITUDE_FIELD = "latitude";
	public static final String OS_FIELD = "os";
	public static final String PORTS_FIELD = "ports";
	public static final String ORG_FIELD = "org";
	public static final String LAST_UPDATE_FIELD = "lastupdate";
	public static final String ASN_FIELD = "asn";
	public static final String ISP_FIELD = "isp";

	/**
	 * Datum keys reuse several top-level strings (os, isp, asn, hostnames, ip, org). Only the
	 * object being read tells them apart, not the string value.
	 */
	public static final String DATUM_PRODUCT_FIELD = "product";
	public static final String DATUM_OS_FIELD = "os";
	public static final String DATUM_TIMESTAMP_FIELD = "timestamp";
	public static final String DATUM_ISP_FIELD = "isp";
	public static final String DATUM_ASN_FIELD = "asn";
	public static final String DATUM_BANNER_FIELD = "banner";
	public static final String DATUM_HOSTNAMES_FIELD = "hostnames";
	public static final String DATUM_DEVICETYPE_FIELD = "devicetype";
	public static final String DATUM_LOCATION_FIELD = "location";
	public static final String DATUM_IP_FIELD = "ip";
	public static final String DATUM_DOMAINS_FIELD = "domains";
	public static final String DATUM_ORG_FIELD = "org";
	public static final String DATUM_PORT_FIELD = "port";
	public static final String DATUM_OPTS_FIELD = "opts";

	/**
	 * Location keys are snake_case, so a location object must be read with these constants and not
	 * the top-level ones: the region is region_code here but regionCode at top level.
	 */
	public static final String LOCATION_FIELD = "location";
	public static final String LOCATION_LONGITUDE = "longitude";
	public static final String LOCATION_LATITUDE = "latitude";
	public static final String LOCATION_AREACODE = "area_code";
	public static final String LOCATION_CITY = "city";
	public static final String LOCATION_COUNTRYCODE = "country_code";
	public static final String LOCATION_COUNTRYCODE3 = "country_code_3";
	public static final String LOCATION_COUNTRYNAME = "country_name";
	public static final String LOCATION_DMACODE = "dma_code";
	public static final String LOCATION_POSTALCODE = "postal_code";
	public static final String LOCATION_REGIONCODE = "region_code";

}
