/*
 * normalize tries each reading in order and returns the first that succeeds: fixed words for now
 * and yesterday, then the English and then the French relative pattern (whose unit minus applies),
 * then DateHelper's COMMONS_FORMATTERS, and finally TEXT_FORMATTERS. Relative dates are subtracted
 * from a reference instant, which the one-argument form takes as the current time.
 */
package com.fenrerex.mediacentric.commons.date.normalizer;

import java.text.ParseException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.exception.DateNotTransformedException;

/**
 * Reads the dates web pages show: relative ones in English or French ("3 days ago",
 * "il y a 2 mois", "yesterday", "hier", "just now") counted back from now, and absolute ones
 * (the usual numeric forms and "12 March 2019", "March 12, 2019", "12 mars 2019").
 */
public class DateNormalizer {

    /**
     * Group 1 is the count and group 2 the unit; the lazy unit followed by an optional s drops a
     * plural, so "3 days ago" gives 3 and "day", and "2 secs ago" gives "sec".
     */
    private static final Pattern RELATIVE_EN = Pattern.compile("(?iU)^(an?|one|\\d+)\\s+(\\w+?)s?\\s+ago$");
    /**
     * For French the same plural stripping gives "il y a 2 mois" the unit "moi" and "il y a 3 ans"
     * the unit "an", which is why minus lists those forms.
     */
    private static final Pattern RELATIVE_FR = Pattern.compile("(?iU)^il y a\\s+(une?|\\d+)\\s+(\\w+?)s?$");

    /**
     * Tried only after COMMONS_FORMATTERS fail. Each formatter must consume the whole text, so "12
     * mars 2019" fails the English forms and is read by the French one.
     */
    private static final DateTimeFormatter[] TEXT_FORMATTERS = {
        DateTimeFormat.forPattern("d MMMM yyyy").withLocale(Locale.ENGLISH),
        DateTimeFormat.forPattern("MMMM d, yyyy").withLocale(Locale.ENGLISH),
        DateTimeFormat.forPattern("MMM d, yyyy").withLocale(Locale.ENGLISH),
        DateTimeFormat.forPattern("d MMM yyyy").withLocale(Locale.ENGLISH),
        DateTimeFormat.forPattern("d MMMM yyyy").withLocale(Locale.FRENCH),
        DateTimeFormat.forPattern("d MMMM yyyy HH:mm").withLocale(Locale.ENGLISH),
        DateTimeFormat.forPattern("d MMMM yyyy HH:mm").withLocale(Locale.FRENCH) };

    public DateTime normalize(String text) throws DateNotTransformedException {
        return normalize(text, DateTime.now());
    }

    /** The date the text gives, relative dates counted back from the reference instant. */
    public DateTime normalize(String text, DateTime reference) throws DateNotTransformedException {
        // Null becomes empty text, and runs of whitespace collapse to one space, so a doubled
        // space or tab does not break the fixed words or the patterns. Empty text fails every
        // reading and ends in DateNotTransformedException.
        String value = text == null ? "" : text.trim().replaceAll("\\s+", " ");
        String lower = value.toLowerCase(Locale.ROOT);
        if (lower.equals("just now") || lower.equals("now") || lower.equals("à l'instant") || lower.equals("today")
                || lower.equals("aujourd'hui")) {
            return reference;
        }
        if (lower.equals("yesterday") || lower.equals("hier")) {
            return reference.minusDays(1);
        }
        Matcher matcher = RELATIVE_EN.matcher(value);
        if (!matcher.matches()) {
            matcher = RELATIVE_FR.matcher(value);
        }
        if (matcher.matches()) {
            String count = matcher.group(1).toLowerCase(Locale.ROOT);
            // The words a, an, one, un and une count as 1; digits are parsed, so "il y a 15 jours"
            // subtracts 15 days.
            int amount = Character.isDigit(count.charAt(0)) ? Integer.parseInt(count) : 1;
            return minus(reference, amount, matcher.group(2).toLowerCase(Locale.ROOT), text);
        }
        try {
            // new DateTime(Date) puts absolute dates in the JVM's default zone.
            return new DateTime(DateHelper.parseDate(value, DateHelper.COMMONS_FORMATTERS));
        } catch (ParseException e) {
            try {
                return new DateTime(DateHelper.parseDate(value, TEXT_FORMATTERS));
            } catch (ParseException e2) {
                throw new DateNotTransformedException("Unreadable date: " + text);
            }
        }
    }

    /**
     * Takes the singular unit left by the patterns. Joda clamps an impossible day, so "1 month
     * ago" from 2019-03-31 gives 2019-02-28.
     */
    private static DateTime minus(DateTime reference, int amount, String unit, String text)
            throws DateNotTransformedException {
        switch (unit) {
            case "second": case "sec": case "seconde":
                return reference.minusSeconds(amount);
            case "minute": case "min":
                return reference.minusMinutes(amount);
            case "hour": case "heure":
                return reference.minusHours(amount);
            case "day": case "jour":
                return reference.minusDays(amount);
            case "week": case "semaine":
                return reference.minusWeeks(amount);
            case "month": case "moi": case "mois":
                return reference.minusMonths(amount);
            case "year": case "an": case "année": case "annee":
                return reference.minusYears(amount);
            // Any other unit word, such as "fortnight", gets here and fails the whole text.
            default:
                throw new DateNotTransformedException("Unknown time unit in date: " + text);
        }
    }
}
