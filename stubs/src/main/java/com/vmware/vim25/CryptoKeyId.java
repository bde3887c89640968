// Stand-in for vim25's CryptoKeyId (vSphere 6.5), which yavijava 6.0.05 lacks: the id of the key that
// encrypts a VM or a disk.
package com.vmware.vim25;

public class CryptoKeyId extends DynamicData {
    public String keyId;

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }
}
