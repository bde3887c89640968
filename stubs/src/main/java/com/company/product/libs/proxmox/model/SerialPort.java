// Stand-in for the Proxmox VE API client library: one "serialN" value of a VM.
package com.company.product.libs.proxmox.model;

public class SerialPort {

    private int num;
    private String value;

    public int getNum() {
        return num;
    }

    public String getValue() {
        return value;
    }
}
