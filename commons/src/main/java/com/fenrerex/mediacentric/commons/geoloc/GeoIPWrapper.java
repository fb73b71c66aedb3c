package com.fenrerex.mediacentric.commons.geoloc;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.maxmind.db.Reader;

/**
 * Country of an IP address, from a MaxMind country database (GeoLite2/GeoIP2 .mmdb file named by
 * setting {@code geoip.database.path}).
 */
public final class GeoIPWrapper {

    private static final Logger LOGGER = LoggerFactory.getLogger(GeoIPWrapper.class);

    private static Reader reader;
    private static String readerPath;

    private GeoIPWrapper() {
    }

    /**
     * ISO 3166 alpha-2 code of the country of the address; null when unknown or without
     * database. A database that cannot be read is an IOException.
     */
    public static String localize(String ip) throws IOException {
        if (ip == null || ip.isEmpty()) {
            return null;
        }
        Reader db = reader();
        if (db == null) {
            return null;
        }
        Map<?, ?> record = db.get(InetAddress.getByName(ip), Map.class);
        Object country = record == null ? null : record.get("country");
        Object code = country instanceof Map ? ((Map<?, ?>) country).get("iso_code") : null;
        return code == null ? null : code.toString();
    }

    private static synchronized Reader reader() throws IOException {
        String path = ApplicationProperties.getInstance().getProperty("geoip.database.path");
        if (path == null || !new File(path).isFile()) {
            LOGGER.warn("No GeoIP database (geoip.database.path = {})", path);
            return null;
        }
        if (reader == null || !path.equals(readerPath)) {
            reader = new Reader(new File(path));
            readerPath = path;
        }
        return reader;
    }
}
