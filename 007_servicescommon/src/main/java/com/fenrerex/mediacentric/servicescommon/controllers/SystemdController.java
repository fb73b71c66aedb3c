/*
 * Controls one service through systemctl. Each action runs a fresh Command and returns its exit
 * code, or logs an IOException and returns 1. Unlike InitController, the systemctl calls run
 * without a time limit, and status passes the raw exit code through. A service whose id reads
 * network in any case is not checked through systemd: its status comes from fetching a web page
 * with wget under a seven-second timeout.
 */
package com.fenrerex.mediacentric.servicescommon.controllers;

import com.fenrerex.mediacentric.servicescommon.shell.Command;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemdController implements ServiceController {

    private static final transient Logger LOGGER = LoggerFactory.getLogger(SystemdController.class);
    
    /**
     * Used in log messages and, lower-cased, to choose the network case in status.
     */
    private final String mServiceId;
    /**
     * Unit name given to systemctl as the last argument of each call.
     */
    private final String mServiceCommand;
    
    public SystemdController(String serviceId, String serviceCommand) {
        mServiceId = serviceId;
        mServiceCommand = serviceCommand;
        
        LOGGER.info("new service controller added : {}, command = {}", mServiceId, mServiceCommand);
    }

    @Override
    public int executeAction(String idAction) {
        // Same exact, case-sensitive dispatch as InitController; any other action name returns 1
        // and runs nothing.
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
            //
            // Start service command 
            //
            Command cmd = new Command();
            // Runs with no timeout wrapper, so this call returns only when systemctl itself
            // returns.
            cmd.setArguments("systemctl", "start", mServiceCommand);
            return cmd.execute();
        } catch (IOException ex) {
            LOGGER.error("IOException caught while starting service {} :\n{}", mServiceId, ex.getMessage());
            return 1;
        } 
    }

    @Override
    public int stop() {
         try {
             //
             // Stop service command
             //
            Command cmd = new Command();
            cmd.setArguments("systemctl", "stop", mServiceCommand);
            return cmd.execute();
        } catch (IOException ex) {
            LOGGER.error("IOException caught while stopping service {} :\n{}", mServiceId, ex.getMessage());
            return 1;
        } 
    }

    @Override
    public int restart() {
        try {
            //
            // Restart service command
            //
            Command cmd = new Command();
            cmd.setArguments("systemctl", "restart", mServiceCommand);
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
            // check service status
            //
            Command command = new Command();

            //
            // Workaround for network, which is not checked as a systemd service
            //
            switch (mServiceId.toLowerCase()) {
                case "network":
                    //
                    // we just need to perform a http GET and check the return code
                    // 0 := OK
                    //
                    command.setArguments("/usr/bin/timeout", "7", "/usr/bin/wget", "-P", "/tmp", "-nc", "www.free.fr");
                    return command.execute();
                default:
                    //
                    // nominal case when running systemd
                    //
                    command.setArguments("systemctl", "status", mServiceCommand);
                    return command.execute();
            }
        } catch (IOException ex) {
            LOGGER.error("IOException caught while retrieving status for service {} :\n{}", mServiceId, ex.getMessage());
            return 1;
        }
    }

    @Override
    public int reset() {
        try {
            Command cmd = new Command();
            // Uses systemctl reset-failed, so the unit's failed state is cleared rather than the
            // service being restarted.
            cmd.setArguments("systemctl", "reset-failed", mServiceCommand);
            return cmd.execute();
        } catch (IOException ex) {
            LOGGER.error("IOException caught while resetting service {} :\n{}", mServiceId, ex.getMessage());
            return 1;
        } 
    }
    
}
