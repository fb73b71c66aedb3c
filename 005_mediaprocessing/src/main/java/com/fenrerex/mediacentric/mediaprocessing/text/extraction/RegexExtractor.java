/*
 * Scans a document's title and body for email addresses, URLs, hashtags and, when cyber matching
 * is on, IP and MAC addresses, Bitcoin addresses, CVE identifiers and hashes, and writes each
 * non-empty result set to a header on the answer. process builds the text, turns it into trimmed,
 * tokenized lines with getProcessableContent, and hands those lines to the per-type extractors,
 * most of which run one compiled pattern through extractEntities. Each result header goes through
 * setIocHeader, which can also record a category name; only the cyber branch joins those names
 * into mc_doc_ioc. Tor and I2P links among the found URLs can be posted as seeds to a crawler
 * service. That call first needs a keystore update, and whether one is still due is kept in
 * isUpdateKeystoreNeeded across calls.
 */
package com.fenrerex.mediacentric.mediaprocessing.text.extraction;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.http.URLUtils;
import com.fenrerex.mediacentric.commons.language.LanguageISOCode;
import com.fenrerex.mediacentric.commons.language.LanguageISOCodeFactory;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyMessageWrapper;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;
import com.fenrerex.mediacentric.commons.rest.utils.RestUtils;
import com.fenrerex.mediacentric.commons.text.RegexExtractorUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.i18n.phonenumbers.PhoneNumberMatch;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.camel.Exchange;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.util.regex.Pattern.CASE_INSENSITIVE;

/**
 * The static limits, categories and patterns are read from ApplicationProperties once, when the
 * class loads. The three boolean switches are read again for each new instance and can then be
 * changed through their setters.
 */
public class RegexExtractor extends AbstractMediacentricProcessor {
    /**
     * Matches a '#' followed by '0' or 'O', then 'p' and a run of word characters or dashes, e.g.
     * "#OpExample" or "#0pTest". The pattern is case-sensitive.
     */
    private static final Pattern ANONOPS_PATTERN = Pattern.compile("#[0O]p[a-zA-Z0-9_-]*");

    private static final Logger LOGGER = LoggerFactory.getLogger(RegexExtractor.class);

    /**
     * Default 50. setIocHeader still writes a header with more values than this, but it does not
     * record that header's category. For example, 60 emails set mc_doc_email but leave "email" out
     * of the category list.
     */
    private static final int MAX_IOC_ENTITIES;
    /**
     * A shared libphonenumber instance, used by extractPhoneNumber to find numbers and resolve
     * their regions.
     */
    private static final PhoneNumberUtil PHONE_UTIL = PhoneNumberUtil.getInstance();

    /**
     * Bitcoin pattern (Bitcoin UID). <br/>
     * See the bitcoin address specification for more details (particularly how
     * the checksum is calculated).
     */
    public static final Pattern BITCOIN_PATTERN = Pattern.compile("\\b(bc1|[13])[a-zA-HJ-NP-Z0-9]{25,59}\\b");

    /**
     * Assigned in the static block: "CVE-", a four-digit year that does not start with 0, then
     * four or more digits. For example, "CVE-2021-44228" matches. Case-sensitive, so
     * "cve-2021-44228" does not match.
     */
    public static final Pattern CVE_ID_PATTERN;

    /**
     * Assigned in the static block. This is the plain form used when cyber matching is off. It
     * needs a literal '@' and at least one dot after the domain label, with no brackets allowed.
     */
    public static final Pattern EMAIL_PATTERN;

    /**
     * Hash pattern detector.<br/>
     * Match MD5, SHA1, SHA256, SHA384, SHA512, and variants.
     */
    public static final Pattern HASH_PATTERN = Pattern.compile("\\b[0-9a-f]{32,128}\\b", CASE_INSENSITIVE);

    /**
     * Hidden domain name pattern detector.<br/>
     * Match URL with full protocol and any URL containing [.]xx (with xx the domain name)
     */
    public static final Pattern HIDDEN_DOMAIN_NAME = Pattern.compile("(^[htpsf]{3,5}://([^/]*))|(.+\\[\\.\\][A-Za-z]{2,6})",
                                                                 CASE_INSENSITIVE);

    /**
     * Hidden email verifier.
     */
    public static final Pattern HIDDEN_EMAIL_PATTERN = Pattern.compile("[A-Z0-9\\.\\_\\%\\+\\-]+\\[?@\\]?[A-Z0-9\\.\\-]+(\\[?[.,]\\]?)[A-Z0-9]+",
                                                                    CASE_INSENSITIVE);

    /**
     * Hidden protocol verifier pattern
     */
    public static final Pattern HIDDEN_PROTOCOL_PATTERN = Pattern.compile("(^hxxps?://)|(^https?: /)|(^https?:/ )|(^https?[(\\[^]:)|(^[(]https?[)])",
                                                                       CASE_INSENSITIVE);

    /**
     * Hidden URL extractor pattern matcher. Use of hidden domain names, and
     * full URL.
     */
    public static final Pattern HIDDEN_URL_PATTERN = Pattern.compile("([\\w\\*\\./:#@%/;$()\\[\\]~_?\\+=\\\\-]+\\[\\.\\][A-Za-z]{2,6})|((www\\.)|\\(?(http|ftp|news|file|hxxp)s?\\)?[\\[^]?:[ \\]]?/[ /]?[\\]]?[\\w\\*\\./:#@%/;$()\\[\\]~_?\\+=\\\\-]+[\\w]+)",
                                                                  CASE_INSENSITIVE);

