/*
 * Result-code interface for starting, stopping, restarting, checking and resetting one service.
 */
package com.fenrerex.mediacentric.servicescommon.controllers;

public interface ServiceController {
    int executeAction(String idAction);

    int start();

    int stop();

    int restart();

    int status();

    int reset();

    
}
