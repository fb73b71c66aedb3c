/*
 * Splits a JSON body into one string per element: Jackson parses the text and each element is
 * written back out as compact JSON with toString. A blank body, or text that fails to parse,
 * yields an empty list; a parse failure is only logged.
 */
package com.fenrerex.mediacentric.webcrawler.video;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommentsSplitter {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(CommentsSplitter.class);
    
    public List<String> split(String body) {
        List<String> commentsList = new ArrayList<>();
        if (StringUtils.isNotBlank(body)) {
            //body is a json array, each element is one comment
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                JsonNode comments = objectMapper.readTree(body);
                // elements() walks an array's items or an object's field values; a scalar root has
                // none, so the list stays empty.
                Iterator<JsonNode> iter = comments.elements();
                while (iter.hasNext()) {
                    JsonNode comment = iter.next();
                    commentsList.add(comment.toString());
                }
            } catch (IOException e) {
                LOGGER.error("Erreur dans le d\u00e9coupage des commentaires" + e.getMessage());
            }
        }
        return commentsList;
    }
}
