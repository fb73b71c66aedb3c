// Stand-in for the restshodan client (not served by any registry): a Shodan JSON bean, keys in
// snake_case (see ApiShodanService).
package com.restshodan.client.type.api.host.ip;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/** Reply of /shodan/host/{ip}: the host's location and one Datum per service banner. */
@Data
public class HostIpResponse {
    private String ip;
    private String ipStr;
    private String asn;
    private String isp;
    private String org;
    private String os;
    private String lastUpdate;
    private List<String> hostnames = new ArrayList<>();
    private List<Integer> ports = new ArrayList<>();
    private List<Datum> data = new ArrayList<>();
    private Integer areaCode;
    private String dmaCode;
    private String city;
    private String countryCode;
    private String countryCode3;
    private String countryName;
    private String postalCode;
    private String regionCode;
    private Double latitude;
    private Double longitude;
}
