// Stand-in for the Proxmox VE API client library: a VM's firewall sections as the API returns them.
package com.company.product.libs.proxmox.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class FirewallConfig {

    private final JsonArray aliases;
    private final JsonArray ipSet;
    private final JsonArray rules;
    private final JsonObject options;

    public FirewallConfig(JsonArray aliases, JsonArray ipSet, JsonArray rules, JsonObject options) {
        this.aliases = aliases;
        this.ipSet = ipSet;
        this.rules = rules;
        this.options = options;
    }

    public JsonArray getAliases() {
        return aliases;
    }

    public JsonArray getIpSet() {
        return ipSet;
    }

    public JsonArray getRules() {
        return rules;
    }

    public JsonObject getOptions() {
        return options;
    }
}
