package com.fenrerex.mediacentric.socialmediatracker.vk;

import com.fenrerex.mediacentric.commons.StringUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VK common mapper sur un json contenant plusieurs objets racine.
 * @param <T> type à retourner
 */
public class VKMapperSingleObjectResponse<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(VKMapperSingleObjectResponse.class);

    private final String source;
    private final String rootNode;
    private final TypeReference<List<T>> type;

    /**
     * Constructeur
     * @param source source à parser
     * @param rootNode objet racine
     * @param type type réceptacle
     */
    public VKMapperSingleObjectResponse(final String source, final String rootNode, final TypeReference<List<T>> type) {
        this.source = source;
        this.type = type;
        this.rootNode = rootNode;
    }

    /**
     * Mapper la source vers le type donné
     * @return la liste des objets donnés par la racine
     */
    public List<T> map() {
        if (StringUtils.isNotBlank(source)) {
            final ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            try {
                JsonNode node = mapper.readTree(source);
                // findValue searches the whole tree and returns the first field with this name at
                // any depth, not only at the top level.
                JsonNode contentList = node.findValue(rootNode);
                if (Objects.nonNull(contentList)) {
                    // cas ou on a un count au début de la liste, dans ce cas on le retire du corps pour avoir seulement la liste
                    final Iterator<JsonNode> elements = contentList.elements();
                    // Only the first element is checked. For example, [2, {...}, {...}] becomes
                    // [{...}, {...}], while a number in a later position stays and would break
                    // binding to List<T>.
                    if (elements.hasNext()) {
                        JsonNode firstNode = elements.next();
                        if (firstNode.isNumber()) {
                            elements.remove();
                        }
                    }
                    // The trimmed node is serialized back to text so that the typed readValue can
                    // bind it to List<T>.
                    return mapper.readValue(contentList.toString(), type);
                }
                LOGGER.warn("Root node {} not found", rootNode);
            } catch (final IOException e) {
                LOGGER.error(e.getMessage());
                LOGGER.debug("=>", e);
            }
        }
        return new ArrayList<>(0);
    }
}
