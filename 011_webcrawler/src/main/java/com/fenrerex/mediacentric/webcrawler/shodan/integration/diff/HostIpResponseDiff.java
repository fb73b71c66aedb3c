/*
 * Compares two host lookup responses and collects each changed field into a DiffResult, keyed by
 * field name and holding the base and new values. Strings are compared with the null-safe
 * StringUtils.equals, boxed numbers with ObjectUtils.notEqual, and the hostname and data lists
 * with CollectionUtils.isEqualCollection. An empty result means no checked field changed.
 */
package com.fenrerex.mediacentric.webcrawler.shodan.integration.diff;

import com.restshodan.client.type.api.host.ip.HostIpResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class HostIpResponseDiff implements IDiff<HostIpResponse> {
    @Override
    public DiffResult diff(HostIpResponse baseObject, HostIpResponse newObject) {
        DiffResult diffResult = new DiffResult();

        // StringUtils.equals treats two nulls as equal but null and "" as different, so a field
        // going from null to empty is reported.
        if (!StringUtils.equals(baseObject.getCity(), newObject.getCity())) {
            diffResult.appendDifference("city", baseObject.getCity(), newObject.getCity());
        }

        if (!StringUtils.equals(baseObject.getCountryCode(), newObject.getCountryCode())) {
            diffResult.appendDifference("countryCode", baseObject.getCountryCode(), newObject.getCountryCode());
        }

        if (!StringUtils.equals(baseObject.getCountryCode3(), newObject.getCountryCode3())) {
            diffResult.appendDifference("countryCode3", baseObject.getCountryCode3(), newObject.getCountryCode3());
        }

        if (!StringUtils.equals(baseObject.getCountryName(), newObject.getCountryName())) {
            diffResult.appendDifference("countryname", baseObject.getCountryName(), newObject.getCountryName());
        }

        if (!StringUtils.equals(baseObject.getOs(), newObject.getOs())) {
            diffResult.appendDifference("os", baseObject.getOs(), newObject.getOs());
        }

        if (!StringUtils.equals(baseObject.getPostalCode(), newObject.getPostalCode())) {
            diffResult.appendDifference("postalCode", baseObject.getPostalCode(), newObject.getPostalCode());
        }

        if (!StringUtils.equals(baseObject.getRegionCode(), newObject.getRegionCode())) {
            diffResult.appendDifference("regionCode", baseObject.getRegionCode(), newObject.getRegionCode());
        }

        // notEqual relies on the values' own equals, so a number present on one side and null on
        // the other counts as changed, while null on both sides does not.
        if (ObjectUtils.notEqual(baseObject.getAreaCode(), newObject.getAreaCode())) {
            diffResult.appendDifference("areaCode", baseObject.getAreaCode(), newObject.getAreaCode());
        }

        if (ObjectUtils.notEqual(baseObject.getDmaCode(), newObject.getDmaCode())) {
            diffResult.appendDifference("dmaCode", baseObject.getDmaCode(), newObject.getDmaCode());
        }

        if (ObjectUtils.notEqual(baseObject.getLongitude(), newObject.getLongitude())) {
            diffResult.appendDifference("longitude", baseObject.getLongitude(), newObject.getLongitude());
        }

        if (ObjectUtils.notEqual(baseObject.getLatitude(), newObject.getLatitude())) {
            diffResult.appendDifference("latitude", baseObject.getLatitude(), newObject.getLatitude());
        }

        if (!StringUtils.equals(baseObject.getOs(), newObject.getOs())) {
            diffResult.appendDifference("os", baseObject.getOs(), newObject.getOs());
        }

        // isEqualCollection ignores order and compares how often each element occurs: [a, b] and
        // [b, a] are equal, but [a, a, b] and [a, b, b] are not. Both lists must be non-null for
        // this call.
        if (!CollectionUtils.isEqualCollection(baseObject.getHostnames(), newObject.getHostnames())) {
            diffResult.appendDifference("hostnames", baseObject.getHostnames(), newObject.getHostnames());
        }

        if (!CollectionUtils.isEqualCollection(baseObject.getData(), newObject.getData())) {
            diffResult.appendDifference("data", baseObject.getData(), newObject.getData());
        }

        return diffResult;
    }
}
