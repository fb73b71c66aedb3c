/*
 * Converts a Shodan host lookup result to a nested MongoDB document and back. toDbObject writes
 * the host's fields at the top level and groups its geographic fields under a "location"
 * sub-document. It also turns each entry of the data list into its own sub-document with a nested
 * location. fromDbObject reads the same keys, so any key renamed in one method must be renamed in
 * the other. Per-entry location values that are null are stored as "", and fromDbObject turns ""
 * back into null only for area_code, latitude and longitude.
 */
package com.fenrerex.mediacentric.webcrawler.shodan.mapper;

import com.fenrerex.mediacentric.webcrawler.shodan.mapper.definition.HostIpResponseDefinition;
import com.mongodb.BasicDBObjectBuilder;
import com.mongodb.DBObject;
import com.restshodan.client.type.api.host.ip.Datum;
import com.restshodan.client.type.api.host.ip.HostIpResponse;
import com.restshodan.client.type.api.host.ip.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Implements both directions of IShodaMapper for HostIpResponse, with a DBObject as the stored
 * form, and declares no fields of its own.
 */
public class HostIpResponseMapper extends HostIpResponseDefinition implements
		IShodaMapper<HostIpResponse, DBObject> {

	@Override
	public DBObject toDbObject(HostIpResponse hostIpResponse) {
		BasicDBObjectBuilder builder = new BasicDBObjectBuilder();
		List<Datum> datumList = hostIpResponse.getData();
		List<DBObject> datumListDbObject = new ArrayList<DBObject>();
		for (Datum datum : datumList) {
			// A fresh builder per entry keeps each entry's keys in its own sub-document, so
			// entries never overwrite one another.
			BasicDBObjectBuilder builderDatum = new BasicDBObjectBuilder();
			// 1
			builderDatum.add("ip", datum.getIp());

			// 2
			builderDatum.add("hostnames",
					datum.getHostnames());

			// 3
			builderDatum.add("asn", datum.getAsn());

			// 4
			builderDatum.add("banner", datum.getBanner());

			// 5
			builderDatum.add("devicetype",
					datum.getDevicetype());

			// 6
			builderDatum.add("domains", datum.getDomains());

			// 7
			builderDatum.add("isp", datum.getIsp());

			// Every field of this location is wrapped in defaultIfNull, so a missing value is
			// stored as "" rather than null. getLocation() itself must not be null or the first
			// call throws NullPointerException. For example, a location with city null and
			// latitude 52.5 is stored with city "" and latitude 52.5.
			BasicDBObjectBuilder builderLocation = new BasicDBObjectBuilder();
			// 8.1
			builderLocation.add("longitude", ObjectUtils
					.defaultIfNull(datum.getLocation().getLongitude(), ""));
			// 8.2
			builderLocation.add("latitude", ObjectUtils
					.defaultIfNull(datum.getLocation().getLatitude(), ""));
			// 8.3
			builderLocation.add("area_code",
					ObjectUtils.defaultIfNull(datum.getLocation().getAreaCode(),
							""));
			// 8.4
			builderLocation.add("city", ObjectUtils
					.defaultIfNull(datum.getLocation().getCity(), ""));
			// 8.5
			builderLocation.add("country_code",
					ObjectUtils.defaultIfNull(
							datum.getLocation().getCountryCode(), ""));
			// 8.6
			builderLocation.add("country_code_3",
					ObjectUtils.defaultIfNull(
							datum.getLocation().getCountryCode3(), ""));

			// 8.7
			builderLocation.add("country_name",
					ObjectUtils.defaultIfNull(
							datum.getLocation().getCountryName(), ""));

			// 8.8
			builderLocation.add("dma_code", ObjectUtils
					.defaultIfNull(datum.getLocation().getDmaCode(), ""));

			// 8.9
			builderLocation.add("postal_code",
					ObjectUtils.defaultIfNull(
							datum.getLocation().getPostalCode(), ""));

			// 8.10
			builderLocation.add("region_code",
					ObjectUtils.defaultIfNull(
							datum.getLocation().getRegionCode(), ""));

			// 8
			builderDatum.add("location",
					builderLocation.get());

			// 9
			builderDatum.add("opts", datum.getOpts());

			// 10
			builderDatum.add("org", datum.getOrg());

			// 11
			builderDatum.add("os", datum.getOs());

			// 12
			builderDatum.add("port", datum.getPort());

			// 13
			builderDatum.add("product", datum.getProduct());

			// 14
			builderDatum.add("timestamp",
					datum.getTimestamp());

			// Entries are appended in the order of getData(), so the stored array keeps the
			// response's order.
			datumListDbObject.add(builderDatum.get());
		}

		// 1
		builder.add("data", datumListDbObject);

		// Unlike the per-entry location, the host-level values are stored as returned, so a null
		// stays null here.
		BasicDBObjectBuilder builderLocation = new BasicDBObjectBuilder();
		// 2.1
		builderLocation.add("area_code",
				hostIpResponse.getAreaCode());
		// 2.2
		builderLocation.add("city",
				hostIpResponse.getCity());
		// 2.3
		builderLocation.add("country_code",
				hostIpResponse.getCountryCode());

		// 2.4
		builderLocation.add("country_code_3",
				hostIpResponse.getCountryCode3());

		// 2.5
		builderLocation.add("country_name",
				hostIpResponse.getCountryName());

		// 2.6
		builderLocation.add("dma_code",
				hostIpResponse.getDmaCode());

		// 2.7
		builderLocation.add("latitude",
				hostIpResponse.getLatitude());

		// 2.8
		builderLocation.add("longitude",
				hostIpResponse.getLongitude());

		// 2.9
		builderLocation.add("postal_code",
				hostIpResponse.getPostalCode());
		// 2.10
		builderLocation.add("region_code",
				hostIpResponse.getRegionCode());

		// 2
		builder.add("location", builderLocation.get());

		// 3
		builder.add("ports", hostIpResponse.getPorts());

		// 4
		builder.add("os", hostIpResponse.getOs());

		// 5
		builder.add("hostnames",
				hostIpResponse.getHostnames());

		// 6
		builder.add("ip", hostIpResponse.getIp());

		// 7
		builder.add("countryname",
				hostIpResponse.getCountryName());

		// 8
		builder.add("org", hostIpResponse.getOrg());

		// 9
		builder.add("lastupdate",
				hostIpResponse.getLastUpdate());

		// 10
		builder.add("asn", hostIpResponse.getAsn());

		// 11
		builder.add("ipstr", hostIpResponse.getIpStr());

		// 12
		builder.add("isp", hostIpResponse.getIsp());

		// Besides "data" and "location" the document holds ten more fields; the country name is
		// written twice, inside location and as top-level "countryname".
		return builder.get();
	}

	@Override
	public HostIpResponse fromDbObject(DBObject dbObject) {
		// Expects a document shaped by toDbObject: a missing "location" makes the reads below
		// throw NullPointerException, and a value of another type than its cast throws
		// ClassCastException.
		HostIpResponse hostIpResponse = new HostIpResponse();
		// The host-level location is read from the "location" sub-document toDbObject writes.
		DBObject hostLocation = (DBObject) dbObject.get("location");
		// Host-level values need no "" handling because toDbObject stores them unchanged.
		hostIpResponse.setAreaCode((Integer) hostLocation.get("area_code"));
		hostIpResponse.setCity((String) hostLocation.get("city"));
		hostIpResponse.setCountryCode((String) hostLocation.get("country_code"));
		hostIpResponse.setCountryCode3((String) hostLocation.get("country_code_3"));
		// The host's country name comes from the top-level "countryname" key, not from
		// location.country_name, though toDbObject writes both from the same getter.
		hostIpResponse.setCountryName((String) dbObject.get("countryname"));

		// Raw cast: each element of "data" must itself be a DBObject, as toDbObject writes it.
		List<DBObject> datumDbObjectList = (List) dbObject.get("data");
		List<Datum> datumList = new ArrayList<Datum>();
		for (DBObject datumDbObject : datumDbObjectList) {
			Datum datum = new Datum();

			datum.setIp((String) datumDbObject.get("ip"));
			datum.setHostnames((List) datumDbObject.get("hostnames"));
			datum.setAsn((String) datumDbObject.get("asn"));
			datum.setBanner((String) datumDbObject.get("banner"));
			datum.setDevicetype((String) datumDbObject.get("devicetype"));
			datum.setDomains((List) datumDbObject.get("domains"));
			datum.setIsp((String) datumDbObject.get("isp"));

			// Each datum document must have a "location" sub-document. Its area_code is an Integer,
			// latitude and longitude Doubles, or "" as toDbObject stores a missing value.
			DBObject locationDbOject = (DBObject) datumDbObject.get("location");
			Location location = new Location();
			// String fields keep "" on the way back, so a datum whose region_code was null returns
			// with region_code "" rather than null.
			location.setRegionCode((String) locationDbOject.get("region_code"));
			location.setPostalCode((String) locationDbOject.get("postal_code"));
			// nullIfEmpty lets the "" stored for a null area_code pass the Integer cast as null;
			// without it the cast would throw ClassCastException.
			location.setAreaCode((Integer) nullIfEmpty(locationDbOject.get("area_code")));
			location.setCity((String) locationDbOject.get("city"));
			location.setCountryCode((String) locationDbOject
					.get("country_code"));
			location.setCountryCode3((String) locationDbOject
					.get("country_code_3"));
			location.setCountryName((String) locationDbOject
					.get("country_name"));
			location.setDmaCode((String) locationDbOject.get("dma_code"));
			// Same conversion for the Double fields: a stored "" reads back as null, a stored 52.5
			// as 52.5.
			location.setLatitude((Double) nullIfEmpty(locationDbOject.get("latitude")));
			location.setLongitude((Double) nullIfEmpty(locationDbOject.get("longitude")));
			datum.setLocation(location);

			datum.setOpts((Map) datumDbObject.get("opts"));
			datum.setOrg((String) datumDbObject.get("org"));
			datum.setOs((String) datumDbObject.get("os"));
			datum.setPort((Long) datumDbObject.get("port"));
			datum.setProduct((String) datumDbObject.get("product"));
			datum.setTimestamp((String) datumDbObject.get("timestamp"));

			datumList.add(datum);
		}
		hostIpResponse.setData(datumList);

		// The rest of the host location comes from hostLocation and the other fields from the top
		// level, matching where toDbObject put them.
		hostIpResponse.setDmaCode((String) hostLocation.get("dma_code"));
		hostIpResponse
				.setHostnames((List) dbObject.get("hostnames"));
		hostIpResponse.setIp((String) dbObject.get("ip"));
		hostIpResponse.setLatitude((Double) hostLocation.get("latitude"));
		hostIpResponse.setLongitude((Double) hostLocation.get("longitude"));
		hostIpResponse.setOs((String) dbObject.get("os"));
		hostIpResponse.setPorts((List) dbObject.get("ports"));
		hostIpResponse.setPostalCode((String) hostLocation.get("postal_code"));
		hostIpResponse.setRegionCode((String) hostLocation.get("region_code"));
		hostIpResponse.setOrg((String) dbObject.get("org"));
		hostIpResponse.setLastUpdate((String) dbObject.get("lastupdate"));
		hostIpResponse.setAsn((String) dbObject.get("asn"));
		hostIpResponse.setIpStr((String) dbObject.get("ipstr"));
		hostIpResponse.setIsp((String) dbObject.get("isp"));

		return hostIpResponse;
	}

	/** A value toDbObject stored as "" for none, read back as null. */
	private static Object nullIfEmpty(Object value) {
		// Calling equals on the "" literal handles a null value, which is returned unchanged; only
		// exactly "" maps to null, while 0 or any other string passes through.
		return "".equals(value) ? null : value;
	}
}
