package com.fenrerex.mediacentric.servicescommon.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Manager configuration, the bean "configuration" of config.manager.xml : the manager ID, the
 * interruption command run on critical errors and the agents it configures.
 */
public class ManagerConfiguration {

    private String id;
    private String interruptionBin = "";
    private List<AgentConfiguration> agents = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getInterruptionBin() {
        return interruptionBin;
    }

    public void setInterruptionBin(String interruptionBin) {
        this.interruptionBin = interruptionBin;
    }

    public List<AgentConfiguration> getAgents() {
        return agents;
    }

    public void setAgents(List<AgentConfiguration> agents) {
        this.agents = agents;
    }
}