    /**
     * IOC categories.
     */
    public static final String IOC_CATEGORIES = "," + ApplicationProperties.getInstance()
            .getProperty("ioc.categories", "hash,ip,mac_addr,email,hidden_url,bitcoin");

    /**
     * IPv4 address detector pattern
     */
    public static final Pattern IPV4_ADDRESS_PATTERN = Pattern.compile("\\b(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\[?\\.\\]?){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\b");

    /**
     * IPv6 address detector pattern.<br/>
     *               <b><font color="red">Not used yet</font></b>
     */
    @SuppressWarnings("unused")
    public static final Pattern IPV6_ADRESS_PATTERN = Pattern.compile("([0-9a-f]{1,4}:){7}([0-9a-f]){1,4}");

    /**
     * MAC address pattern.
     */
    public static final Pattern MAC_ADDRESS_PATTERN = Pattern.compile("\\b(?:[0-9A-Fa-f]{2}([:-]?)[0-9A-Fa-f]{2})(?:(?:\\1|\\.)(?:[0-9A-Fa-f]{2}([:-]?)[0-9A-Fa-f]{2})){2}\\b");

    /**
     * Maximum number of entities extracted.<br/>
     * Null value (0) or negative value disable it.
     */
    public static final int MAX_EXTRACTED_ENTITIES = Integer.parseInt(ApplicationProperties.getInstance()
            .getProperty("text.extractor.max_entities",
                    "1000"));

    /**
     * Number of hash only line ioc to extract.
     */
    public static final int MAX_FULL_LINE_HASH = Integer.parseInt(ApplicationProperties.getInstance()
            .getProperty("text.extractor.max_full_line_hash",
                         "15"));

    /**
     * Maximum token length.
     */
    public static final int MAX_TOKEN_LENGTH = 256;

    /**
     * Ten to nineteen characters made of digits, spaces, parentheses and the range from '+' to
     * '.'.
     */
    public static final Pattern PHONE_CANDIDATE_PATTERN = Pattern.compile("[0-9 ()+-.]{10,19}");


    /**
     * Protocol verifier pattern
     */
    public static final Pattern PROTOCOL_PATTERN = Pattern.compile("^[htpsf]{3,5}:",
                                                                CASE_INSENSITIVE);

    /**
     * Captures one run of non-whitespace characters and consumes the whitespace after it.
     * getProcessableContent uses it to split a line into tokens.
     */
    public static final Pattern TOKEN = Pattern.compile("([^\\s]+)\\s*");

    /**
     * URL extractor pattern matcher. Also matches URLUtils.TOR_LINK_PATTERN
     * and URLUtils.I2P_LINK_PATTERN links.
     */
    public static final Pattern URL_PATTERN = Pattern.compile("(((www\\.)|((http|ftp|news|file)(s)?://))[\\w\\./:#@%/;$()~_?\\+=\\\\-]+[\\w]+)|("
                                                                + URLUtils.TOR_LINK_PATTERN.pattern()
                                                                + ")|("
                                                                + URLUtils.I2P_LINK_PATTERN.pattern() + ")",
                                                            CASE_INSENSITIVE);

    static {
        // Assigned here rather than inline, together with EMAIL_PATTERN and MAX_IOC_ENTITIES. All
        // three are final, so each must be set exactly once before the class finishes loading.
        CVE_ID_PATTERN = Pattern.compile("CVE-[1-9][0-9]{3}-[0-9]{4,}");
        EMAIL_PATTERN = Pattern.compile("[A-Z0-9\\.\\_\\%\\+\\-]+@[A-Z0-9\\.\\-]+\\.[A-Z0-9]+", CASE_INSENSITIVE);
        // A property value that is not an integer makes parseInt throw here, and the class then
        // fails to initialize.
        MAX_IOC_ENTITIES = Integer.parseInt(ApplicationProperties.getInstance()
                .getProperty("ioc.max_entities", "50"));
    }

    /**
     * Off by default. While false, extractBitcoin returns an empty set, so no Bitcoin header is
     * written and nothing is removed from the hash results.
     */
    private boolean bitcoinDetection = Boolean.parseBoolean(ApplicationProperties.getInstance()
            .getProperty("text.extractor.bitcoinDetection", "false"));
    /**
     * Set to null when no path is given or the file does not exist. It is passed as-is to the SSL
     * POST in processDarkUrls.
     */
    private File clientCertificateFile;
    private final String clientCertificatePwd;
    private final String darkCrawlerApiUrl;
    private final boolean darkEnable;
    /**
     * Starts true. It becomes false only after updateKeyStore succeeds against an https API URL.
     * It stays true after a failure, or when the URL is not https, so the update is tried again
     * before the next dark link.
     */
    private boolean isUpdateKeystoreNeeded;
    private final LanguageISOCodeFactory languageISOCodeFactory;
    private boolean matchCyberEntities = Boolean.parseBoolean(ApplicationProperties.getInstance()
            .getProperty("text.extractor.matchCyberEntities",
                    "false"));
    private boolean strongIpFiltering = Boolean.parseBoolean(ApplicationProperties.getInstance()
            .getProperty("text.extractor.strongIpFiltering", "false"));
    /**
     * Sent as instance_id in every crawler seed request. It falls back to "public" when no
     * instance ID is configured.
     */
    protected String clientId;

