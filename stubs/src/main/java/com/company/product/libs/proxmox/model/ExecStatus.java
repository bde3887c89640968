// Stand-in for the Proxmox VE API client library: how a command that the guest agent ran in the guest ended.
package com.company.product.libs.proxmox.model;

public class ExecStatus {

    private final int exitcode;
    private final String outData;
    private final String errData;

    public ExecStatus(int exitcode, String outData, String errData) {
        this.exitcode = exitcode;
        this.outData = outData;
        this.errData = errData;
    }

    public int getExitcode() {
        return exitcode;
    }

    public String getOutData() {
        return outData;
    }

    /**
     * The command's standard error (the library's own spelling).
     */
    public String getErrEata() {
        return errData;
    }
}
