// Stand-in for the restshodan client (not served by any registry): a Shodan JSON bean, keys in
// snake_case (see ApiShodanService).
package com.restshodan.client.type.api.host.search;

import lombok.Data;

@Data
public class Location {
    private Long areaCode;
    private String city;
    private String countryCode;
    private String countryCode3;
    private String countryName;
    private Long dmaCode;
    private Double latitude;
    private Double longitude;
    private String postalCode;
    private String regionCode;
}
