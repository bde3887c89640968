// Stand-in for the product's "collect host info" transporter reply: the hardware and system of a physical host.
package com.company.product.api.plugin.features.transporter.call;

import java.util.List;

public class CollectHostInfoResponse {

    public enum BiosType { BIOS, UEFI }

    public enum OsType { WINDOWS, LINUX }

    public static class Disk {
        private final Long size;
        private final String id;
        private final String name;
        private final ControllerType controllerType;
        private final Type type;

        public enum ControllerType { IDE, SATA, SCSI, NVME }

        public enum Type { HDD, SSD }

        public Disk(final Long size, final String id, final String name, final ControllerType controllerType, final Type type) {
            this.size = size;
            this.id = id;
            this.name = name;
            this.controllerType = controllerType;
            this.type = type;
        }

        public Long getSize() { return size; }
        public String getId() { return id; }
        public String getName() { return name; }
        public ControllerType getControllerType() { return controllerType; }
        public Type getType() { return type; }
    }

    public static class Volume {
        private final String name;
        private final String path;
        private final String uuid;
        private final String diskId;
        private final Long size;
        private final Type type;
        private final boolean boot;

        public enum Type { NTFS, REFS, FAT32, EXT4, XFS }

        public Volume(final String name, final String path, final String uuid, final String diskId, final Long size,
                final Type type, final boolean boot) {
            this.name = name;
            this.path = path;
            this.uuid = uuid;
            this.diskId = diskId;
            this.size = size;
            this.type = type;
            this.boot = boot;
        }

        public String getName() { return name; }
        public String getPath() { return path; }
        public String getUuid() { return uuid; }
        public String getDiskId() { return diskId; }
        public Long getSize() { return size; }
        public Type getType() { return type; }
        public boolean isBoot() { return boot; }
    }

    public static class Cpu {
        private final String name;
        private final String architecture;
        private final String uuid;
        private final int coreCount;

        public Cpu(final String name, final String architecture, final String uuid, final int coreCount) {
            this.name = name;
            this.architecture = architecture;
            this.uuid = uuid;
            this.coreCount = coreCount;
        }

        public String getName() { return name; }
        public String getArchitecture() { return architecture; }
        public String getUuid() { return uuid; }
        public int getCoreCount() { return coreCount; }
    }

    public static class Nic {
        private final String ip;
        private final String mac;
        private final String name;
        private final String uuid;

        public Nic(final String ip, final String mac, final String name, final String uuid) {
            this.ip = ip;
            this.mac = mac;
            this.name = name;
            this.uuid = uuid;
        }

        public String getIp() { return ip; }
        public String getMac() { return mac; }
        public String getName() { return name; }
        public String getUuid() { return uuid; }
    }

    public static class VideoAdapter {
        private final long memorySize;
        private final String vendor;
        private final String model;

        public VideoAdapter(final long memorySize, final String vendor, final String model) {
            this.memorySize = memorySize;
            this.vendor = vendor;
            this.model = model;
        }

        public long getMemorySize() { return memorySize; }
        public String getVendor() { return vendor; }
        public String getModel() { return model; }
    }

    private String biosId;
    private BiosType biosType;
    private Long memorySize;
    private String memoryType;
    private String hostName;
    private String osName;
    private String osVersion;
    private OsType osType;
    private List<Disk> disks = List.of();
    private List<Volume> volumes = List.of();
    private List<Cpu> cpus = List.of();
    private List<Nic> nics = List.of();
    private List<VideoAdapter> videoAdapters = List.of();

    public String getBiosId() { return biosId; }
    public CollectHostInfoResponse setBiosId(final String biosId) { this.biosId = biosId; return this; }

    public BiosType getBiosType() { return biosType; }
    public CollectHostInfoResponse setBiosType(final BiosType biosType) { this.biosType = biosType; return this; }

    /**
     * In MiB.
     */
    public Long getMemorySize() { return memorySize; }
    public CollectHostInfoResponse setMemorySize(final Long memorySize) { this.memorySize = memorySize; return this; }

    public String getMemoryType() { return memoryType; }
    public CollectHostInfoResponse setMemoryType(final String memoryType) { this.memoryType = memoryType; return this; }

    public String getHostName() { return hostName; }
    public CollectHostInfoResponse setHostName(final String hostName) { this.hostName = hostName; return this; }

    public String getOsName() { return osName; }
    public CollectHostInfoResponse setOsName(final String osName) { this.osName = osName; return this; }

    public String getOsVersion() { return osVersion; }
    public CollectHostInfoResponse setOsVersion(final String osVersion) { this.osVersion = osVersion; return this; }

    public OsType getOsType() { return osType; }
    public CollectHostInfoResponse setOsType(final OsType osType) { this.osType = osType; return this; }

    public List<Disk> getDisks() { return disks; }
    public CollectHostInfoResponse setDisks(final List<Disk> disks) { this.disks = disks; return this; }

    public List<Volume> getVolumes() { return volumes; }
    public CollectHostInfoResponse setVolumes(final List<Volume> volumes) { this.volumes = volumes; return this; }

    public List<Cpu> getCpus() { return cpus; }
    public CollectHostInfoResponse setCpus(final List<Cpu> cpus) { this.cpus = cpus; return this; }

    public List<Nic> getNics() { return nics; }
    public CollectHostInfoResponse setNics(final List<Nic> nics) { this.nics = nics; return this; }

    public List<VideoAdapter> getVideoAdapters() { return videoAdapters; }
    public CollectHostInfoResponse setVideoAdapters(final List<VideoAdapter> videoAdapters) { this.videoAdapters = videoAdapters; return this; }
}
