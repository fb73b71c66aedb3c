/*
 * Converts a Shodan host search result into a list of MongoDB documents, one per match, and
 * rebuilds a search result from such a list. Each match document carries the match's scalar and
 * list fields, a "location" sub-document, and the Shodan module name in place of the whole Shodan
 * object. fromDbObject reads back the same keys, including spellings such as "coutrycode3" and
 * "regiocode", so both methods must change together.
 */
package com.fenrerex.mediacentric.webcrawler.shodan.mapper;

import com.fenrerex.mediacentric.webcrawler.shodan.mapper.definition.HostSearchResponseDefinition;
import com.mongodb.BasicDBObjectBuilder;
import com.mongodb.DBObject;
import com.restshodan.client.type.api.host.search.HostSearchResponse;
import com.restshodan.client.type.api.host.search.Location;
import com.restshodan.client.type.api.host.search.Match;
import com.restshodan.client.type.api.host.search.Shodan;

import java.util.ArrayList;
import java.util.List;

/**
 * Only getMatches() is read when storing and only matches are set when loading.
 */
public class HostSearchResponseMapper extends HostSearchResponseDefinition
		implements IShodaMapper<HostSearchResponse, List<DBObject>> {

	@Override
	public List<DBObject> toDbObject(HostSearchResponse obj) {
		List<DBObject> matchesDbObjectList = new ArrayList<DBObject>();
		for (Match match : obj.getMatches()) {
			BasicDBObjectBuilder matchBuilder = new BasicDBObjectBuilder();
			// 1
			matchBuilder.append("asn", match.getAsn());
			// 2
			matchBuilder.append("cpe", match.getCpe());
			// 3
			matchBuilder.append("data", match.getData());
			// 4
			matchBuilder.append("domain",
					match.getDomains());
			// 5
			matchBuilder.append("hostnames",
					match.getHostnames());
			// 6
			matchBuilder.append("ip", match.getIp());
			// 7
			matchBuilder.append("ipstr", match.getIpStr());
			// 8
			matchBuilder.append("isp", match.getIsp());

			// Location keys carry no underscores here, unlike the host lookup mapper, and are read
			// back under exactly these names.
			BasicDBObjectBuilder locationBuilder = new BasicDBObjectBuilder();
			// 9.1
			locationBuilder.add("areacode", match
					.getLocation().getAreaCode());

			// 9.2
			locationBuilder.add("city", match
					.getLocation().getCity());

			// 9.3
			locationBuilder.add("countrycode", match
					.getLocation().getCountryCode());

			// 9.4
			locationBuilder.add("coutrycode3", match
					.getLocation().getCountryCode3());

			// 9.5
			locationBuilder.add("countryname", match
					.getLocation().getCountryName());

			// 9.6
			locationBuilder.add("dmacode", match
					.getLocation().getDmaCode());

			// 9.7
			locationBuilder.add("latitude", match
					.getLocation().getLatitude());

			// 9.8
			locationBuilder.add("longitude", match
					.getLocation().getLongitude());

			// 9.9
			locationBuilder.add("postalcode", match
					.getLocation().getPostalCode());
			// 9.10
			locationBuilder.add("regiocode", match
					.getLocation().getRegionCode());

			// 9
			matchBuilder.append("location",
					locationBuilder.get());

			// 10
			matchBuilder.append("cpe", match.getCpe());

			// 11
			matchBuilder.append("org", match.getOrg());

			// 12
			matchBuilder.append("os", match.getOs());

			// 13
			matchBuilder.append("port", match.getPort());

			// 14
			matchBuilder
					.append("product", match.getProduct());

			// 15 - only the module name of the Shodan info is stored
			Shodan shodan = match.getShodan();
			// A match without Shodan info is stored with "" so the field is always a string;
			// fromDbObject then rebuilds a Shodan whose module is "", not a null Shodan.
			matchBuilder.append("shodan", shodan != null ? shodan
					.getModule() : "");

			// 16
			matchBuilder.append("timestamp",
					match.getTimestamp());

			// 17
			matchBuilder.append("title", match.getTitle());

			// 18
			matchBuilder.append("transport",
					match.getTransport());

			// Documents keep the order of getMatches().
			matchesDbObjectList.add(matchBuilder.get());
		}

		return matchesDbObjectList;
	}

	@Override
	public HostSearchResponse fromDbObject(List<DBObject> dbObjectList) {
		// An empty list gives a result with no matches added. Each element must hold a "location"
		// sub-document, and a stored value of another type than its cast throws
		// ClassCastException.
		HostSearchResponse hostSearchResponse = new HostSearchResponse();
		for (DBObject matchDbObject : dbObjectList) {
			Match match = new Match();
			match.setAsn((String) matchDbObject.get("asn"));
			match.setCpe((List) matchDbObject.get("cpe"));
			match.setData((String) matchDbObject.get("data"));
			match.setDomains((List) matchDbObject.get("domain"));
			match.setHostnames((List) matchDbObject.get("hostnames"));
			// ip is read as a Long and ipstr as a String, the two forms kept under separate keys.
			match.setIp((Long) matchDbObject.get("ip"));
			match.setIpStr((String) matchDbObject.get("ipstr"));
			match.setIsp((String) matchDbObject.get("isp"));

			DBObject locationDbObject = (DBObject) matchDbObject
					.get("location");
			Location location = new Location();
			location.setAreaCode((Long) locationDbObject.get("areacode"));
			location.setCity((String) locationDbObject.get("city"));
			location.setCountryCode((String) locationDbObject
					.get("countrycode"));
			location.setCountryCode3((String) locationDbObject
					.get("coutrycode3"));
			location.setCountryName((String) locationDbObject
					.get("countryname"));
			location.setDmaCode((Long) locationDbObject.get("dmacode"));
			location.setLatitude((Double) locationDbObject.get("latitude"));
			location.setLongitude((Double) locationDbObject.get("longitude"));
			location.setPostalCode((String) locationDbObject.get("postalcode"));
			location.setRegionCode((String) locationDbObject.get("regiocode"));
			match.setLocation(location);

			match.setCpe((List) matchDbObject.get("cpe"));
			match.setOrg((String) matchDbObject.get("org"));
			match.setOs((String) matchDbObject.get("os"));
			match.setPort((Long) matchDbObject.get("port"));
			match.setProduct((String) matchDbObject.get("product"));

			// The Shodan object is rebuilt from the single string stored under "shodan", so it
			// carries only its module.
			Shodan shodan = new Shodan();
			shodan.setModule((String) matchDbObject.get("shodan"));
			match.setShodan(shodan);

			match.setTimestamp((String) matchDbObject.get("timestamp"));
			match.setTitle((String) matchDbObject.get("title"));
			match.setTransport((String) matchDbObject.get("transport"));

			// Matches are added to the list getMatches() returns, so that list must exist and
			// accept additions once the response is created.
			hostSearchResponse.getMatches().add(match);
		}
		return hostSearchResponse;
	}

}
