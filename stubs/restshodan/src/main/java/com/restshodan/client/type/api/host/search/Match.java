// Stand-in for the restshodan client (not served by any registry): a Shodan JSON bean, keys in
// snake_case (see ApiShodanService).
package com.restshodan.client.type.api.host.search;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

@Data
public class Match {
    private String asn;
    private List<String> cpe;
    private String data;
    private List<String> domains;
    private List<String> hostnames;
    private Long ip;
    private String ipStr;
    private String isp;
    private Location location = new Location();
    private String org;
    private String os;
    private Long port;
    private String product;
    @JsonProperty("_shodan")
    private Shodan shodan;
    private String timestamp;
    private String title;
    private String transport;
}