    /**
     * The exact hex lengths extractHashValues accepts from the broader 32-to-128 HASH_PATTERN. For
     * example, a 50-character hex run matches the pattern but is rejected here.
     */
    public final HashSet<Integer> validHashLengths;

    public RegexExtractor(LanguageISOCodeFactory languageISOCodeFactory) {
        // Dark-crawler seeding is disabled, and there is no API URL or client certificate.
        this(languageISOCodeFactory, false, null, null, null);
    }

    public RegexExtractor(LanguageISOCodeFactory languageISOCodeFactory,
                          boolean darkEnable,
                          String darkCrawlerApiUrl,
                          String clientCertificateAbsPath,
                          String clientCertificatePwd) {
        validHashLengths = new HashSet<>();
        this.languageISOCodeFactory = languageISOCodeFactory;
        validHashLengths.add(32);
        validHashLengths.add(33);
        validHashLengths.add(40);
        validHashLengths.add(56);
        validHashLengths.add(64);
        validHashLengths.add(96);
        validHashLengths.add(128);

        this.darkEnable = darkEnable;
        this.darkCrawlerApiUrl = darkCrawlerApiUrl;
        // Init certificat
        if (clientCertificateAbsPath != null && !clientCertificateAbsPath.isEmpty()) {
            clientCertificateFile = new File(clientCertificateAbsPath);
            if (!clientCertificateFile.exists()) {
                LOGGER.error("ClientCrawler | Le certificat {} est introuvable !", clientCertificateAbsPath);
                clientCertificateFile = null;
            }
            this.clientCertificatePwd = clientCertificatePwd;
        } else {
            clientCertificateFile = null;
            this.clientCertificatePwd = null;
        }

        // instance ID
        String instanceId = ApplicationProperties.getInstance().INSTANCE_ID;
        // A blank or null INSTANCE_ID falls back to "public", so clientId always has a value.
        if (StringUtils.isBlank(instanceId)) {
            instanceId = "public";
        }
        clientId = instanceId;
        // Forces a keystore update before the first seed request this instance sends.
        isUpdateKeystoreNeeded = true;
    }

    /**
     * Posts the host of each Tor or I2P URL to the crawler's /seed endpoint. It does nothing for
     * documents whose broadcaster category is "Darknet" (in any case) or when seeding is disabled.
     * Each URL is tried on its own, so one failed call does not stop the rest.
     */
    private void processDarkUrls(String broadcasterCategory, List<String> urls) {
        if (broadcasterCategory.equalsIgnoreCase("Darknet")
                || !this.darkEnable) {
            return;
        }

        for (String url : urls) {
            // String.matches needs the whole URL to fit the Tor or I2P pattern. A URL that only
            // contains such a link is skipped.
            if (!(url.matches(URLUtils.TOR_LINK_PATTERN.pattern())
                    || url.matches(URLUtils.I2P_LINK_PATTERN.pattern()))) {
                continue;
            }

            String domain = URLUtils.basicGetHost(url);

            // The keystore is refreshed lazily, on the first dark link and again after any failed
            // update. This happens before the POST so that the SSL call can trust the server.
            if (isUpdateKeystoreNeeded) {
                updateKeyStore();
            }
            final String baseWS = this.darkCrawlerApiUrl + "/seed";
            Map<String, Object> params = new HashMap<>();
            params.put("url", domain);
            params.put("instance_id", clientId);
            // The body is a JSON object with the host, this instance's clientId and a fixed
            // priority of 2.
            params.put("priority", 2);
            try {
                // Convert params to json string
                ObjectMapper mapper = new ObjectMapper();
                String jsonParams = mapper.writeValueAsString(params);

                // Call WS with post method
                // The InputStream is closed once read
                try (InputStream inputStream = RestUtils.rPostSSL(baseWS, null, jsonParams, this.clientCertificateFile,
                                                             this.clientCertificatePwd,
                                                             ProxyProvider.getInstance().getDefaultProxy())) {

                    // Convert InputStream to String and log it
                    String response = IOUtils.toString(inputStream);
                    LOGGER.debug("{} call for {} gives => {}", baseWS, jsonParams, response);
                }
            } catch (MediaCentricException mex) {
                String exceptionMsg = mex.getMessage().toLowerCase(Locale.ROOT);
                // A 409 or "conflict" in the exception text is logged as a warning that the host
                // was already submitted, not as an error.
                if (exceptionMsg.contains("409") || exceptionMsg.contains("conflict")) {
                    LOGGER.warn("The url {} has already been sent to {}", domain, this.darkCrawlerApiUrl);
                    LOGGER.trace("=>", mex);
                } else {
                    LOGGER.error("An exception occurred during {} call", baseWS);
                    LOGGER.debug("=>", mex);
                }
            } catch (Exception ex) {
                LOGGER.error("An error occurred during {} call", baseWS);
                LOGGER.debug("=>", ex);
            }
        }
    }

