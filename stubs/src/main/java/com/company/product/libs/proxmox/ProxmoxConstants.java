// Stand-in for the Proxmox VE API client library: the guest shell and quiescing scripts that agent calls use, and the
// answers of the guest-agent calls.
package com.company.product.libs.proxmox;

public class ProxmoxConstants {

    public static final String SH_COMMAND = "sh";
    public static final String SH_PARAM = "-c";
    public static final String PRE_FREEZE_SCRIPT_PATH = "/usr/local/etc/qemu/pre-freeze-script";
    public static final String POST_THAW_SCRIPT_PATH = "/usr/local/etc/qemu/post-thaw-script";

    public enum API_RESPONSE_CODE {
        OK("OK"),
        NO_QEMU_AGENT_CONFIGURED("No QEMU guest agent configured"),
        NO_QEMU_AGENT_RUNNING("QEMU guest agent is not running");

        private final String key;

        API_RESPONSE_CODE(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}
