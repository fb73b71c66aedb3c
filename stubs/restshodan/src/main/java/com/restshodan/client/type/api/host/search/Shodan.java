// Stand-in for the restshodan client (not served by any registry): a Shodan JSON bean, keys in
// snake_case (see ApiShodanService).
package com.restshodan.client.type.api.host.search;

import lombok.Data;

/** The "_shodan" block of a match; only the crawler module is kept. */
@Data
public class Shodan {
    private String module;
}