    /**
     * Writes the values under the header name in any case. The header's category is added to ioc
     * only when there are fewer than MAX_IOC_ENTITIES values and iocCategories contains the
     * category preceded by a comma. The category comes from CamelUtils.cleanKeyPrefix; for
     * example, with the default list, a cleaned name "ip" is found as ",ip".
     */
    private void setIocHeader(AnswerMessageWrapper answer, String iocCategories, String header, Collection value,
            List<String> ioc) {
        LOGGER.debug("Adding header {} to doc {}: {}", header, answer.getHeader("mc_doc_uid"), value.toString());
        answer.setHeader(header, value);
        if (value.size() < MAX_IOC_ENTITIES) {
            String cat = CamelUtils.cleanKeyPrefix(header, true, true);
            if (iocCategories.contains("," + cat)) {
                ioc.add(cat);
            }
        }
    }

    /**
     * Only acts when the API URL's protocol ends in "s". It then saves the server's certificate
     * for the host and port through RestUtils, routed through the default proxy's chain when that
     * proxy applies to the API URL.
     */
    private void updateKeyStore() {
        String proxySpec = "";
        try {
            URL baseUrl = new URL(this.darkCrawlerApiUrl);
            if (baseUrl.getProtocol().endsWith("s")) {
                Integer port = baseUrl.getPort();
                if (port == -1) {
                    port = 443;
                }

                HttpProxy httpProxy = ProxyProvider.getInstance().getDefaultProxy();
                if (httpProxy.shouldBeProxied(darkCrawlerApiUrl)) {
                    proxySpec = httpProxy.getProxyChain();
                }

                // Save keystore
                RestUtils.updateKeystore(baseUrl.getHost(), port, proxySpec);
                // Cleared only on success. The catch block sets the flag back to true, so the next
                // dark link retries the update.
                isUpdateKeystoreNeeded = false;
            }
        } catch (MediaCentricException | IOException ex) {
            LOGGER.error("Error during keystore update");
            LOGGER.debug("=>", ex);
            isUpdateKeystoreNeeded = true;
        }
    }


    /**
     * Used to extract Bitcoin addresses from the given input text content
     *
     * @param textContent
     * @return
     */
    protected HashSet<String> extractBitcoin(String textContent) {
        // Like the other String overloads, this re-splits the raw text with getProcessableContent.
        // It returns null if that throws an IOException.
        try {
            List<String> lines = getProcessableContent(textContent);
            return extractBitcoin(lines);
        } catch (IOException ex) {
            LOGGER.error("Failed to extract Bitcoin adresses: {}", ex.getMessage());
            LOGGER.debug("=>", ex);
            return null;
        }
    }

    /**
     * Used to extract Bitcoin addresses from the given input text content
     *
     * @param lines
     * @return
     */
    protected HashSet<String> extractBitcoin(List<String> lines) {
        // Starts empty rather than null, so callers get an empty set when detection is off.
        // process relies on this when it checks bitcoinAddr without a null test.
        HashSet<String> bitcoinAddr = new HashSet<>();
        if (this.bitcoinDetection) {
            RegexExtractorUtils regexUtil = new RegexExtractorUtils(BITCOIN_PATTERN, 100);
            bitcoinAddr = extractEntities(regexUtil, lines);

        }
        return bitcoinAddr;
    }

    /**
     * Used to extract CVE identifiers from the given input text content
     *
     * @param textContent
     * @return
     */
    protected HashSet<String> extractCVE(String textContent) {
        try {
            List<String> lines = getProcessableContent(textContent);
            return extractCVE(lines);
        } catch (IOException ex) {
            // Returns null on failure. process only uses the List overload, so this path is not
            // taken there.
            LOGGER.error("Failed to extract URLs : {}", ex.getMessage());
            return null;
        }
    }

    /**
     * Used to extract CVE identifiers from the given input text content
     *
     * @param lines
     * @return
     */
    protected HashSet<String> extractCVE(List<String> lines) {
        RegexExtractorUtils regexUtil = new RegexExtractorUtils(CVE_ID_PATTERN, MAX_TOKEN_LENGTH);

        return extractEntities(regexUtil, lines);
    }

    /**
     * Used to extract Emails from the given input text content
     *
     * @param textContent
     * @return
     */
    protected HashSet<String> extractEmail(String textContent) {
        try {
            List<String> lines = getProcessableContent(textContent);
            return extractEmail(lines);
        } catch (IOException ex) {
            LOGGER.error("Failed to extract email adresses : {}", ex.getMessage());
            return null;
        }
    }

    /**
     * Used to extract Emails from the given input text content
     *
     * @param lines
     * @return
     */
    protected HashSet<String> extractEmail(List<String> lines) {
        RegexExtractorUtils regexUtil = new RegexExtractorUtils(this.matchCyberEntities ? HIDDEN_EMAIL_PATTERN
                                                                    : EMAIL_PATTERN,
                                                                MAX_TOKEN_LENGTH);

        HashSet<String> result = extractEntities(regexUtil, lines);
        if (this.matchCyberEntities && !result.isEmpty()) {
            HashSet<String> result2 = new HashSet<>();
            result.forEach(r -> result2.add(r.replaceAll(",", ".")
                                              .replaceAll("\\[", "")
                                              .replaceAll("\\]", "")));
            return result2;
        }

        return result;
    }

