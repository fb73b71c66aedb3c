package com.fenrerex.mediacentric.webcrawler.utils;

import com.fenrerex.mediacentric.commons.http.URLUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Domain Blacklist
 */
public class DomainBlacklist {

    /**
     * Compiled patterns.
     *
     * <li>First we need to escape all '.' which actually mean "any" in regexp</li>
     */
    private final ArrayList<Pattern> patterns = new ArrayList<>();
    private final Set<String> blacklisted = new HashSet();

    /**
     * Method to use for matching
     */
    private final int method;

    /**
     * Logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DomainBlacklist.class);

    /**
     * File contains conf.
     */
    private final String filename;

    /**
     * Constructor
     *
     * @param filename blacklist file
     * @param methodStr matching method : if set to "1", patterns will be used to extract
     * blacklist
     */
    public DomainBlacklist(String filename, String methodStr) {
        // Any value other than "1" selects method2. A non-numeric value throws
        // NumberFormatException.
        method = Integer.parseInt(methodStr);
        this.filename = filename;
        // loadConf is public and can be called again to reload the file.
        loadConf();
    }

    /**
     * Test if given url is blacklisted.
     *
     * @param url Url to test
     * @return <code>true</code> if found.
     */
    public boolean matches(String url) {

        // Both methods compare the host only, never the path.
        String domainName = URLUtils.basicGetHost(url);
        if (domainName == null) {
            return false; // a link without host (file:) is on no domain blacklist
        }
        if (method == 1) {
            boolean ok = method1(domainName);
            LOGGER.debug("Check {} match for {} : {}", patterns.size(), domainName, ok);
            return ok;
        } else {
            return method2(domainName);
        }
    }

    /**
     * First method : search for the given Url into pre-compiled Pattern list.
     *
     * @param domainName domain to test
     * @return <code>true</code> if a pattern matches
     */
    private boolean method1(String domainName) {
        return patterns.stream().anyMatch(p -> p.matcher(domainName).matches());
    }

    /**
     * Second method : search the domain and its parent domains in the blacklist.
     *
     * @param domainName domain to test
     * @return <code>true</code> if found
     */
    private boolean method2(String domainName) {

        boolean isBlacklisted = false;
        // For "a.b.com" this checks "a.b.com" and then "b.com". It stops once the remainder has no
        // dot, so a single label such as "com" is never looked up, and a host without a dot never
        // matches.
        int dotpos = domainName.indexOf('.');
        while (!isBlacklisted && dotpos > 0) {
            isBlacklisted = blacklisted.contains(domainName);
            domainName = domainName.substring(dotpos + 1);  // next level for next checking
            dotpos = domainName.indexOf('.');
        }
        return isBlacklisted;
    }

    /**
     * Load configuration file.
     */
    public void loadConf() {
        // An empty filename leaves both lists empty, so nothing is blacklisted.
        if (filename.isEmpty()) {
            return;
        }
        try {
            Path filePath = Paths.get(filename);
            // A missing file keeps the previous entries. Both lists are cleared before reading, so
            // a read failure leaves them empty.
            if (filePath.toFile().exists()) {
                patterns.clear();
                blacklisted.clear();
                for (String p : Files.readAllLines(filePath, Charset.forName("UTF-8"))) {
                    p = p.trim();
                    if(!p.isEmpty() && !p.startsWith("#")) {
                        // Dots are escaped before "*" becomes ".*". The reverse order would also
                        // escape the dot of ".*".
                        String reg = p.trim().replaceAll("\\.", "\\\\.")
                                .replaceAll("\\*", ".*");
                        LOGGER.debug("REG = {}", reg);
                        patterns.add(Pattern.compile(reg));
                        // Leading "*" and "." are stripped, so "*.example.com" is stored as
                        // "example.com". method2 then matches that domain and all its subdomains.
                        blacklisted.add(p.replaceFirst("^[*.]*", ""));	// remove start "*" and "."
                        LOGGER.info("Blacklisted domain : {}", p.replaceFirst("^[*.]*", ""));     // removve start "*" and "."
                    }
                }
            }
        } catch (IOException ex) {
            LOGGER.error("Failed to read blacklist file " + filename + " : " + ex.getMessage());
            LOGGER.debug(" Details : ", ex);
        }
    }
}
