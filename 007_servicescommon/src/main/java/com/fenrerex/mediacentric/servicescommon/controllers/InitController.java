/*
 * Controls one service through the service command by building one argument list per action and
 * running it with Command. executeAction maps an action name to one of the five action methods.
 * Every call builds a fresh Command, so calls share nothing beyond the three final fields. start,
 * stop, restart and reset return the exit code unchanged. status reduces any non-zero code to 1,
 * and every method logs an exception and returns 1 instead of throwing.
 */
package com.fenrerex.mediacentric.servicescommon.controllers;

import com.fenrerex.mediacentric.servicescommon.shell.Command;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives a service through the service command (/usr/sbin/service by default). Every call is wrapped in /usr/bin/timeout with the
 * configured number of seconds.
 */
public class InitController implements ServiceController {

    private static final transient Logger LOGGER = LoggerFactory.getLogger(InitController.class);

    /**
     * The service command, /usr/sbin/service unless set by the system property servicescommon.service.bin.
     */
    private static final String SERVICE_BIN = System.getProperty("servicescommon.service.bin", "/usr/sbin/service");
    
    /**
     * Appears only in log messages; the command line uses mServiceCommand instead.
     */
    private final String mServiceId;
    /**
     * Name handed to the service command as its first argument, ahead of the action word.
     */
    private final String mServiceCommand;
    /**
     * Seconds given to timeout; String.valueOf converts it on each call, so 30 becomes the
     * argument "30".
     */
    private final Integer mExecTimeout;
    
    public InitController(String serviceId, String serviceCommand, Integer execTimeout) {
        mServiceId = serviceId;
        mServiceCommand = serviceCommand;
        mExecTimeout = execTimeout;
        
        LOGGER.info("new service controller added : {}, command = {}", mServiceId, mServiceCommand);
    }

    @Override
    public int executeAction(String idAction) {
        // Matching is exact and case-sensitive, so "Start" or any unknown name falls to the
        // default and returns 1 without running anything; a null name makes the switch throw
        // NullPointerException.
        switch(idAction) {
            case "start":
                return start();
            case "stop":
                return stop();
            case "restart":
                return restart();
            case "status":
                return status();
            case "reset":
                return reset();
            default:
                return 1;
        }
    }

    @Override
    public int start() {
        try {
            Command cmd = new Command();
            // Builds the command line timeout <seconds> <service bin> <service> start; if the time
            // runs out, GNU timeout kills the command and exits 124, and this method returns that
            // code as it is.
            cmd.setArguments("/usr/bin/timeout", String.valueOf(mExecTimeout), SERVICE_BIN, mServiceCommand, "start");
            return cmd.execute();
        } catch (IOException ex) {
            // Reports a failure to run the command as exit code 1, the same value executeAction
            // gives for an unknown action.
            LOGGER.error("IOException caught while starting service {} :\n{}", mServiceId, ex.getMessage());
            return 1;
        } 
    }

    @Override
    public int stop() {
         try {
            Command cmd = new Command();
            cmd.setArguments("/usr/bin/timeout", String.valueOf(mExecTimeout), SERVICE_BIN, mServiceCommand, "stop");
            return cmd.execute();
        } catch (IOException ex) {
            LOGGER.error("IOException caught while stopping service {} :\n{}", mServiceId, ex.getMessage());
            return 1;
        } 
    }

    @Override
    public int restart() {
        try {
            Command cmd = new Command();
            cmd.setArguments("/usr/bin/timeout", String.valueOf(mExecTimeout), SERVICE_BIN, mServiceCommand, "restart");
            return cmd.execute();
        } catch (IOException ex) {
            LOGGER.error("IOException caught while restarting service {} :\n{}", mServiceId, ex.getMessage());
            return 1;
        } 
    }

    @Override
    public int status() {
        try {
            //
            // init.d excpects 3 as return code if stopped or 0 if running
            // so we have to make a workaround to simulate this
            //
            Command command = new Command();
            command.setArguments("/usr/bin/timeout", String.valueOf(mExecTimeout), SERVICE_BIN, mServiceCommand, "status");
            Integer returnCode = command.execute();
            
            // Folds every failure code into 1, so a stopped service (3) and a timed-out call (124)
            // give the same result as any other error.
            if (returnCode != 0) {
                returnCode = 1;
            }
            return returnCode;
        } catch (IOException ex) {
            // Passes the whole exception rather than its message, so the log entry carries the
            // exception's own text.
            LOGGER.error("IOException caught while retrieving status for service {} :\n{}", mServiceId, ex);
        }
        catch (Exception ex) {
                LOGGER.error("Exception caught retrieving status for service {} : \n{}", mServiceId, ex);

        }
        
        // Reached only after one of the two catch blocks has logged an exception.
        return 1;
    }

    @Override
    public int reset() {
        try {
            Command cmd = new Command();
            // The action word "reset" goes unchanged to the service command, so the service's own
            // script decides what it does.
            cmd.setArguments("/usr/bin/timeout", String.valueOf(mExecTimeout), SERVICE_BIN, mServiceCommand, "reset");
            return cmd.execute();
        } catch (IOException ex) {
            LOGGER.error("IOException caught while resetting service {} :\n{}", mServiceId, ex.getMessage());
            return 1;
        } 
    }
    
}