    /**
     * Used to extract results from the given regex pattern (generic use, used
     * by all methods to factorize code).
     *
     * @param regexUtil
     * @param lines
     * @return
     */
    protected HashSet<String> extractEntities(RegexExtractorUtils regexUtil, List<String> lines) {
        // Collects the matches of every line into one set, so a value repeated across lines counts
        // once.
        HashSet<String> result = new HashSet<>();
        for (String line : lines) {
            regexUtil.extractEntitiesSet(line, result);
            // The cap is checked only after a whole line is processed, so the set can end up
            // larger than MAX_EXTRACTED_ENTITIES. A limit of 0 or less turns the cap off.
            if (MAX_EXTRACTED_ENTITIES > 0 && result.size() >= MAX_EXTRACTED_ENTITIES) {
                break;
            }
        }
        return result;
    }


    /**
     * Used to extract Hash values from the given input text content
     *
     * @param lines
     * @return
     */
    protected HashSet<String> extractHashValues(List<String> lines) {
        // Matches are gathered in a list first so that a run of whole-line hashes can be removed
        // afterwards. The list is turned into a set only at the end.
        HashSet<String> result = new HashSet<>();
        List<String> tmpres = new ArrayList<>();
        Matcher matcher;
        int consecutiveCount = 0;

        for (String line : lines) {
            // Trimming removes the trailing space that getProcessableContent adds. Without it, a
            // line holding only a hash would never count as a full-line match.
            line = line.trim();
            matcher = HASH_PATTERN.matcher(line);
            while (matcher.find()) {

                // A match is kept only if its length is in validHashLengths and it is not directly
                // preceded or followed by '/' or '.'. This drops hex runs that are part of paths
                // or dotted names, such as "/a1b2.../x".
                if (validHashLengths.contains(matcher.end() - matcher.start())
                        && (matcher.start() == 0 || !StringUtils.contains("/.", line.charAt(matcher.start() - 1))) && (
                        matcher.end() == line.length() || !StringUtils.contains("/.", line.charAt(matcher.end())))) {

                    // A hash that fills the whole line extends the streak. Any other accepted
                    // match resets it. Lines with no accepted match leave the streak unchanged.
                    if (matcher.start() == 0 && matcher.end() == line.length()) {
                        consecutiveCount++;
                        // With the default of 15, the fifteenth full-line hash in a row removes
                        // the 14 already collected. The loop runs from the end down to just above
                        // size - 15. The fifteenth hash and any later ones in the same run are
                        // never added, which treats the run as a dumped binary block.
                        if (consecutiveCount == MAX_FULL_LINE_HASH) {
                            LOGGER.debug("Skipping binary bloc after {} full line detections", consecutiveCount);
                            int last = tmpres.size() - consecutiveCount;
                            for (int i = tmpres.size() - 1; i > last; i--) {
                                tmpres.remove(i);
                            }
                        }
                    } else {
                        consecutiveCount = 0;
                    }

                    if (consecutiveCount < MAX_FULL_LINE_HASH) {
                        tmpres.add(matcher.group().toLowerCase());
                    }
                }
            }
            // Like extractEntities, this stops after the line on which the list reaches the entity
            // cap. The cap counts list entries, duplicates included.
            if (MAX_EXTRACTED_ENTITIES > 0 && tmpres.size() >= MAX_EXTRACTED_ENTITIES) {
                break;
            }
        }
        result.addAll(tmpres);

        return result;
    }

    /**
     * Used to extract IP addresses from the given input text content
     *
     * @param textContent
     * @return
     */
    protected HashSet<String> extractIp(String textContent) {
        // Only this overload applies the IP clean-up filters, which is why process calls it with
        // the raw text instead of the prepared lines.
        try {
            List<String> lines = getProcessableContent(textContent);
            HashSet<String> cleanResult = new HashSet<>();
            for (String ip : extractIp(lines)) {
                if (!ip.startsWith("0.") && !ip.endsWith("0.0") && (!this.strongIpFiltering
                        || !ip.matches("\\d.\\d.\\d.\\d"))) {
                    cleanResult.add(ip);
                }
            }
            return cleanResult;
        } catch (IOException ex) {
            LOGGER.error("Failed to extract IP adresses : {}", ex.getMessage());
            return null;
        }
    }

    /**
     * Used to extract IP addresses from the given input text content
     *
     * @param lines
     * @return
     */
    protected HashSet<String> extractIp(List<String> lines) {
        // The IPv4 pattern also accepts "[.]" separators, so a defanged "192[.]168[.]1[.]5" is
        // returned in that bracketed form.
        RegexExtractorUtils regexUtil = new RegexExtractorUtils(IPV4_ADDRESS_PATTERN, 20);
        return extractEntities(regexUtil, lines);
    }

    /**
     * Used to extract MAC addresses from the given input text content
     *
     * @param textContent
     * @return
     */
    protected HashSet<String> extractMacAddr(String textContent) {
        try {
            List<String> lines = getProcessableContent(textContent);
            return extractMacAddr(lines);
        } catch (IOException ex) {
            LOGGER.error("Failed to extract MAC adresses: {}", ex.getMessage());
            LOGGER.debug("=>", ex);
            return null;
        }
    }

