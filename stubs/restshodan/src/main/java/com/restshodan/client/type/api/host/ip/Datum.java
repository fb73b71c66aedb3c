// Stand-in for the restshodan client (not served by any registry): a Shodan JSON bean, keys in
// snake_case (see ApiShodanService).
package com.restshodan.client.type.api.host.ip;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import lombok.Data;

/** One service banner of a host; the banner text is the JSON key "data". */
@Data
public class Datum {
    private String ip;
    private List<String> hostnames;
    private String asn;
    @JsonProperty("data")
    private String banner;
    private String devicetype;
    private List<String> domains;
    private String isp;
    private Location location = new Location();
    private Map<String, Object> opts;
    private String org;
    private String os;
    private Long port;
    private String product;
    private String timestamp;
}
