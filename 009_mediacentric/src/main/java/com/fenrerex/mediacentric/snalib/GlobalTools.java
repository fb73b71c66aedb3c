/*
 * Static helpers shared across the library. They build and take apart the string labels used for
 * graph, community and similarity-graph names, keep pipe-delimited lists of feed ids, normalise
 * broadcaster names and affiliation keys, and coerce loosely typed values (Long, Date or String
 * timestamps; String or Number weights) into Date and double. The merging helpers
 * processTimestamps and processWeights go through transformTimestamp and transformWeight, so their
 * fallbacks carry over: an unreadable timestamp becomes the current time and a null weight counts
 * as zero. The label builders and getGraphName/getCommsType share the same suffixes, so changing
 * one side breaks the other.
 */
package com.fenrerex.mediacentric.snalib;

import com.fenrerex.mediacentric.snalib.profiles.Affiliation;
import com.fenrerex.mediacentric.snalib.profiles.Profile;
import com.fenrerex.mediacentric.snalib.utils.DateTools;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GlobalTools {

    private static final Logger LOGGER = LoggerFactory.getLogger(GlobalTools.class);
    
    /**
     * A private constructor on an abstract class means nothing outside this class can instantiate
     * or subclass it, so every member is used statically.
     */
    private GlobalTools() {
    }
    
    /**
     * Shared by the community-label builders so that each label is the graph name directly
     * followed by its suffix, e.g. "g1" and "_globalcomm" give "g1_globalcomm".
     */
    private static String constructGroupsLabel(String graphName, String groupsSuffix) {
        
        return graphName + groupsSuffix;
        
    }
    
    /**
     * Feeds arrays are strings of ids, each wrapped in pipes, e.g. "|3||17|". Wrapping the id on
     * both sides keeps id 1 from matching inside "|17|". Adding 5 to "|3|" gives "|3||5|"; adding
     * 3 again returns the input unchanged, so an id is never stored twice.
     */
    public static String addFeedIdInFeedsArray(String feedsArray, int feedId) {
        
        String feedIdCase = "|" + feedId + "|";
        
        if (! feedsArray.contains(feedIdCase)) {
        
            return feedsArray + "|" + feedId + "|";
        
        } else {
        
            return feedsArray;
        
        }
        
    }
    
    /**
     * Writes one TOML array-of-tables entry: a [[collectionName]] header, then one unquoted key =
     * value line per entry in the map's iteration order. String values are quoted, with backslash,
     * quote, newline and carriage return escaped; other values use their toString form.
     */
    public static String basicJsonMapToTomlString(String collectionName, Map<String, Object> jsonMap) {
        
        StringBuilder tomlStrBuilder = new StringBuilder();
        tomlStrBuilder.append("[[").append(collectionName).append("]]").append("\n");
        
        for (Map.Entry<String, Object> jsonEntry : jsonMap.entrySet()) {
            
            String key = jsonEntry.getKey();
            Object value = jsonEntry.getValue();
            
            tomlStrBuilder.append(key).append(" = ");
            
            if ((value instanceof Map) || (value instanceof List)) {
                // Any Map or List value makes the whole result the empty string, discarding
                // everything already appended, so callers must read "" as nested data found.
                return "";
            }
            
            if (value instanceof String) {
                tomlStrBuilder.append("\"").append(((String) value).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")).append("\"");
            } else {
                tomlStrBuilder.append(value);
            }
            
            tomlStrBuilder.append("\n");
            
        }
        
        return tomlStrBuilder.toString();
                
    }
    
    /**
     * Produces the user:password Base64 form used by HTTP Basic authentication, e.g. "u" and "p"
     * give the Base64 of "u:p". getBytes uses the platform default charset, so the bytes of
     * non-ASCII credentials depend on it.
     */
    public static String concatAndConvertInBase64(String user, String password) {
        
        String concatenatedAuth = user + ":" + password;
        
        return Base64.getEncoder().encodeToString(concatenatedAuth.getBytes());
        
    }
    
    /**
     * The broadcaster's casing comes from processBroadcaster and the account is lower-cased, so
     * ("TWITTER", "Bob") gives "Twitter_bob". constructSearchingAffiliation later splits such a
     * key at its first underscore.
     */
    public static String constructAffiliationKey(String broadcaster, String userAccount) {
        
        return GlobalTools.processBroadcaster(broadcaster) + "_" + userAccount.toLowerCase(Locale.ROOT);
        
    }
    
    /**
     * Keeps the first boundedSize characters and appends "...", so the result is boundedSize + 3
     * long, e.g. ("abcdef", 3) gives "abc...". Text no longer than boundedSize is returned
     * unchanged.
     */
    public static String constructBrief(String text, int boundedSize) {
     
        if (text.length() > boundedSize) {
            return text.substring(0, boundedSize).concat("...");
        }
    
        return text;
        
    }
    
    /**
     * Any rank field name containing "centrality_" maps to the centrality value field; every other
     * name maps to the influence degree field.
     */
    public static String constructCentralityField(String centralityRankField) {
        
        if (centralityRankField.contains("centrality_")) {
            return "MC_tech_centrality_value";
        }
        
        return "MC_tech_influence_degree";
        
    }
    
    public static String constructCommsLabel(String graphName) {
        
        return constructGroupsLabel(graphName, "_globalcomm");
        
    }
    
    /**
     * e.g. "a" and "b" give "a_diff_b".
     */
    public static String constructDiffLabel(String firstGraphName, String secondGraphName) {
        
        return firstGraphName + "_diff_" + secondGraphName;
        
    }
    
    /**
     * Ego communities carry the centre node's key after the suffix, e.g. ("g1", 42) gives
     * "g1_egocomm_of_42"; getGraphName recovers "g1" from it.
     */
    public static String constructEgoCommsLabel(String graphName, Object nodeKeyValue) {
        
        return constructGroupsLabel(graphName, "_egocomm_of_") + nodeKeyValue;
        
    }
    
    /**
     * Returns the MD5 digest as lowercase hex. Because BigInteger drops leading zeros, the string
     * can be shorter than 32 characters. The digest is taken over the untrimmed input in the
     * platform default charset; the trimmed input is returned only when MD5 is unavailable.
     */
    public static String constructHashMD5(String rawStr) {
        
        String resultStr = rawStr.trim();
        
        try {
            
            // Create hash from raw string
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(rawStr.getBytes());
            
            // Get new string representing the computed message's digest
            resultStr = new BigInteger(1, messageDigest.digest()).toString(16);
            
        } catch (NoSuchAlgorithmException ex) {
            
            LOGGER.debug("=>", ex);
            LOGGER.warn("Problem during MD5 string generation of {}", rawStr);
            
        }
        
        // Fallback solution
        return resultStr;
        
    }
    
    /**
     * Builds a lookup Affiliation whose id is the given key and whose broadcaster is the text
     * before the first underscore, e.g. "Twitter_bob" gives broadcaster "Twitter". The key must
     * contain an underscore, otherwise indexOf returns -1 and substring throws.
     */
    public static Affiliation constructSearchingAffiliation(String affiliationKey) {
        
        Affiliation searchingAff = new Affiliation(Collections.singletonMap("affiliation_id", affiliationKey));
        
        searchingAff.put("broadcaster", affiliationKey.substring(0, affiliationKey.indexOf("_")));
        
        return searchingAff;
        
    }
    
    /**
     * A lookup Profile holding only the name, which is all that Profile equality and ordering use.
     */
    public static Profile constructSearchingProfile(String profileName) {
        
        return new Profile(Collections.singletonMap("name", profileName));
        
    }
    
    /**
     * The node name is lower-cased, e.g. "Node" gives "SimGraph_node"; the two-name form appends
     * "_" and the second lower-cased name.
     */
    public static String constructSimilarityGraphLabel(String nodeName) {
        
        return "SimGraph_" + nodeName.toLowerCase(Locale.ROOT);
        
    }
    
    public static String constructSimilarityGraphLabel(String firstNodeName, String secondNodeName) {
        
        return constructSimilarityGraphLabel(firstNodeName) + "_" + secondNodeName.toLowerCase(Locale.ROOT);
        
    }
    
    /**
     * Strips the graph name and the one character after it, e.g. ("g1", "g1_egocomm_of_42") gives
     * "egocomm_of_42". commsLabel must start with graphName plus a separator; a label shorter than
     * that throws.
     */
    public static String getCommsType(String graphName, String commsLabel) {
        
        return commsLabel.substring(graphName.length() + 1);
        
    }
    
    /**
     * Maps a relationship type name to its default weight constant; some names map to differently
     * named constants (refers_to to CITE, talks_about to WRITE). Any unknown name gets a neutral
     * weight of 1.0.
     */
    public static Double getDefaultWeightFactor(String relname) {
        
        switch (relname) {
            case "admin_of":
                return Properties.Relationships.DefaultWeights.ADMIN_OF;
            case "refers_to":
                return Properties.Relationships.DefaultWeights.CITE;
            case "comments":
                return Properties.Relationships.DefaultWeights.COMMENT;
            case "follows":
                return Properties.Relationships.DefaultWeights.FOLLOW;
            case "friend_with":
                return Properties.Relationships.DefaultWeights.FRIEND;
            case "likes":
                return Properties.Relationships.DefaultWeights.LIKE;
            case "member_of":
                return Properties.Relationships.DefaultWeights.MEMBER_OF;
            case "mentions":
                return Properties.Relationships.DefaultWeights.MENTION;
            case "owner_of":
                return Properties.Relationships.DefaultWeights.OWNER_OF;
            case "replies_to":
                return Properties.Relationships.DefaultWeights.REPLY_TO;
            case "retweets":
                return Properties.Relationships.DefaultWeights.RETWEET;
            case "talks_about":
                return Properties.Relationships.DefaultWeights.WRITE;
            default:
                return 1.0;
        }
        
    }
    
    /**
     * Reverses the community label builders by cutting at the suffix, e.g. "g1_globalcomm" gives
     * "g1". A label with neither suffix is returned as it is. The ego-community check runs second,
     * so when both suffixes appear, its cut of the original label is the one returned.
     */
    public static String getGraphName(String nodesLabel) {
        
        String graphName = nodesLabel;
        
        if (nodesLabel.contains("_globalcomm")) {
            graphName = nodesLabel.substring(0, nodesLabel.indexOf("_globalcomm"));
        }
        
        if (nodesLabel.contains("_egocomm_of_")) {
            graphName = nodesLabel.substring(0, nodesLabel.indexOf("_egocomm_of_"));
        }
        
        return graphName;
        
    }
    
    /**
     * Accepts only finite numbers: "NaN" and "Infinity" parse but return false, while "1e3" and "
     * 2.5 " are accepted, since parseDouble allows exponents and surrounding whitespace.
     */
    public static boolean isADouble(String rawValue) {
        
        try {
        
            double val = Double.parseDouble(rawValue);
            return Double.isFinite(val);
        
        } catch (NumberFormatException ex) {
        
            return false;
        
        }
        
    }
    
    /**
     * Returns true only for text that Long.parseLong accepts: an optional sign and decimal digits
     * within the long range. So "1.0", "" and values past Long.MAX_VALUE return false.
     * transformTimestamp uses this to spot epoch-millisecond strings.
     */
    public static boolean isALong(String rawValue) {
        
        try {
            
            Long.parseLong(rawValue);
            return true;
        
        } catch (NumberFormatException ex) {
            
            return false;
        
        }
        
    }
    
    /**
     * Uses the same pipe-wrapped form as addFeedIdInFeedsArray, so id 1 is not found in "|12|".
     */
    public static boolean isFeedIdInFeedsArray(String feedsArray, int feedId) {
        
        String feedIdCase = "|" + feedId + "|";
        
        return feedsArray.contains(feedIdCase);

    }
    
    /**
     * Normalises case: "vk" in any case becomes "vk", "youtube" in any case becomes "YouTube", and
     * every other name gets an upper-case first letter and a lower-case rest, e.g. "FACEBOOK"
     * gives "Facebook". The broadcaster must be non-empty for the substring call.
     */
    public static String processBroadcaster(String broadcaster) {
        
        String validBroadcaster = broadcaster;
        
        if (validBroadcaster.equalsIgnoreCase("vk")) {
            validBroadcaster = "vk";
        } else if (validBroadcaster.equalsIgnoreCase("YouTube")) {
            validBroadcaster = "YouTube";
        } else {
            validBroadcaster = broadcaster.substring(0, 1).toUpperCase(Locale.ROOT) + broadcaster.substring(1).toLowerCase(Locale.ROOT);
        }
        
        return validBroadcaster;
                
    }
    
    /**
     * Wraps the response as callback(response), the JSONP form; a null callback leaves the
     * response untouched.
     */
    public static String processCallback(String response, String callback) {
        
        String newResponse = response;
        
        if (callback != null) {
            newResponse = callback + "(" + response + ")";
        }
        
        return newResponse;
        
    }
    
    /**
     * A null or empty query becomes the match-all "*". Otherwise the first "q=" is removed and
     * each "++" becomes "+AND+", e.g. "q=a++b" gives "a+AND+b".
     */
    public static String processSolrQuery(String query) {
        
        String transformedQuery = "";
        // Test if there is a query to process
        if ((query == null) || query.isEmpty()) {
            
            transformedQuery = "*";
        
        } else {
            
            // First cleaning
            transformedQuery = query.replaceFirst("q=", "");
            
            // Process specific case of twice '+' signs
            transformedQuery = transformedQuery.replace("++", "+AND+");
            
        }
        
        return transformedQuery;
        
    }
    
    /**
     * Returns the earlier of the two instants; on a tie the current one is kept. An argument that
     * transformTimestamp cannot read becomes the current time, which then loses to any earlier
     * readable date.
     */
    public static Date processTimestamps(Object currentTimestamp, Object newTimestamp) {
        
        Date oldOne = transformTimestamp(currentTimestamp);
        Date newOne = transformTimestamp(newTimestamp);
        
        Date oldest = oldOne;
        if (newOne.before(oldOne)) {
            oldest = newOne;
        }
        
        return oldest;
                
    }
    
    /**
     * Sums the two weights after coercion, e.g. "2.5" and 3 give 5.5; a null side counts as 0.0.
     */
    public static Double processWeights(Object currentWeight, Object newWeight) {
        
        double before = transformWeight(currentWeight);
        double after = transformWeight(newWeight);
      
        return before + after;
                
    }
    
    /**
     * Removes every occurrence of the pipe-wrapped id, e.g. removing 3 from "|3||5|" gives "|5|";
     * an absent id leaves the string unchanged.
     */
    public static String removeFeedIdInFeedsArray(String feedsArray, int feedId) {
        
        String feedIdCase = "|" + feedId + "|";
        
        return feedsArray.replace(feedIdCase, "");
        
    }
    
    /**
     * Fills {name} placeholders only for parameters whose name starts with graph_name or reltype;
     * other parameters are ignored and their placeholders stay. Values go through string
     * concatenation, so null becomes "null". e.g. "MATCH (n:{graph_name})" with graph_name = g1
     * gives "MATCH (n:g1)".
     */
    public static String transformQuery(String query, Map<String, Object> parameters) {
        
        String newQuery = query;
        
        for (Map.Entry<String, Object> queryParam : parameters.entrySet()) {
            
            String paramName = queryParam.getKey();
            
            if (paramName.startsWith("graph_name") || paramName.startsWith("reltype")) {
            
                String paramValue = queryParam.getValue() + "";

                // Transform query by substituting relevant values
                newQuery = newQuery.replace("{" + paramName + "}", paramValue);
            
            }
            
        }
        
        return newQuery;
        
    }
    
    public static Date transformTimestamp(Object rawTimestamp) {
        
        // The result defaults to the current time, so null, an Integer or any other unsupported
        // type, and any string no parser accepts all yield now rather than failing.
        Date timestamp = new Date();
        
        // Test if timestamp is already a Long
        if (rawTimestamp instanceof Long) {
            
            Long auxTimestamp = (Long) rawTimestamp;
            // Long values are read as epoch milliseconds.
            timestamp = new Date(auxTimestamp);
        
        }
        
        // Test if timestamp is already a Date
        if (rawTimestamp instanceof Date) {
        
            // The same Date instance is returned, not a copy.
            timestamp = (Date) rawTimestamp;
        
        }
        
        // Test if timestamp is a String Long or a String Date
        if (rawTimestamp instanceof String) {
                
            // First Option: if the date is a String Long
            String strTimestamp = (String) rawTimestamp;
            
            // Numeric strings, such as the $numberLong values passed in by Affiliation, are read
            // as epoch milliseconds, e.g. "0" gives the start of the epoch.
            if (isALong(strTimestamp)) {

                Long auxTimestamp = Long.parseLong(strTimestamp);
                
                timestamp = new Date(auxTimestamp);
                            
            } else {
 
                // Second Option: if the date is a String Date
                // Test date format (according to sources we have)
                String dfTwitter = "EEE MMM dd HH:mm:ss ZZZZZ yyyy";     // e.g., Wed Dec 14 14:21:06 +0000 2016
                String dfFacebook = "yyyy-MM-dd'T'HH:mm:ss'Z'";     // e.g., 2017-04-26T08:36:42Z
                String dfMongo =  "yyyy-MM-dd'T'HH:mm:ss.SSSZ";     // e.g., 2017-06-12T09:53:05.000+0000

                try {
                    
                    // The patterns are tried in this order, and the first one DateTools accepts is
                    // used; the pattern-less parse is the last resort. A ParseException from any
                    // of these calls is logged, and timestamp keeps the current time.
                    if (DateTools.isValidDate(strTimestamp, dfTwitter)) {
                        timestamp = DateTools.parse(strTimestamp, dfTwitter);
                    } else if (DateTools.isValidDate(strTimestamp, dfFacebook)) {
                        timestamp = DateTools.parse(strTimestamp, dfFacebook);
                    } else if (DateTools.isValidDate(strTimestamp, dfMongo)) {
                        timestamp = DateTools.parse(strTimestamp, dfMongo);
                    } else {
                        timestamp = DateTools.parse(strTimestamp);
                    }
                
                } catch (ParseException parseExc) {
                    
                    LOGGER.debug("=>", parseExc);
                    LOGGER.error("Unable to parse given string to date (unknown date format)");
                
                }
                
            }
       
        }        
        
        return timestamp;
        
    }
    
    public static Double transformWeight(Object rawWeight) {
        
        // Strings go through Double.valueOf, so non-numeric text throws NumberFormatException. Any
        // other non-null value must be a Number or the cast throws ClassCastException. Null gives
        // 0.0.
        if (rawWeight instanceof String) {
        
            String strWeight = (String) rawWeight;
        
            return Double.valueOf(strWeight);
            
        } else if (rawWeight != null) {
        
            Number weight = (Number) rawWeight;
            
            return (weight.doubleValue());
        
        }
        
        return 0.0;
           
    }
    
}
