// Stand-in for the restshodan client (not served by any registry): a Shodan JSON bean, keys in
// snake_case (see ApiShodanService).
package com.restshodan.client.type.api.host.search;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/** One page of /shodan/host/search; total counts the matches of all pages. */
@Data
public class HostSearchResponse {
    private List<Match> matches = new ArrayList<>();
    private Long total;
}
