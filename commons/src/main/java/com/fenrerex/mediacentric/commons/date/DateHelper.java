package com.fenrerex.mediacentric.commons.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;
import org.joda.time.format.DateTimeParserBucket;
import org.joda.time.format.ISODateTimeFormat;

import com.fenrerex.mediacentric.commons.ApplicationProperties;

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
    public static final DateTimeFormatter[] COMMONS_FORMATTERS = { DateTimeFormat.forPattern("yyyyMMddHHmmss"),
        DateTimeFormat.forPattern("yyyyMMdd_HHmmss"), DateTimeFormat.forPattern("yyyyMMdd"),
        ISODateTimeFormat.dateTimeParser(), ARCHIVEORG_FORMATTER, DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss"),
        DateTimeFormat.forPattern("dd/MM/yyyy"), DateTimeFormat.forPattern("dd-MM-yyyy") };

    /** W3C / ISO-8601 date-time printed with milliseconds (2020-05-04T10:20:30.123Z), read with or without. */
    public static final DateTimeFormatter W3C_FORMATTER_LONG = new DateTimeFormatterBuilder()
        .append(ISODateTimeFormat.dateTime().getPrinter(), ISODateTimeFormat.dateTimeParser().getParser()).toFormatter();
    /** W3C forms: with or without milliseconds, or the day only. */
    public static final DateTimeFormatter[] W3C_FORMATTERS = { W3C_FORMATTER, W3C_FORMATTER_LONG, ISODateTimeFormat.date() };
    /** News article dates (RFC 1036/822), with or without day name, seconds or zone. */
    public static final DateTimeFormatter[] NNTP_FORMATTERS = { MAILBOX_FORMATTERS[0], MAILBOX_FORMATTERS[1],
        MAILBOX_FORMATTERS[2], DateTimeFormat.forPattern("EEE, d MMM yyyy HH:mm:ss").withLocale(Locale.ENGLISH),
        DateTimeFormat.forPattern("d MMM yyyy HH:mm:ss").withLocale(Locale.ENGLISH) };
    /** Dates of the crawler APIs without zone, e.g. 2020-05-04 10:20:30. */
    public static final DateTimeFormatter CLIENT_CRAWLER_FORMATTER = ARCHIVEORG_FORMATTER;
    /** ISO-8601 dates of the crawler APIs in any precision, with offset or Z. */
    public static final DateTimeFormatter CLIENT_CRAWLER_FORMATTER_3 = ISODateTimeFormat.dateTimeParser().withOffsetParsed();
    /** Every form the crawler APIs give dates in. */
    public static final DateTimeFormatter[] CLIENT_CRAWLER_FORMATTERS = { CLIENT_CRAWLER_FORMATTER_3, CLIENT_CRAWLER_FORMATTER,
        DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS") };
    /** Dates of the cryptome listings: 12-Mar-19, 12 March 2019, March 12, 2019 or 2019-03-12. */
    public static final DateTimeFormatter CRYPTOME_FORMATTER = new DateTimeFormatterBuilder().append(null, new DateTimeParser[] {
        DateTimeFormat.forPattern("dd-MMM-yy").getParser(), DateTimeFormat.forPattern("d MMMM yyyy").getParser(),
        DateTimeFormat.forPattern("MMMM d, yyyy").getParser(), DateTimeFormat.forPattern("yyyy-MM-dd").getParser() })
        .toFormatter().withLocale(Locale.ENGLISH);

    /** Forms of dates in metadata and feeds that miscToSolr reads, beyond COMMONS_FORMATTERS. */
    private static final DateTimeFormatter[] MISC_FORMATTERS = { DateTimeFormat.forPattern("yyyy:MM:dd HH:mm:ss"),
        DateTimeFormat.forPattern("yyyy:MM:dd HH:mm:ssZZ"), MAILBOX_FORMATTERS[0], MAILBOX_FORMATTERS[1],
        DateTimeFormat.forPattern("EEE MMM dd HH:mm:ss Z yyyy").withLocale(Locale.ENGLISH) };

    /** Offsets of the zone abbreviations pastebin shows. */
    private static final Map<String, String> ZONE_ABBREVIATIONS = Map.of("CDT", "-05:00", "CST", "-06:00", "EDT", "-04:00",
        "EST", "-05:00", "MDT", "-06:00", "MST", "-07:00", "PDT", "-07:00", "PST", "-08:00", "UTC", "Z", "GMT", "Z");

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

    /** Formats with the formatter in the JVM's time zone. */
    public static String format(Date date, DateTimeFormatter formatter) {
        return formatter.print(date.getTime());
    }

    /** Formats with the formatter in the given time zone (e.g. "GMT"). */
    public static String format(Date date, DateTimeFormatter formatter, String timeZone) {
        return formatter.withZone(DateTimeZone.forTimeZone(TimeZone.getTimeZone(timeZone))).print(date.getTime());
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

    /** As {@link #parseDate(String, DateTimeFormatter...)}, names of days and months read in the language of the locale. */
    public static Date parseDate(String text, Locale locale, DateTimeFormatter... formatters) throws ParseException {
        DateTimeFormatter[] localized = new DateTimeFormatter[formatters.length];
        for (int i = 0; i < formatters.length; i++) {
            localized[i] = formatters[i].withLocale(locale);
        }
        return parseDate(text, localized);
    }

    /** As {@link #parseDate}, reading a text without zone as UTC. */
    public static Date parseUTCDate(String text, DateTimeFormatter[] formatters) throws ParseException {
        DateTimeFormatter[] utc = new DateTimeFormatter[formatters.length];
        for (int i = 0; i < formatters.length; i++) {
            utc[i] = formatters[i].withZoneUTC();
        }
        return parseDate(text, utc);
    }

    /** Formats with a SimpleDateFormat pattern in the user-interface language (UI_LOCALE) when set. */
    public static String formatedDate(Date date, String pattern) {
        String ui = ApplicationProperties.getInstance().UI_LOCALE;
        return new SimpleDateFormat(pattern, ui == null || ui.isEmpty() ? Locale.getDefault() : new Locale(ui)).format(date);
    }

    /**
     * Solr form of a date given in one of the usual forms (ISO, EXIF "yyyy:MM:dd HH:mm:ss", mail,
     * numeric day forms, a trailing "GMT"/"UTC" meaning UTC).
     */
    public static String miscToSolr(String text) throws ParseException {
        String value = text.trim();
        List<DateTimeFormatter> formatters = new ArrayList<>(Arrays.asList(COMMONS_FORMATTERS));
        formatters.addAll(Arrays.asList(MISC_FORMATTERS));
        DateTimeFormatter[] all = formatters.toArray(new DateTimeFormatter[0]);
        if (value.matches("(?i).*\\s(GMT|UTC)$")) {
            return getSolrDateFormat(parseUTCDate(value.substring(0, value.length() - 4), all));
        }
        return getSolrDateFormat(parseDate(value, all));
    }

    /** Date of a pastebin title, e.g. "Saturday 17th of December 2022 04:15:32 AM CDT". */
    public static Date pastebinToDate(String title) throws ParseException {
        String value = title.trim().replaceFirst("(\\d+)(st|nd|rd|th)\\b", "$1").replace(" of ", " ");
        String offset = null;
        int blank = value.lastIndexOf(' ');
        if (blank > 0 && ZONE_ABBREVIATIONS.containsKey(value.substring(blank + 1).toUpperCase(Locale.ROOT))) {
            offset = ZONE_ABBREVIATIONS.get(value.substring(blank + 1).toUpperCase(Locale.ROOT));
            value = value.substring(0, blank);
        }
        DateTimeFormatter formatter = DateTimeFormat.forPattern("EEEE d MMMM yyyy hh:mm:ss a").withLocale(Locale.ENGLISH);
        if (offset != null) {
            formatter = formatter.withZone(DateTimeZone.forID("Z".equals(offset) ? "UTC" : offset));
        }
        return parseDate(value, formatter);
    }
}
