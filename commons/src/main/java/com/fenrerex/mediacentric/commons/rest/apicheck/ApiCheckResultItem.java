package com.fenrerex.mediacentric.commons.rest.apicheck;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of the check of the keys of one outside API: one entry per key checked, with its status
 * (0 ok, 1 warning, 2 error) and a message; the API status is the worst of them.
 */
public class ApiCheckResultItem {

    /** One checked key. */
    public static class KeyStatus {
        private final String key;
        private final int status;
        private final String message;

        KeyStatus(String key, int status, String message) {
            this.key = key;
            this.status = status;
            this.message = message;
        }

        public String getKey() {
            return key;
        }

        public int getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }
    }

    private final String api;
    private final List<KeyStatus> keys = new ArrayList<>();

    public ApiCheckResultItem(String api) {
        this.api = api;
    }

    public void add(String key, int status, String message) {
        keys.add(new KeyStatus(key, status, message));
    }

    public String getApi() {
        return api;
    }

    public List<KeyStatus> getKeys() {
        return keys;
    }

    /** The worst status of the keys; 2 (error) when no key could be checked. */
    public int getStatus() {
        int status = keys.isEmpty() ? AbstractApiCheckProcessor.ERROR : AbstractApiCheckProcessor.OK;
        for (KeyStatus key : keys) {
            status = AbstractApiCheckProcessor.getFinalStatus(status, key.getStatus());
        }
        return status;
    }
}
