/*
 * Plain holder pairing a numeric response_uuid with a map of config profile names; the getter and
 * setter names keep the snake_case field names unchanged.
 */
package com.fenrerex.mediacentric.webcrawler.service;

import java.util.Map;

public class OSINTRequestBody {

    private Integer response_uuid;
    private Map<String, String> config_profile_names;

    public Integer getResponse_uuid() {
        return response_uuid;
    }

    public void setResponse_uuid(Integer response_uuid) {
        this.response_uuid = response_uuid;
    }

    public Map<String, String> getConfig_profile_names() {
        return config_profile_names;
    }

    public void setConfig_profile_names(Map<String, String> config_profile_names) {
        this.config_profile_names = config_profile_names;
    }
}
