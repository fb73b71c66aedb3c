package com.fenrerex.mediacentric.socialmediatracker.twitter;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrTokenizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Matches tweet texts against a feed query made of OR-separated blocks of AND keywords,
 * taking accented characters into account.
 */
public class TwitterQueryFilter implements Comparable<TwitterQueryFilter> {
    protected HashMap<String, String> strictExpression = new HashMap<>();


    protected List<TwitterKeywordMatcher> filters;
    protected Integer feedId;
/**
 * Largest number of keywords in a block, used to prioritize matching against large feeds
 */
    public int length = 0;

    private final static Logger LOGGER = LoggerFactory.getLogger(TwitterQueryFilter.class);
    public static final String REGEX_SEP ="[\\u0000-\\u002F\\u003A-\\u0040\\u005B-\\u0060\\u007B-\\u00BF\\u00F7\\u02B0-\\u0387\\u05BE-\\u05C6\\u05F0-\\u061E\\u2000-\\u206F]";
    public static final String REGEX_BEFORE_WORD = "(?:^|" + REGEX_SEP + ")";
    public static final String REGEX_AFTER_WORD = "(?:" + REGEX_SEP + "|$)";
    public static final Pattern QUOTED_TEXT = Pattern.compile("\"([^\"]*)\"");


    public TwitterQueryFilter(final String query, Integer feedId) {
        this.feedId = feedId;
        this.filters = new ArrayList<>();
        if (StringUtils.isBlank(query)) {
            return; // pass through if no filter
        }
        String notQuoted = query;
        if (query.contains("\"")) {
            // replace quoted expressions with %N placeholders
            Matcher textMatcher = QUOTED_TEXT.matcher(notQuoted);
            StringBuffer sb = new StringBuffer();
            int cpt = 0;
            while(textMatcher.find()) {
                cpt++;
                strictExpression.put("%"+cpt, textMatcher.group(1));
                textMatcher.appendReplacement(sb, "%"+cpt);
            }
            if (cpt != 0) {
                textMatcher.appendTail(sb);
                notQuoted = sb.toString();
            }
        }

        notQuoted = notQuoted.replaceAll("\\s+OR\\s+", ", ").replaceAll("\\s+AND\\s+", " ").replaceAll("\\s*,\\s*", ", ");

        // escape regex metacharacters, drop smileys and question marks
        notQuoted = StringUtils.replaceEach(notQuoted,
                new String[] {".", "(", ")", "*", "|", "[", "]", "^", ":)", ":(", "?", "+", "{", "}", "$", "\\"},
                new String[] {"\\.", "\\(", "\\)", "\\*", "\\|", "\\[", "\\]", "\\^", "", "", "", "\\+", "\\{", "\\}", "\\$", "\\\\"});


        // strip diacritics
        String normalized = Normalizer.normalize(notQuoted, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        StrTokenizer tokOnCommas = new StrTokenizer(normalized,", ");

        for (String orBlocs : tokOnCommas.getTokenArray()) {
            TwitterKeywordMatcher matcher = new TwitterKeywordMatcher(orBlocs);
            this.filters.add(matcher);
            if (matcher.size()>length) {
                this.length = matcher.size();
            }
        }
    }

    public boolean match(String text) {
        for (TwitterKeywordMatcher filter : filters) {
            if (filter.match(text)) {
                return true;
            }
        }
        return false;
    }

    public boolean approxMatch(String text) {
        for (TwitterKeywordMatcher filter : filters) {
            if (filter.couldMatch(text)) {
                return true;
            }
        }
        return false;
    }

    public List<TwitterKeywordMatcher> getFilters() {
        return filters;
    }

    public Integer getFeedId() {
        return feedId;
    }

    public class TwitterKeywordMatcher {
        public Map<String, Pattern> regex = new HashMap<>();
        public Map<String, Pattern> softRegex = new HashMap<>();

        // true when a keyword contains accented chars, then texts are not normalized
        private boolean isAccented;

        public TwitterKeywordMatcher(final String andQuery) {
            for (String keyword : StringUtils.split(andQuery)) {
                if (keyword.startsWith("-")) {
                    continue;
                }
                boolean quoted = keyword.matches("%[0-9]+");
                if (quoted) {
                    keyword = strictExpression.get(keyword);
                }
                keyword = keyword.toLowerCase();
                String newKeyword = normalize(keyword);
                isAccented = isAccented || !newKeyword.equals(keyword);
                // whole word check, and substring check for approximate matching
                String pattern = quoted ? Pattern.quote(keyword) : keyword;
                regex.put(keyword, Pattern.compile(REGEX_BEFORE_WORD + pattern + REGEX_AFTER_WORD, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE));
                softRegex.put(keyword, Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE));
            }
        }
        public String normalize(String str) {
            str = StringUtils.lowerCase(str);
            str = StringUtils.replacePattern(str, "[àâ]", "a");
            str = StringUtils.replacePattern(str, "[éèêë]", "e");
            str = StringUtils.replacePattern(str, "[îï]", "i");
            str = StringUtils.replacePattern(str, "[ôö]", "o");
            str = StringUtils.replacePattern(str, "[ùûü]", "u");
            return str;
        }

        @Override
        public String toString() {
            if (LOGGER.isDebugEnabled()) {
                return "(" + StringUtils.join(regex.entrySet(), " AND ") + ")";
            } else {
                return "(" + StringUtils.join(regex.keySet(), " AND ") + ")";
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            TwitterKeywordMatcher that = (TwitterKeywordMatcher) o;

            if (regex != null ? that.regex == null || !regex.keySet().equals(that.regex.keySet()) : that.regex != null) {
                return false;
            }
            return softRegex != null ? that.softRegex != null && softRegex.keySet().equals(that.softRegex.keySet()) : that.softRegex == null;

        }

        @Override
        public int hashCode() {
            int result = regex != null ? regex.keySet().hashCode() : 0;
            result = 31 * result + (softRegex != null ? softRegex.keySet().hashCode() : 0);
            result = 31 * result + (isAccented ? 1 : 0);
            return result;
        }

        public int size() {
            return regex.size();
        }


        public boolean match(String text) {
            // skip normalization when keywords are accented
            if (isAccented) {
                return check(StringUtils.lowerCase(text), regex);
            } else {
                return check(normalize(StringUtils.lowerCase(text)), regex);
            }
        }


        public boolean couldMatch(String text) {
            if (isAccented) {
                return check(StringUtils.lowerCase(text), softRegex);
            } else {
                return check(normalize(StringUtils.lowerCase(text)), softRegex);
            }
        }

        public boolean check(String text, Map<String, Pattern> regex) {
            for (Pattern keyword : regex.values()) {
                if (!keyword.matcher(text).find()) {
                    return false;
                }
            }
            return true;
        }
    }

    @Override
    public int compareTo(TwitterQueryFilter t) {
        // longest first
        if (t.length == this.length) {
            boolean isEqual = CollectionUtils.isEqualCollection(this.filters, t.filters);
            if (isEqual) {
                return  this.feedId - t.feedId;
            }
            // same length but different filters: by feed, then by filters, so that two filters
            // of one feed (another query, or its unaccented form) are both kept
            int byFeed = this.feedId.compareTo(t.feedId);
            return byFeed != 0 ? byFeed : this.filters.toString().compareTo(t.filters.toString());
        }
        return t.length - this.length;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TwitterQueryFilter)) {
            return false;
        }
        TwitterQueryFilter t = (TwitterQueryFilter) o;
        return t.feedId.intValue() == this.feedId.intValue() && t.length == this.length;
    }

    @Override
    public int hashCode() {
        return Objects.hash(feedId, length);
    }

    @Override
    public String toString() {
        String output = "\tTwitterKeyWordMatcher for feed " + feedId + " --->\n";
        output += StringUtils.join(this.filters, " OR ") + "\n";
        return output;
    }

}
