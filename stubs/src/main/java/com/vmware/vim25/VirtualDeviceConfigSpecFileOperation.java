// Shadow of yavijava 6.0.05's enum of this name with the upper-case constants of the JAX-WS style
// API that the controller uses; value() and toString() give the wire value.
package com.vmware.vim25;

public enum VirtualDeviceConfigSpecFileOperation {
    CREATE("create"),
    DESTROY("destroy"),
    REPLACE("replace");

    private final String val;

    VirtualDeviceConfigSpecFileOperation(String val) {
        this.val = val;
    }

    public String value() {
        return val;
    }

    @Override
    public String toString() {
        return val;
    }
}
