package com.ralvidex.nbr.controller.utils;

/**
 * Holds what the hypervisor-specific attribute code shares.
 */
public class Attribute {

    /**
     * The base of each hypervisor's operation ticket: the API version of the host the operation
     * talks to, and whether a restore is a full one.
     */
    public static class OperationTicket {

        protected String apiVersion;
        protected boolean fullRestore;

        public String getApiVersion() {
            return apiVersion;
        }

        public OperationTicket setApiVersion(String apiVersion) {
            this.apiVersion = apiVersion;
            return this;
        }

        public boolean isFullRestore() {
            return fullRestore;
        }

        public OperationTicket setFullRestore(boolean fullRestore) {
            this.fullRestore = fullRestore;
            return this;
        }
    }
}
