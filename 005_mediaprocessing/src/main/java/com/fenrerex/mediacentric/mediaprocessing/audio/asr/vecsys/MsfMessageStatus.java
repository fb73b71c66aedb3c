package com.fenrerex.mediacentric.mediaprocessing.audio.asr.vecsys;

/**
 * Outcome of the last call to the ASR service, filled by the IAsr implementations. A new status
 * means success: status "0", level "info", no message. The service's own codes are kept as given
 * ("1002" means the session has expired); "-1" is a local failure (connection, read, upload).
 */
public class MsfMessageStatus {

    private String status = "0";

    /**
     * "info", "warn" or "error".
     */
    private String level = "info";

    private String message = "";

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "status " + status + " : " + message;
    }
}
