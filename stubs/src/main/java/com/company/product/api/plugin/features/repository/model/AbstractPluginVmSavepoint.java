// Stand-in for the product's machine savepoint model: the hardware of a backed-up virtual or physical machine.
package com.company.product.api.plugin.features.repository.model;

import java.util.List;

public abstract class AbstractPluginVmSavepoint<T extends AbstractPluginVmSavepoint<T>> extends AbstractPluginSavepoint<T> {

    private String hwVersion;
    private String hwUuid;
    private int coreCount;
    private long memorySize;
    private List<PboDisk> virtualDisks;
    private List<PboNic> virtualNics;

    public T setHwVersion(final String hwVersion) { this.hwVersion = hwVersion; return self(); }

    public T setHwUuid(final String hwUuid) { this.hwUuid = hwUuid; return self(); }

    public int getCoreCount() { return coreCount; }
    public T setCoreCount(final int coreCount) { this.coreCount = coreCount; return self(); }

    public long getMemorySize() { return memorySize; }
    public T setMemorySize(final long memorySize) { this.memorySize = memorySize; return self(); }

    public List<PboDisk> getVirtualDisks() { return virtualDisks; }
    public T setVirtualDisks(final List<PboDisk> virtualDisks) { this.virtualDisks = virtualDisks; return self(); }

    public T setVirtualNics(final List<PboNic> virtualNics) { this.virtualNics = virtualNics; return self(); }
}
