package com.fenrerex.mediacentric.commons.geoloc;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.maxmind.geoip.LookupService;

/**
 * Country of an IP address, from a GeoIP country database (GeoIP.dat file, as Debian's
 * geoip-database installs at /usr/share/GeoIP/GeoIP.dat, named by setting {@code geoip.database.path}).
 */
public final class GeoIPWrapper {

    private static final Logger LOGGER = LoggerFactory.getLogger(GeoIPWrapper.class);

    private static LookupService reader;
    private static String readerPath;

    private GeoIPWrapper() {
    }

    /**
     * ISO 3166 alpha-2 code of the country of the address; null when unknown or without
     * database. A database that cannot be read is an IOException.
     */
    public static String localize(String ip) throws IOException {
        // the country database covers IPv4 addresses only
        if (ip == null || ip.isEmpty() || ip.contains(":")) {
            return null;
        }
        LookupService db = reader();
        String code = db == null ? null : db.getCountry(ip).getCode();
        // "--" is the database's answer for an address of no country
        return code == null || "--".equals(code) ? null : code;
    }

    private static synchronized LookupService reader() throws IOException {
        String path = ApplicationProperties.getInstance().getProperty("geoip.database.path");
        if (path == null || !new File(path).isFile()) {
            LOGGER.warn("No GeoIP database (geoip.database.path = {})", path);
            return null;
        }
        if (reader == null || !path.equals(readerPath)) {
            reader = new LookupService(path, LookupService.GEOIP_MEMORY_CACHE);
            readerPath = path;
        }
        return reader;
    }
}
