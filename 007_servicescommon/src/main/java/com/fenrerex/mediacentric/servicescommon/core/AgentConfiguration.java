package com.fenrerex.mediacentric.servicescommon.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Agent configuration : declared per agent in the manager configuration, then sent as JSON to the
 * agent it describes.
 */
public class AgentConfiguration {

    /** Agent ID, sent as host of critical errors. */
    private String id;
    /** Host name the agent and its scrapers are reached on. */
    private String host;
    private String description;
    /** Service and routine IDs enabled on the agent. */
    private List<String> services = new ArrayList<>();
    /** Refresh period in seconds. */
    private int refresh = 30;
    /** Service timeout in seconds. */
    private int timeout = 30;
    private Map<OptionKey, String> options = new HashMap<>();
    /** URL whose answer contains "200 OK" while the network is up. */
    private String networkCheckUrl = "";
    /** Seconds between two notifications of the same critical error. */
    private int criticalErrorInterval;
    /** Disk usage percent raising a critical error, 0 for the default. */
    private int criticalDiskLimit;
    private String rabbitmqHost;
    private int rabbitmqPort = 5672;
    private String rabbitmqUsername;
    private String rabbitmqPassword;
    private String rabbitmqVirtualHost = "/";
    /** Directory of the *.apik files. */
    private String apikeysConf = "";
    /** IRC dockers status command. */
    private String ircdockersBin = "";
    /** Licences check command. */
    private String licencesBin = "";
    private String managerHost;
    private int managerPort = 8282;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getServices() {
        return services;
    }

    public void setServices(List<String> services) {
        this.services = services;
    }

    public int getRefresh() {
        return refresh;
    }

    public void setRefresh(int refresh) {
        this.refresh = refresh;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public Map<OptionKey, String> getOptions() {
        return options;
    }

    public void setOptions(Map<OptionKey, String> options) {
        this.options = options;
    }

    public String getNetworkCheckUrl() {
        return networkCheckUrl;
    }

    public void setNetworkCheckUrl(String networkCheckUrl) {
        this.networkCheckUrl = networkCheckUrl;
    }

    public int getCriticalErrorInterval() {
        return criticalErrorInterval;
    }

    public void setCriticalErrorInterval(int criticalErrorInterval) {
        this.criticalErrorInterval = criticalErrorInterval;
    }

    public int getCriticalDiskLimit() {
        return criticalDiskLimit;
    }

    public void setCriticalDiskLimit(int criticalDiskLimit) {
        this.criticalDiskLimit = criticalDiskLimit;
    }

    public String getRabbitmqHost() {
        return rabbitmqHost;
    }

    public void setRabbitmqHost(String rabbitmqHost) {
        this.rabbitmqHost = rabbitmqHost;
    }

    public int getRabbitmqPort() {
        return rabbitmqPort;
    }

    public void setRabbitmqPort(int rabbitmqPort) {
        this.rabbitmqPort = rabbitmqPort;
    }

    public String getRabbitmqUsername() {
        return rabbitmqUsername;
    }

    public void setRabbitmqUsername(String rabbitmqUsername) {
        this.rabbitmqUsername = rabbitmqUsername;
    }

    public String getRabbitmqPassword() {
        return rabbitmqPassword;
    }

    public void setRabbitmqPassword(String rabbitmqPassword) {
        this.rabbitmqPassword = rabbitmqPassword;
    }

    public String getRabbitmqVirtualHost() {
        return rabbitmqVirtualHost;
    }

    public void setRabbitmqVirtualHost(String rabbitmqVirtualHost) {
        this.rabbitmqVirtualHost = rabbitmqVirtualHost;
    }

    public String getApikeysConf() {
        return apikeysConf;
    }

    public void setApikeysConf(String apikeysConf) {
        this.apikeysConf = apikeysConf;
    }

    public String getIrcdockersBin() {
        return ircdockersBin;
    }

    public void setIrcdockersBin(String ircdockersBin) {
        this.ircdockersBin = ircdockersBin;
    }

    public String getLicencesBin() {
        return licencesBin;
    }

    public void setLicencesBin(String licencesBin) {
        this.licencesBin = licencesBin;
    }

    public String getManagerHost() {
        return managerHost;
    }

    public void setManagerHost(String managerHost) {
        this.managerHost = managerHost;
    }

    public int getManagerPort() {
        return managerPort;
    }

    public void setManagerPort(int managerPort) {
        this.managerPort = managerPort;
    }

    /**
     * Option value.
     *
     * @param key option key
     * @return the option value, "" when the option is not set
     */
    public String getOption(OptionKey key) {
        String value = (options == null) ? null : options.get(key);
        return (value == null) ? "" : value;
    }
}
