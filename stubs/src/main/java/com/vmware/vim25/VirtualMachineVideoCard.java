// Shadow of yavijava 6.0.05's class of this name (same fields and accessors), adding
// isUseAutoDetect() (the vijava-style getter the controller calls).
package com.vmware.vim25;

/**
 * Holds a video card's settings in public fields with plain getters and setters; isUseAutoDetect
 * and getUseAutoDetect both return the useAutoDetect field.
 */
public class VirtualMachineVideoCard extends VirtualDevice {
    public Long videoRamSizeInKB;
    public Integer numDisplays;
    public Boolean useAutoDetect;
    public Boolean enable3DSupport;
    public String use3dRenderer;
    public Long graphicsMemorySizeInKB;

    public Long getVideoRamSizeInKB() {
        return videoRamSizeInKB;
    }

    public void setVideoRamSizeInKB(Long videoRamSizeInKB) {
        this.videoRamSizeInKB = videoRamSizeInKB;
    }

    public Integer getNumDisplays() {
        return numDisplays;
    }

    public void setNumDisplays(Integer numDisplays) {
        this.numDisplays = numDisplays;
    }

    public Boolean getUseAutoDetect() {
        return useAutoDetect;
    }

    public void setUseAutoDetect(Boolean useAutoDetect) {
        this.useAutoDetect = useAutoDetect;
    }

    public Boolean getEnable3DSupport() {
        return enable3DSupport;
    }

    public void setEnable3DSupport(Boolean enable3DSupport) {
        this.enable3DSupport = enable3DSupport;
    }

    public String getUse3dRenderer() {
        return use3dRenderer;
    }

    public void setUse3dRenderer(String use3dRenderer) {
        this.use3dRenderer = use3dRenderer;
    }

    public Long getGraphicsMemorySizeInKB() {
        return graphicsMemorySizeInKB;
    }

    public void setGraphicsMemorySizeInKB(Long graphicsMemorySizeInKB) {
        this.graphicsMemorySizeInKB = graphicsMemorySizeInKB;
    }

    public Boolean isUseAutoDetect() {
        return useAutoDetect;
    }
}
