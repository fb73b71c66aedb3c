package com.fenrerex.mediacentric.coredb.sourcebox;

import org.json.JSONObject;

/**
 * The parameters of a SourceBox request (texts, JSON objects or arrays), sent as a JSON object.
 */
public class SourceBoxRequest {

    private final JSONObject parameters = new JSONObject();

    public void addParameter(SourceBoxRequestEnum parameter, Object value) {
        parameters.put(parameter.key(), value);
    }

    public String getParameter(SourceBoxRequestEnum parameter) {
        return parameters.optString(parameter.key(), null);
    }

    public String toJson() {
        return parameters.toString();
    }
}
