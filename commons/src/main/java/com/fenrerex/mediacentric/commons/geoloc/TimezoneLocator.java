package com.fenrerex.mediacentric.commons.geoloc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fenrerex.mediacentric.commons.ApplicationProperties;

/**
 * Finds a time zone and its reference place from a place label ("Paris", "New York") or a zone
 * name ("Europe/Paris"), using the tz database table of zones (setting
 * {@code timezone.table.path}, the system's /usr/share/zoneinfo/zone1970.tab unless set).
 */
public class TimezoneLocator {

    private static final Logger LOGGER = LoggerFactory.getLogger(TimezoneLocator.class);

    private final Map<String, TimezoneInfo> byLabel = new HashMap<>();

    public TimezoneLocator() {
        this(ApplicationProperties.getInstance().getProperty("timezone.table.path", "/usr/share/zoneinfo/zone1970.tab"));
    }

    /** Reads a zone table: lines "codes TAB ±DDMM±DDDMM[SS] TAB Area/Place[...]". */
    public TimezoneLocator(String tablePath) {
        try {
            for (String line : Files.readAllLines(Paths.get(tablePath), StandardCharsets.UTF_8)) {
                String[] fields = line.split("\t");
                if (line.startsWith("#") || fields.length < 3) {
                    continue;
                }
                String zone = fields[2];
                double[] position = position(fields[1]);
                TimezoneInfo info = new TimezoneInfo(zone, position[0], position[1]);
                byLabel.put(zone.replace('_', ' ').toLowerCase(Locale.ROOT), info);
                byLabel.putIfAbsent(zone.substring(zone.lastIndexOf('/') + 1).replace('_', ' ').toLowerCase(Locale.ROOT), info);
            }
        } catch (IOException e) {
            LOGGER.warn("No time zone table at {}: {}", tablePath, e.getMessage());
        }
    }

    /** The time zone of the place or zone name (case ignored), or null. */
    public TimezoneInfo getTimezoneInfo(String label) {
        return label == null ? null : byLabel.get(label.trim().replace('_', ' ').toLowerCase(Locale.ROOT));
    }

    /** ISO 6709 position (±DDMM±DDDMM or ±DDMMSS±DDDMMSS) in decimal degrees. */
    private static double[] position(String iso6709) {
        int split = Math.max(iso6709.lastIndexOf('+'), iso6709.lastIndexOf('-'));
        return new double[] { degrees(iso6709.substring(0, split), 2), degrees(iso6709.substring(split), 3) };
    }

    private static double degrees(String value, int degreeDigits) {
        int sign = value.charAt(0) == '-' ? -1 : 1;
        String digits = value.substring(1);
        double result = Integer.parseInt(digits.substring(0, degreeDigits))
                + Integer.parseInt(digits.substring(degreeDigits, degreeDigits + 2)) / 60.0;
        if (digits.length() > degreeDigits + 2) {
            result += Integer.parseInt(digits.substring(degreeDigits + 2)) / 3600.0;
        }
        return sign * result;
    }
}
