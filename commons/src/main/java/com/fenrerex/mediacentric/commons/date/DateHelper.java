package com.fenrerex.mediacentric.commons.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;
import org.joda.time.format.DateTimeParserBucket;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Date formats of the platform (Joda formatters) and conversions.
 */
public final class DateHelper {

    /** W3C / ISO-8601 date-time with offset or Z, e.g. 2020-05-04T10:20:30Z. */
    public static final DateTimeFormatter W3C_FORMATTER = ISODateTimeFormat.dateTimeNoMillis();
    /** archive.org dates, e.g. 2020-05-04 10:20:30. */
    public static final DateTimeFormatter ARCHIVEORG_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    /** Day only, e.g. 2020-05-04. */
    public static final DateTimeFormatter SHORTFORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd");
    /**
     * RFC 822 mail dates, with or without the day name and seconds, and with or without a
     * trailing comment such as " (UTC)".
     */
    public static final DateTimeFormatter[] MAILBOX_FORMATTERS = { mailDate("EEE, d MMM yyyy HH:mm:ss Z"),
        mailDate("d MMM yyyy HH:mm:ss Z"), mailDate("EEE, d MMM yyyy HH:mm Z") };
    /** Usual forms of dates found in names and metadata. */
    public static final DateTimeFormatter[] COMMONS_FORMATTERS = { ISODateTimeFormat.dateTimeParser(),
        ARCHIVEORG_FORMATTER, DateTimeFormat.forPattern("yyyyMMddHHmmss"), DateTimeFormat.forPattern("yyyyMMdd_HHmmss"),
        DateTimeFormat.forPattern("yyyyMMdd"), DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss"),
        DateTimeFormat.forPattern("dd/MM/yyyy"), DateTimeFormat.forPattern("dd-MM-yyyy") };

    private DateHelper() {
    }

    private static DateTimeFormatter mailDate(String pattern) {
        DateTimeParser comment = new DateTimeParser() {
            @Override
            public int estimateParsedLength() {
                return 8;
            }

            @Override
            public int parseInto(DateTimeParserBucket bucket, String text, int position) {
                return text.substring(position).matches("\\s*\\([^()]*\\)\\s*") ? text.length() : ~position;
            }
        };
        return new DateTimeFormatterBuilder().append(DateTimeFormat.forPattern(pattern)).appendOptional(comment)
                .toFormatter().withLocale(Locale.ENGLISH);
    }

    /** Formats with a SimpleDateFormat pattern in the JVM's time zone. */
    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /** Solr date form of the instant, in UTC: yyyy-MM-dd'T'HH:mm:ss'Z'. */
    public static String getSolrDateFormat(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** Parses the whole text with the first formatter that accepts it. */
    public static Date parseDate(String text, DateTimeFormatter... formatters) throws ParseException {
        for (DateTimeFormatter formatter : formatters) {
            try {
                return formatter.parseDateTime(text.trim()).toDate();
            } catch (IllegalArgumentException e) {
                // try the next one
            }
        }
        throw new ParseException("Unparseable date: " + text, 0);
    }

    /** As {@link #parseDate}, reading a text without zone as UTC. */
    public static Date parseUTCDate(String text, DateTimeFormatter[] formatters) throws ParseException {
        DateTimeFormatter[] utc = new DateTimeFormatter[formatters.length];
        for (int i = 0; i < formatters.length; i++) {
            utc[i] = formatters[i].withZoneUTC();
        }
        return parseDate(text, utc);
    }
}
