package com.fenrerex.mediacentric.snalib.utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parsing of dates written as text.
 */
public final class DateTools
{
    /** Formats tried, in order, when none is given. */
    private static final String[] KNOWN_PATTERNS = {
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "EEE MMM dd HH:mm:ss zzz yyyy",
        "EEE, dd MMM yyyy HH:mm:ss Z", "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy"
    };

    private DateTools() {}

    /** A strict formatter of the pattern, in UTC unless the text gives its zone. */
    private static SimpleDateFormat formatter( String pattern )
    {
        SimpleDateFormat format = new SimpleDateFormat( pattern, Locale.ENGLISH );
        format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
        format.setLenient( false );
        return format;
    }

    /** Parses the whole text with the pattern, or returns null. */
    private static Date tryParse( String value, String pattern )
    {
        if ( value == null )
            return null;
        ParsePosition position = new ParsePosition( 0 );
        Date date = formatter( pattern ).parse( value.trim(), position );
        return position.getIndex() == value.trim().length() ? date : null;
    }

    /**
     * Tells whether the whole text is a date in the given pattern.
     *
     * @param value the text
     * @param pattern a {@link SimpleDateFormat} pattern
     * @return true if the text is such a date
     */
    public static boolean isValidDate( String value, String pattern )
    {
        return tryParse( value, pattern ) != null;
    }

    /**
     * Parses a date written in the given pattern.
     *
     * @param value the text
     * @param pattern a {@link SimpleDateFormat} pattern
     * @return the date
     * @throws ParseException if the text is not such a date
     */
    public static Date parse( String value, String pattern ) throws ParseException
    {
        Date date = tryParse( value, pattern );
        if ( date == null )
            throw new ParseException( "Unparseable date \"" + value + "\" for pattern " + pattern, 0 );
        return date;
    }

    /**
     * Parses a date written in one of the usual formats.
     *
     * @param value the text
     * @return the date
     * @throws ParseException if no known format reads the text
     */
    public static Date parse( String value ) throws ParseException
    {
        for ( String pattern : KNOWN_PATTERNS )
        {
            Date date = tryParse( value, pattern );
            if ( date != null )
                return date;
        }
        throw new ParseException( "Unparseable date \"" + value + "\" (unknown format)", 0 );
    }
}
