package com.fenrerex.mediacentric.commons.processor;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.camel.ExchangePattern;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;

/**
 * Processor that can push user notifications. A notification is a message on the
 * {@code core_notifications} endpoint (the one the services agent also publishes to): body =
 * message text, headers {@code notif_component}, {@code notif_summary} (title),
 * {@code notif_severity} (info, warning, error, critical), {@code notif_timestamp} (epoch ms),
 * {@code notif_message_type} ("plain"), plus {@code notif_user_id} and {@code notif_doc_uid}
 * when known.
 */
public abstract class NotificationProcessor extends AbstractMediacentricProcessor {

    public static final String NOTIFIER_ENDPOINT_NAME = "core_notifications";

    public enum NotificationLevel {
        INFO, WARNING, ERROR, CRITICAL
    }

    private String userId;

    /** Endpoint URI of the notification queue. */
    public static String getNOTIFIER_QUEUE() {
        return CamelUtils.prepareEndpoint(false, NOTIFIER_ENDPOINT_NAME);
    }

    /** Component label shown with the notifications; the class name unless overridden. */
    protected String getComponent() {
        return getClass().getSimpleName();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void pushNotifierInfo(String title, String message) {
        pushNotifierMessage(NotificationLevel.INFO, title, message, null);
    }

    public void pushNotifierInfo(String title, String message, String uid) {
        pushNotifierMessage(NotificationLevel.INFO, title, message, uid);
    }

    public void pushNotifierWarning(String title, String message) {
        pushNotifierMessage(NotificationLevel.WARNING, title, message, null);
    }

    public void pushNotifierWarning(String title, String message, String uid) {
        pushNotifierMessage(NotificationLevel.WARNING, title, message, uid);
    }

    public void pushNotifierError(String title, String message) {
        pushNotifierMessage(NotificationLevel.ERROR, title, message, null);
    }

    public void pushNotifierError(String title, String message, String uid) {
        pushNotifierMessage(NotificationLevel.ERROR, title, message, uid);
    }

    public void pushNotifierCritical(String title, String message) {
        pushNotifierMessage(NotificationLevel.CRITICAL, title, message, null);
    }

    /** Publishes the notification (title, message, document uid or null) at the given level. */
    public void pushNotifierMessage(NotificationLevel level, String title, String message, String uid) {
        Map<String, Object> headers = new HashMap<>();
        headers.put("notif_component", getComponent());
        headers.put("notif_summary", title);
        headers.put("notif_severity", level.name().toLowerCase(Locale.ROOT));
        headers.put("notif_timestamp", System.currentTimeMillis());
        headers.put("notif_message_type", "plain");
        if (userId != null) {
            headers.put("notif_user_id", userId);
        }
        if (uid != null) {
            headers.put("notif_doc_uid", uid);
        }
        producer().sendBodyAndHeaders(getNOTIFIER_QUEUE(), ExchangePattern.InOnly, message, headers);
    }
}
