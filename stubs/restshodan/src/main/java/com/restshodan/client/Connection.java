// Stand-in for the restshodan client (not served by any registry): paged result iteration.
package com.restshodan.client;

import com.restshodan.client.type.api.host.search.HostSearchResponse;

import java.util.NoSuchElementException;
import java.util.function.IntFunction;

/**
 * Fetches search pages 1, 2, ... on demand. There is a next page while no page was fetched yet,
 * or while the last page was not empty and fewer matches than the reported total were received.
 */
public class Connection<T extends HostSearchResponse> {

    private final IntFunction<T> pageFetcher;
    private int nextPage = 1;
    private long received;
    private T last;

    public Connection(IntFunction<T> pageFetcher) {
        this.pageFetcher = pageFetcher;
    }

    public boolean hasNext() {
        if (last == null) {
            return nextPage == 1;
        }
        long total = last.getTotal() == null ? 0 : last.getTotal();
        return !last.getMatches().isEmpty() && received < total;
    }

    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        last = pageFetcher.apply(nextPage++);
        received += last.getMatches().size();
        return last;
    }
}
