package com.fenrerex.mediacentric.coredb.api;

/**
 * Criticity of a user alert (user_alert.alert_criticity holds the constant name): a CRITICAL alert is
 * evaluated on every run, a MODERATE one after the moderate period, the others after the normal one.
 */
public enum AlertCriticityEnum {
    CRITICAL,
    MODERATE,
    NORMAL
}
