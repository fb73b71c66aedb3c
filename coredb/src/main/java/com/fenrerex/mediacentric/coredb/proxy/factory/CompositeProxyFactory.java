package com.fenrerex.mediacentric.coredb.proxy.factory;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.coredb.db.configuration.Configuration;

/**
 * Proxies of the proxy configurations a request may choose.
 */
public final class CompositeProxyFactory {

    /** "host:port" or "user:password@host:port". */
    private static final Pattern PROXY = Pattern.compile("(?:([^:@]*):([^@]*)@)?([^:@]+):(\\d+)");

    private CompositeProxyFactory() {
    }

    /** One of the configuration's proxies at random; empty when it has none written right. */
    public static Optional<HttpProxy> randomProxy(Configuration configuration) {
        List<String> proxies = configuration.getProxyList();
        if (proxies.isEmpty()) {
            return Optional.empty();
        }
        Matcher m = PROXY.matcher(proxies.get(ThreadLocalRandom.current().nextInt(proxies.size())));
        return m.matches() ? Optional.of(new HttpProxy(m.group(3), m.group(4), m.group(1), m.group(2), null))
                : Optional.empty();
    }
}
