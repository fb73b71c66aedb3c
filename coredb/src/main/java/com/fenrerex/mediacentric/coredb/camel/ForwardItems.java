package com.fenrerex.mediacentric.coredb.camel;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.serialization.MediaEntity;
import com.fenrerex.mediacentric.coredb.neo4j.Neo4jAffiliation;

/**
 * What a collected message hands on to the processings after it: the author's affiliation and the
 * media to download, as the JSON body {"affiliation": {...}, "mediaEntities": [...]} of the message.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ForwardItems {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Neo4jAffiliation affiliation;

    private List<MediaEntity> mediaEntities = new ArrayList<>();

    public Neo4jAffiliation getAffiliation() {
        return affiliation;
    }

    public void setAffiliation(Neo4jAffiliation affiliation) {
        this.affiliation = affiliation;
    }

    public List<MediaEntity> getMediaEntities() {
        return mediaEntities;
    }

    public void setMediaEntities(List<MediaEntity> mediaEntities) {
        this.mediaEntities = mediaEntities;
    }

    /** Writes the items as the JSON body of the message. */
    public void pushInMessage(AnswerMessageWrapper message) {
        try {
            message.setBody(MAPPER.writeValueAsString(this));
        } catch (JsonProcessingException ex) {
            throw new IllegalArgumentException("Cannot write the forwarded items", ex);
        }
    }
}
