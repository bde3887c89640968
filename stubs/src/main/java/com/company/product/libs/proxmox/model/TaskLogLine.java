// Stand-in for the Proxmox VE API client library: one line of a task's log.
package com.company.product.libs.proxmox.model;

public class TaskLogLine {

    private final String text;

    public TaskLogLine(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
