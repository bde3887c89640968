// Stand-in for the Proxmox VE API client library: the guest's file-system freeze status, or why the guest agent
// could not tell it.
package com.company.product.libs.proxmox.model;

public class GetThawStatusResponse {

    public enum THAW_STATUS {
        THAWED("thawed"),
        FROZEN("frozen"),
        FAILED("failed");

        private final String value;

        THAW_STATUS(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private final String status;

    public GetThawStatusResponse(String status) {
        this.status = status;
    }

    /**
     * A THAW_STATUS value, or the key of the ProxmoxConstants.API_RESPONSE_CODE that says why there is none.
     */
    public String getStatus() {
        return status;
    }
}