    /**
     * Used to extract MAC addresses from the given input text content
     *
     * @param lines
     * @return
     */
    protected HashSet<String> extractMacAddr(List<String> lines) {
        // Accepts three groups of four hex digits, joined by a repeated ':' or '-' separator, by
        // none, or by dots. Examples are "00:1A:2B:3C:4D:5E" and "001a.2b3c.4d5e".
        RegexExtractorUtils regexUtil = new RegexExtractorUtils(MAC_ADDRESS_PATTERN, 20);
        return extractEntities(regexUtil, lines);
    }

    /**
     * Used to extract ops names from the given input text content
     *
     * @param textContent
     * @return
     */
    protected String extractOps(String textContent) {
        try {
            List<String> lines = getProcessableContent(textContent);
            return extractOps(lines);
        } catch (IOException ex) {
            LOGGER.error("Failed to extract OPs names : {}", ex.getMessage());
            // Returns an empty string on failure, unlike the set-returning overloads, which return
            // null.
            return "";
        }
    }

    /**
     * Used to extract ops names from the given input text content
     *
     * @param lines
     * @return
     */
    protected String extractOps(List<String> lines) {
        RegexExtractorUtils regexUtil = new RegexExtractorUtils(ANONOPS_PATTERN, MAX_TOKEN_LENGTH);

        HashSet<String> result = extractEntities(regexUtil, lines);
        // Matches are returned as one newline-separated string in set iteration order.
        return StringUtils.join(result, "\n");
    }

    /**
     * Used to extract URLs from the given input text content
     *
     * @param textContent
     */
    protected void extractUrl(String textContent,
                              List<String> urls,
                              List<String> hiddenUrls,
                              boolean hiddenOnly) {
        try {
            List<String> lines = getProcessableContent(textContent);
            extractUrl(lines, urls, hiddenUrls, hiddenOnly);
        } catch (IOException ex) {
            LOGGER.error("Failed to extract URLs : {}", ex.getMessage());
        }
    }

    /**
     * Used to extract URLs from the given input text content
     *
     * @param lines
     */
    protected void extractUrl(List<String> lines,
                              List<String> urls,
                              List<String> hiddenUrls,
                              boolean hiddenOnly) {
        final boolean extractHidden = this.matchCyberEntities && hiddenUrls != null;
        if (!extractHidden && hiddenOnly) {
            return;
        }
        RegexExtractorUtils regexUtil = new RegexExtractorUtils(extractHidden ? HIDDEN_URL_PATTERN : URL_PATTERN,
                                                                2048);

        // The 2048 passed here is wider than the values used for the other entity types.
        HashSet<String> result = extractEntities(regexUtil, lines);

        HashSet<String> normalized = new HashSet<>();
        HashSet<String> hiddenNormalized = new HashSet<>();
        // The URLs already in the lists are seeded into the sets, so new matches merge with them
        // without duplicates. The lists are later cleared and refilled from these sets, which does
        // not keep their original order.
        normalized.addAll(urls);
        if (hiddenUrls != null) {
            hiddenNormalized.addAll(hiddenUrls);
        }
        result.stream().forEach((String s) -> {
            LOGGER.debug("Extracted url: {}", s);

            Pattern nakedUrl = Pattern.compile("(http(s)?://)?www\\.", CASE_INSENSITIVE);
            Matcher nakedUrlMatcher = nakedUrl.matcher(s);
            if (nakedUrlMatcher.matches()) {
                return;
            }

            //Check and remove &nbsp or trailing html words caught by regex
            s = s.replaceAll("&nbsp ", "").replaceAll("<.*$", "");
            if (!extractHidden) {
                Matcher m = PROTOCOL_PATTERN.matcher(s);
                if (!m.find()) {
                    s = "http://" + s;
                }

                normalized.add(s);
                return;
            }

            Matcher m2 = HIDDEN_PROTOCOL_PATTERN.matcher(s);
            if (m2.find()) {
                hiddenNormalized.add(s);
            } else {
                Matcher m3 = HIDDEN_DOMAIN_NAME.matcher(s);
                if (m3.find() && StringUtils.containsAny(s, "[", "]", "(", ")", "*") && !StringUtils.contains(s, "@")) {
                    hiddenNormalized.add(s);
                } else if (!hiddenOnly) {
                    Matcher m = PROTOCOL_PATTERN.matcher(s);
                    if (!m.find()) {
                        s = "http://" + s;
                    }

                    normalized.add(s);
                }
            }
        });
        urls.clear();
        for (String url : normalized) {
            // Every stored URL, the seeded ones included, goes through
            // RegexExtractorUtils.antiQuote before it is put back into the caller's list.
            urls.add(RegexExtractorUtils.antiQuote(url));
        }

        if (hiddenUrls != null) {
            hiddenUrls.clear();
            for (String url : hiddenNormalized) {
                hiddenUrls.add(RegexExtractorUtils.antiQuote(url));
            }
        }
    }

