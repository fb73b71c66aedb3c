// Stand-in for the restshodan client (not served by any registry): a Shodan JSON bean, keys in
// snake_case (see ApiShodanService).
package com.restshodan.client.type.api.host.ip;

import lombok.Data;

@Data
public class Location {
    private Double longitude;
    private Double latitude;
    private Integer areaCode;
    private String city;
    private String countryCode;
    private String countryCode3;
    private String countryName;
    private String dmaCode;
    private String postalCode;
    private String regionCode;
}
