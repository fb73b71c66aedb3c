package com.fenrerex.mediacentric.mediaprocessing.text.namedentityrecognition.jsonbeans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of a NER service: {"error": ..., "data": [{"entities": [{"type": "per", "value": "Jean
 * Dupont", "tf": 2}, ...]}, ...]}, one data item per text sent. Fields the processor does not read
 * (item ids, texts, offsets...) are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonNER {

    /**
     * Set only when the service failed.
     */
    private String error;

    private List<Item> data = new ArrayList<>();

    public String getError() {
        return error;
    }

    public List<Item> getData() {
        return data;
    }

    /**
     * Entities found in one text.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Item {

        private List<Entity> entities = new ArrayList<>();

        public List<Entity> getEntities() {
            return entities;
        }
    }

    /**
     * One entity: its type (per, org, loc, misc, gsp, eve...), its text and its count in the text.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Entity {

        private String type;

        private String value;

        private int tf;

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        public int getTf() {
            return tf;
        }
    }
}