    /**
     * Used to transform document text content to another content fitting more
     * classic text format
     *
     * @param textContent
     * @return
     */
    protected List<String> getProcessableContent(String textContent) throws IOException {
        // Each non-empty line is trimmed and split on whitespace. Tokens of MAX_TOKEN_LENGTH
        // characters or more are dropped, and the rest are rejoined with single spaces plus a
        // trailing space. For example, "a    bbb" becomes "a bbb ". Blank lines are skipped, but a
        // line whose tokens were all dropped is kept as an empty string.
        List<String> lines = new ArrayList<>();
        BufferedReader bufReader = new BufferedReader(new StringReader(textContent));
        String line;
        while ((line = bufReader.readLine()) != null) {
            line = line.trim();
            if (line.length() > 0) {
                Matcher m = TOKEN.matcher(line);
                StringBuilder cleanLine = new StringBuilder();
                while (m.find()) {
                    String item = m.group(1);
                    if (item.length() < MAX_TOKEN_LENGTH) {
                        cleanLine.append(item).append(" ");
                    }
                }
                lines.add(cleanLine.toString());
            }
        }
        return lines;
    }

    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        // Builds the answer through CamelUtils with all four flags set to true.
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }


    /**
     * Returns two space-separated strings: national numbers under mc_doc_phone, and entries like
     * "+44 2079460000|<code>" under mc_doc_phone_country. The code is the code2b of the language
     * found for the number's region.
     */
    public Map<String, String> extractPhoneNumber(String content) {
        Map<String, String> mapResult = new HashMap<>();
        StringBuilder sbPhoneNumber = new StringBuilder();
        StringBuilder sbPhoneNumberCountry = new StringBuilder();

        Set<String> supportedRegions = PHONE_UTIL.getSupportedRegions();

        // Iterate over all region to detect phone number matching ISO code
        for (String region : supportedRegions) {
            Iterable<PhoneNumberMatch> findNumbers = PHONE_UTIL.findNumbers(content, region);

            for (PhoneNumberMatch phoneNumberMatch : findNumbers) {
                String regionCodeForNumber = PHONE_UTIL.getRegionCodeForNumber(phoneNumberMatch.number());
                LanguageISOCode languageIsoCodeByBigramm = languageISOCodeFactory.getLanguageIsoCodeByBigramm(
                        regionCodeForNumber);
                sbPhoneNumberCountry.append("+")
                        .append(phoneNumberMatch.number().getCountryCode())
                        .append(" ")
                        .append(phoneNumberMatch.number().getNationalNumber())
                        .append("|")
                        .append(languageIsoCodeByBigramm.getCode2b())
                        .append(" ");
                sbPhoneNumber.append(phoneNumberMatch.number().getNationalNumber()).append(" ");
            }
        }

        mapResult.put("mc_doc_phone", sbPhoneNumber.toString());
        mapResult.put("mc_doc_phone_country", sbPhoneNumberCountry.toString());

        return mapResult;
    }

    public boolean isBitcoinDetection() {
        return this.bitcoinDetection;
    }

    public boolean isMatchCyberEntities() {
        return this.matchCyberEntities;
    }

    public boolean isStrongIpFiltering() {
        return this.strongIpFiltering;
    }

    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {

        ReadOnlyMessageWrapper in = exchange.getIn();
        StringBuilder sb = new StringBuilder();
        // The trimmed title is placed before the content, with a newline only when the title is
        // non-empty, so the title becomes its own line for extraction.
        sb.append(in.getHeader("mc_doc_title", "", String.class).trim());

        if (sb.length() > 0) {
            sb.append("\n");
        }

        sb.append(in.getHeader("mc_doc_content", "", String.class));
        String textContent = sb.toString();

        // Documents with neither title nor content text produce no headers at all.
        if (StringUtils.isBlank(textContent)) {
            return;
        }
        String uid = in.getHeader("mc_doc_uid", "", String.class);

        String srcLink = in.getHeader("mc_doc_link", String.class);
        String currentDomain = null;
        String iocCategories = IOC_CATEGORIES;
        String broadcasterCategory = in.getHeader("mc_doc_broadcaster_category", "", String.class);
        // For http(s) source links under cyber matching, the first label of the source host
        // selects a per-site category list. For example, host "pastebin.com" reads
        // "pastebin.ioc.categories" and falls back to IOC_CATEGORIES. That value goes to
        // setIocHeader as-is, so each category in it must also follow a comma to be recognized
        // there.
        if (this.matchCyberEntities && StringUtils.startsWith(srcLink, "http")) {
            currentDomain = URLUtils.basicGetHost(srcLink);
            String pkey = currentDomain.replaceFirst("\\..*$", "") + ".ioc.categories";
            iocCategories = ApplicationProperties.getInstance().getProperty(pkey, IOC_CATEGORIES);
            // For pastebin.com, URLs are not filtered by domain. They are filtered against the
            // source link instead, as when there is no current domain.
            if (currentDomain.endsWith("pastebin.com")) {
                currentDomain = null;
            }
        }

        LOGGER.debug("IN RegexExtractor matchCyberEntities = {} iocCategories = {} link = {}  ",
                     this.matchCyberEntities,
                     iocCategories,
                     srcLink);

        List<String> ioc = new ArrayList<>();

        // Generate processable content
        List<String> lines = getProcessableContent(textContent);

        // Extract email adresses
        if (textContent.indexOf('@') >= 0) {
            HashSet<String> emails = extractEmail(lines);
            if (emails != null && !emails.isEmpty()) {
                this.setIocHeader(answer, iocCategories, "mc_doc_email", emails, ioc);
            }
        }

        // Extract Urls
        String urlEntities = in.getHeader("mc_doc_url", String.class);

        List<String> urls = new ArrayList<>();
        List<String> hiddenUrls = new ArrayList<>();
        LOGGER.debug("Extract URL for uid {} matchCyberEntities={}", uid, this.matchCyberEntities);

        if (StringUtils.isNotBlank(urlEntities)) {
            // URLs from an incoming mc_doc_url header, one per line, are merged with the extracted
            // ones and normalized with them.
            urls.addAll(Arrays.asList(urlEntities.split("\n")));
        }

        // Twitter documents request hidden URLs only, so their plain URLs come only from the
        // incoming header.
        extractUrl(lines, urls, hiddenUrls,
                   "twitter".equalsIgnoreCase(in.getHeader("mc_doc_broadcaster", "", String.class)));

        if (!urls.isEmpty()) {
            List<String> urls2 = new ArrayList<>();
            if (currentDomain == null) {
                for (String url : urls) {
                    if (!StringUtils.startsWith(srcLink, url)) {
                        urls2.add(url);
                    }
                }
            } else {
                for (String url : urls) {
                    String domain = URLUtils.basicGetHost(url);
                    if (!domain.equals(currentDomain)) {
                        urls2.add(url);
                    }
                }
            }

            if (!urls2.isEmpty()) {
                this.setIocHeader(answer, iocCategories, "mc_doc_url", urls2, ioc);
                this.processDarkUrls(broadcasterCategory, urls2);
            }
        }

        if (!hiddenUrls.isEmpty()) {
            this.setIocHeader(answer, iocCategories, "mc_doc_hidden_url", hiddenUrls, ioc);
            // Hidden URLs are also offered to the crawler, but only those that fully match a Tor
            // or I2P pattern are sent.
            this.processDarkUrls(broadcasterCategory, hiddenUrls);
        }

        // extract hashtags
        String hashtagEntities = in.getHeader("mc_doc_hashtag", String.class);
        // AnonOps-style tags are extracted only when no mc_doc_hashtag header came in and the text
        // contains a '#'. An incoming header is never overwritten.
        if (StringUtils.isBlank(hashtagEntities) && textContent.indexOf('#') >= 0) {
            LOGGER.trace("Extract HASHTAGS for uid {}", uid);
            RegexExtractorUtils regexExtractAnonOps = new RegexExtractorUtils(ANONOPS_PATTERN, 30);
            String extractedOps = regexExtractAnonOps.extractEntities(textContent);
            if (!extractedOps.isEmpty()) {
                answer.setHeader("mc_doc_hashtag", extractedOps);
            }
        }

        // Match cyber entities if enabled
        if (this.matchCyberEntities) {
            LOGGER.trace("Extract IP for uid {}", uid);
            // Extract IP addresses
            HashSet<String> ips = extractIp(textContent);
            if (ips != null && !ips.isEmpty()) {
                this.setIocHeader(answer, iocCategories, "mc_doc_ip", ips, ioc);
            }

            LOGGER.trace("Extract Bitcoin addresses for uid {}", uid);
            // Extract Bitcoins address
            HashSet<String> bitcoinAddr = extractBitcoin(lines);
            // No null check is needed: the List overload of extractBitcoin always returns a set.
            if (!bitcoinAddr.isEmpty()) {
                this.setIocHeader(answer, iocCategories, "mc_doc_bitcoin", bitcoinAddr, ioc);
            }

            LOGGER.trace("Extract MAC addresses for uid {}", uid);
            // Extract MAC addresses
            HashSet<String> macAddr = extractMacAddr(lines);
            if (macAddr != null && !macAddr.isEmpty()) {
                this.setIocHeader(answer, iocCategories, "mc_doc_mac_addr", macAddr, ioc);
            }

            LOGGER.trace("Extract CVE identifiers for uid {}", uid);
            // Extract CVE
            HashSet<String> cves = extractCVE(lines);
            if (cves != null && !cves.isEmpty()) {
                this.setIocHeader(answer, iocCategories, "mc_doc_cve", cves, ioc);
            }

            LOGGER.trace("Extract Hash values for uid {}", uid);
            // Extract hash
            HashSet<String> hashValues = extractHashValues(lines);
            if (!hashValues.isEmpty()) {
                if (!bitcoinAddr.isEmpty()) {
                    // Any value found as both a hash and a Bitcoin address is kept only under
                    // mc_doc_bitcoin.
                    hashValues.removeAll(bitcoinAddr);
                }
                this.setIocHeader(answer, iocCategories, "mc_doc_hash", hashValues, ioc);
            }

            // Joins the categories recorded by every setIocHeader call in this run, including any
            // from email and URL headers. It is written only in this cyber branch.
            if (!ioc.isEmpty()) {
                answer.setHeader("mc_doc_ioc", StringUtils.join(ioc, "\n"));
            }
            LOGGER.debug("All extracts done for {}", uid);
        }
    }

    public void setBitcoinDetection(boolean bitcoinDetection) {
        this.bitcoinDetection = bitcoinDetection;
    }

    public void setMatchCyberEntities(boolean matchCyberEntities) {
        this.matchCyberEntities = matchCyberEntities;
    }

    public void setStrongIpFiltering(boolean strongIpFiltering) {
        this.strongIpFiltering = strongIpFiltering;
    }
}
