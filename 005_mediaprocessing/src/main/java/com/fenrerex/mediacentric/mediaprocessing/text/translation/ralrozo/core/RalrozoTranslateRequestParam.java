package com.fenrerex.mediacentric.mediaprocessing.text.translation.ralrozo.core;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;

/**
 * JSON body of a Ralrozo v8 text translation request, with the same parameter names as the file
 * translation query: {"key": ..., "source": "fr", "target": "en", "encoding": "base64", "profile":
 * ..., "input": ["...", ...]}. Unset parameters are left out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class RalrozoTranslateRequestParam {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private String key;

    private String source;

    private String target;

    /**
     * Encoding of the inputs, and of the outputs of the reply.
     */
    private String encoding;

    private String profile;

    private ArrayList<String> input;

    public void setKey(String key) {
        this.key = key;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public void setInputs(ArrayList<String> inputs) {
        this.input = inputs;
    }

    public String toJsonString() throws JsonProcessingException {
        return MAPPER.writeValueAsString(this);
    }

    /**
     * For logs: the key is not shown, nor the texts.
     */
    @Override
    public String toString() {
        return String.format("source=%s target=%s encoding=%s profile=%s inputs=%d", source, target, encoding, profile,
                input == null ? 0 : input.size());
    }
}
