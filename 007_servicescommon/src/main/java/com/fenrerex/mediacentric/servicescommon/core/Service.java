package com.fenrerex.mediacentric.servicescommon.core;

/**
 * A service the agent controls through its init script. Declared as a bean in spring/services.xml:
 * the bean id is the service ID named in the agent configuration, the service name is the init
 * script name given to the service command.
 */
public class Service {

    private String serviceName;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}
