/*
 * Acts as a Camel filter predicate for raw JSON comment messages. A message passes only when the
 * body is non-blank, parses as JSON, has a "content" field, and that content is non-blank with at
 * least two letters or digits.
 */
package com.fenrerex.mediacentric.webcrawler.video;

import com.fenrerex.mediacentric.commons.StringUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.apache.camel.Body;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommentFilter {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommentFilter.class);

    public boolean filter(@Body String body) {

        // A new mapper is built on every call, so the method keeps no state between messages.
        ObjectMapper mapper = new ObjectMapper();

        if (StringUtils.isNotBlank(body)) {
            try {
                JsonNode comment = mapper.readTree(body);

                // Checked before calling get, which would return null for a missing key.
                if (!comment.has("content")) {
                    return false;
                }
                String contenuDuCommentaire = comment.get("content").asText();
                return StringUtils.isNotBlank(contenuDuCommentaire) && hasMoreThan2AlphaNumericCharacters(contenuDuCommentaire);
            } catch (IOException e) {
                // A parse failure is logged and the message is rejected rather than propagated.
                LOGGER.error("Impossible de parser le json du commentaire : " + e.getMessage());
                return false;
            }
        }
        return false;
    }

    /**
     * Stops scanning once the second letter or digit is seen. For example, "a!" has one letter and
     * gives false, while "ok" gives true at the second character.
     */
    private boolean hasMoreThan2AlphaNumericCharacters(String cs) {
        if (cs == null || cs.length() == 0) {
            return false;
        }
        int sz = cs.length();
        int alphaNumericCount = 0;
        for (int i = 0; i < sz; i++) {
            if (Character.isLetterOrDigit(cs.charAt(i))) {
                alphaNumericCount++;
            }
            if (alphaNumericCount >= 2) {
                return true;
            }
        }
        return false;
    }
}
