/*
 * Compares two search-result matches and records each differing field in a DiffResult as a (base,
 * new) pair. Flat string, number and list fields are compared directly. The nested shodan and
 * location objects are compared field by field only when both sides have them, and otherwise they
 * are recorded whole. The returned map is empty when nothing checked differs. Nested location
 * fields land in the same flat map as top-level ones, so callers must read them by the keys
 * written here.
 */
package com.fenrerex.mediacentric.webcrawler.shodan.integration.diff;

import com.restshodan.client.type.api.host.search.Location;
import com.restshodan.client.type.api.host.search.Match;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class MatchesHostSearchResponseDiff implements IDiff<Match> {

    @Override
    public DiffResult diff(Match baseObject, Match newObject) {
        DiffResult diffResult = new DiffResult();

        if (!StringUtils.equals(baseObject.getTransport(), newObject.getTransport())) {
            diffResult.appendDifference("transport", baseObject.getTransport(), newObject.getTransport());
        }

        // The timestamp is compared like any other string, so two matches that differ only in
        // timestamp still yield a non-empty result.
        if (!StringUtils.equals(baseObject.getTimestamp(), newObject.getTimestamp())) {
            diffResult.appendDifference("timestamp", baseObject.getTimestamp(), newObject.getTimestamp());
        }

        if (!StringUtils.equals(baseObject.getTitle(), newObject.getTitle())) {
            diffResult.appendDifference("title", baseObject.getTitle(), newObject.getTitle());
        }

        if (!StringUtils.equals(baseObject.getProduct(), newObject.getProduct())) {
            diffResult.appendDifference("product", baseObject.getProduct(), newObject.getProduct());
        }

        if (!StringUtils.equals(baseObject.getAsn(), newObject.getAsn())) {
            diffResult.appendDifference("asn", baseObject.getAsn(), newObject.getAsn());
        }

        if (!StringUtils.equals(baseObject.getData(), newObject.getData())) {
            diffResult.appendDifference("data", baseObject.getData(), newObject.getData());
        }

        // The ip is compared with equals rather than as a string, so one side null and the other
        // set counts as a change.
        if (ObjectUtils.notEqual(baseObject.getIp(), newObject.getIp())) {
            diffResult.appendDifference("ip", baseObject.getIp(), newObject.getIp());
        }

        if (!StringUtils.equals(baseObject.getIsp(), newObject.getIsp())) {
            diffResult.appendDifference("isp", baseObject.getIsp(), newObject.getIsp());
        }

        if (!StringUtils.equals(baseObject.getAsn(), newObject.getAsn())) {
            diffResult.appendDifference("asn", baseObject.getAsn(), newObject.getAsn());
        }

        if (!StringUtils.equals(baseObject.getOrg(), newObject.getOrg())) {
            diffResult.appendDifference("org", baseObject.getOrg(), newObject.getOrg());
        }

        if (!StringUtils.equals(baseObject.getOs(), newObject.getOs())) {
            diffResult.appendDifference("os", baseObject.getOs(), newObject.getOs());
        }

        if (!StringUtils.equals(baseObject.getProduct(), newObject.getProduct())) {
            diffResult.appendDifference("product", baseObject.getProduct(), newObject.getProduct());
        }

        // With both shodan objects present, only their module strings are compared and stored.
        // With exactly one present, the whole objects are stored under the same key, one of them
        // null. A reader of the shodan entry therefore gets strings in the first case and objects
        // in the second. Both absent records nothing.
        if (baseObject.getShodan() != null && newObject.getShodan() != null) {
            if (!StringUtils.equals(baseObject.getShodan().getModule(), newObject.getShodan().getModule())) {
                diffResult.appendDifference("shodan", baseObject.getShodan().getModule(), newObject.getShodan()
                        .getModule());
            }
        } else if (baseObject.getShodan() != null || newObject.getShodan() != null) {
            diffResult.appendDifference("shodan", baseObject.getShodan(), newObject.getShodan());
        }

        // isEqualCollection is symmetric and ignores order, so the swapped argument order here
        // gives the same answer; for example, [x, y] equals [y, x]. Both lists must be non-null.
        if (!CollectionUtils.isEqualCollection(newObject.getCpe(), baseObject.getCpe())) {
            diffResult.appendDifference("cpe", baseObject.getCpe(), newObject.getCpe());
        }

        if (!CollectionUtils.isEqualCollection(baseObject.getDomains(), newObject.getDomains())) {
            diffResult.appendDifference("domain", baseObject.getDomains(), newObject.getDomains());
        }

        if (!CollectionUtils.isEqualCollection(baseObject.getHostnames(), newObject.getHostnames())) {
            diffResult.appendDifference("hostnames", baseObject.getHostnames(), newObject.getHostnames());
        }

        // Location fields are written under their own keys (regiocode, postalcode, latitude and so
        // on) directly into the result, not nested under location. A move from Paris to Lyon
        // appears as city -> (Paris, Lyon).
        if (baseObject.getLocation() != null && newObject.getLocation() != null) {
            Location baseLocation = baseObject.getLocation();
            Location newLocation = newObject.getLocation();
            if (!StringUtils.equals(baseLocation.getRegionCode(), newLocation.getRegionCode())) {
                diffResult.appendDifference("regiocode", baseObject.getLocation().getRegionCode(), newLocation
                        .getRegionCode());
            }

            if (!StringUtils.equals(baseLocation.getPostalCode(), newLocation.getPostalCode())) {
                diffResult.appendDifference("postalcode", baseObject.getLocation().getPostalCode(), newLocation
                        .getPostalCode());
            }

            if (ObjectUtils.notEqual(baseLocation.getLatitude(), newLocation.getLatitude())) {
                diffResult.appendDifference("latitude", baseLocation.getLatitude(), newLocation.getLatitude());
            }

            if (ObjectUtils.notEqual(baseLocation.getLongitude(), newLocation.getLongitude())) {
                diffResult.appendDifference("longitude", baseLocation.getLongitude(), newLocation.getLongitude());
            }

            if (ObjectUtils.notEqual(baseLocation.getAreaCode(), newLocation.getAreaCode())) {
                diffResult.appendDifference("areacode", baseLocation.getAreaCode(), newLocation.getAreaCode());
            }

            if (!StringUtils.equals(baseLocation.getCity(), newLocation.getCity())) {
                diffResult.appendDifference("city", baseLocation.getCity(), newLocation.getCity());
            }

            if (!StringUtils.equals(baseLocation.getCountryCode(), newLocation.getCountryCode())) {
                diffResult.appendDifference("countrycode", baseLocation.getCountryCode(), newLocation.getCountryCode());
            }

            if (!StringUtils.equals(baseLocation.getCountryCode3(), newLocation.getCountryCode3())) {
                diffResult.appendDifference("coutrycode3", baseLocation.getCountryCode3(), newLocation.getCountryCode3());
            }

            if (!StringUtils.equals(baseLocation.getCountryName(), newLocation.getCountryName())) {
                diffResult.appendDifference("countryname", baseLocation.getCountryName(), newLocation.getCountryName());
            }

            if (ObjectUtils.notEqual(baseLocation.getDmaCode(), newLocation.getDmaCode())) {
                diffResult.appendDifference("dmacode", baseLocation.getDmaCode(), newLocation.getDmaCode());
            }

        } else if (baseObject.getLocation() != null || newObject.getLocation() != null) {
            // Reached when exactly one side has a location. The whole Location objects are stored,
            // one of them null, instead of per-field entries.
            diffResult.appendDifference("location", baseObject.getLocation(), newObject.getLocation());
        }

        return diffResult;
    }
}
