// Stand-in for the VME client library's model of a network interface of a server: filled from the manager's JSON.
package com.company.product.libs.vme.model;

public class NetworkInterfaceDto {

    private String name;
    private String macAddress;
    private RefDto network;
    private RefDto type;
    private String ipMode;
    private String ipAddress;

    public String getName() {
        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public RefDto getNetwork() {
        return network;
    }

    public RefDto getType() {
        return type;
    }

    public String getIpMode() {
        return ipMode;
    }

    public String getIpAddress() {
        return ipAddress;
    }
}
