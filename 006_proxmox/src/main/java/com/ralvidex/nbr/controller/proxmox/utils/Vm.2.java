package com.ralvidex.nbr.controller.proxmox.utils;

import com.company.product.libs.proxmox.model.GetVirtualDiskContentRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.Storage;
import com.company.product.libs.proxmox.model.VirtualDisk;
import com.company.product.libs.proxmox.model.VirtualDiskContent;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Vm {
    // StorPool global id embedded at the end of a volume name, e.g. "...-sp-x.y.z.raw"
    private static final Pattern STORPOOL_GLOBAL_ID = Pattern.compile("-sp-([a-z0-9]+\\.[a-z0-9]+\\.[a-z0-9]+)\\.raw$");

    public static class DiskAttachToken {
        private String device;
        private String controller;
        private int address;

        public DiskAttachToken(String device, String controller, int address) {
            this.device = device;
            this.controller = controller;
            this.address = address;
        }

        public String getDevice() {
            return device;
        }

        public String getController() {
            return controller;
        }

        public Integer getControllerAddress() {
            return address;
        }
    }

    /**
     * Hands out /dev/sdX names plus a free slot on a SCSI controller; it marks the slots it
     * returns on the given controllers, so those objects change.
     */
    public static class DiskAttachIterator implements Iterator<DiskAttachToken> {
        private static final String devicePrefix = "/dev/sd";
        private LinkedHashSet<ScsiController> controllers;
        private ScsiController current;
        private char position = 'a';

        public DiskAttachIterator(LinkedHashSet<ScsiController> scsi) {
            controllers = scsi;
            controllers.stream().forEach(controller -> {
                if ((null == current) && (false == controller.isFull())) {
                    current = controller;
                }
                // The letter skips past every slot already used on all controllers, e.g. 3 used on
                // one and 2 on another give /dev/sdf first.
                position += controller.getCount();
            });
        }

        public DiskAttachIterator(LinkedHashSet<ScsiController> scsi, int disksCount) {
            controllers = scsi;
            controllers.stream().forEach(controller -> {
                if ((null == current) && (false == controller.isFull())) {
                    current = controller;
                }
            });

            // Here the first letter follows the given disk count instead of the marked slots.
            position += disksCount;
        }

        @Override
        public boolean hasNext() {
            // At most 'y' is handed out; positions at or past 'z' end the iteration.
            if (position >= 'z') {
                return false;
            }

            if ((null != current) && (false == current.isFull())) {
                return true;
            }

            // next() never moves to another controller, so hasNext() must be called first once the
            // current one fills up.
            current = controllers.stream().filter(controller -> false == controller.isFull()).findFirst().orElse(null);
            return null != current;
        }

        @Override
        public DiskAttachToken next() {
            // Returns null rather than throwing when no slot is free.
            if ((null == current) || current.isFull()) {
                return null;
            }

            int address = 0;
            try {
                address = current.markFree();
            } catch (ActionException ex) {
                return null;
            }

            return new DiskAttachToken(new StringBuilder(devicePrefix).append(position++).toString(), current.getInstanceId(), address);
        }

        @Override
        public void remove() {
            // not used
        }
    }

    /**
     * busMap holds one bit per slot; bit i set means address i is taken.
     */
    private static class ScsiController {
        private final int CONTROLLER_SLOTS = 16;
        /**
         * All 16 slot bits set.
         */
        private final int CONTROLLER_FULL_MAP = 0xffff;
        private String instanceId;
        private int busMap;

        public ScsiController(String instanceId) {
            this.instanceId = instanceId;
            busMap = 0;
        }

        public String getInstanceId() {
            return instanceId;
        }

        public boolean isFull() {
            return busMap == CONTROLLER_FULL_MAP;
        }

        /**
         * Addresses of 16 or more are ignored and leave the map unchanged.
         */
        public int markAddress(int address) {
            if (address < CONTROLLER_SLOTS) {
                busMap |= (1 << address);
            }
            return busMap;
        }

        /**
         * Takes and returns the lowest free address, e.g. map 0b1011 gives 2.
         */
        public int markFree() throws ActionException {
            int mask = 0x1;
            for (int i = 0; i < CONTROLLER_SLOTS; i++) {
                if (0 == (busMap & mask)) {
                    busMap |= mask;
                    return i;
                }
                mask <<= 1;
            }

            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }

        /**
         * Counts the set bits among the 16 slots.
         */
        public int getCount() {
            int mask = 0x1;
            int count = 0;
            for (int i = 0; i < CONTROLLER_SLOTS; i++) {
                if (0 != (busMap & mask)) {
                    count++;
                }
                mask <<= 1;
            }

            return count;
        }
    }

    public static void resolveDisks(OperationTicket ticket, GetVirtualMachineConfigResponse vmConfig, ProxmoxService service, String nodeId) throws ProxmoxActionException {
        for (VirtualDisk virtualDisk : vmConfig.getVmConfig().getDisks()) {
            // Only disks listed in the ticket's disk map are resolved, and cdrom media is always
            // skipped.
            if (ticket.getDisksMap().containsKey(virtualDisk.getUuid()) &&
                    (StringUtils.isEmpty(virtualDisk.getMedia())
                            || !virtualDisk.getMedia().equals("cdrom"))) {

                // buildDiskPath also sets shouldMountNbd on virtualDisk, so it must run before the
                // disk ticket below copies isShouldMountNbd().
                final String diskPath = buildDiskPath(virtualDisk, service, nodeId);
                DiskTicket disk = ticket.getDiskTicket(diskPath);

                if (null == disk) {
                    // Tickets are keyed by disk path; a new one gets a random id.
                    disk = new DiskTicket().setUuid(UUID.randomUUID().toString()).setBaseFileName(diskPath);
                    ticket.setDiskTicket(diskPath, disk);
                }
                // Fall back to the size in KB when the size in bytes is not set.
                final long capacity = (virtualDisk.getSizeInBytes() != 0) ? virtualDisk.getSizeInBytes() : virtualDisk.getSize() * 1024L;

                // With no byte size, getSize() is taken as KB, so a size of 2048 gives 2097152
                // bytes.
                disk.setCapacity(capacity).setBaseFileUuid(virtualDisk.getUuid()).setLatestFileName(diskPath).setLabel(virtualDisk.getName())
                        .setShouldMountNbd(virtualDisk.isShouldMountNbd()).setSupportCbt(virtualDisk.isSupportCbt());
            } else {
                PluginInfoService.getService().debug(PluginInfoService.Component.PROXMOX, "Skipping disk \"{0}\"", virtualDisk.getUuid());
            }
        }
    }

    public static void resolveTargetDisks(OperationTicket ticket, GetVirtualMachineConfigResponse vmConfig, ProxmoxService service, String nodeId) throws ProxmoxActionException {
        for (VirtualDisk virtualDisk : vmConfig.getVmConfig().getDisks()) {
            if (StringUtils.isEmpty(virtualDisk.getMedia())
                    || !virtualDisk.getMedia().equals("cdrom")) {

                final String diskPath = buildDiskPath(virtualDisk, service, nodeId);
                // Unlike the other resolvers, target tickets are looked up by disk name rather
                // than by path, and disks without a ticket are left alone.
                DiskTicket disk = ticket.getDiskTicket(virtualDisk.getName());

                if (null == disk) {
                    continue;
                }
                // Fall back to the size in KB when the size in bytes is not set.
                long capacity = (virtualDisk.getSizeInBytes() != 0) ? virtualDisk.getSizeInBytes() : virtualDisk.getSize() * 1024L;
                // A reported capacity below 4194304 bytes (4 MiB) never shrinks a ticket that
                // already holds a larger capacity; the stored value is kept and the change is
                // logged.
                if ((capacity < 4194304L) && (disk.getCapacity() > capacity) ) {
                    PluginInfoService.getService().warn(PluginInfoService.Component.TRANSPORTER,
                            "Use previous disk capacity. Disk capacity was changed from {0} -> {1}", capacity, disk.getCapacity());

                    capacity = disk.getCapacity();
                }

                disk.setCapacity(capacity).setBaseFileUuid(virtualDisk.getUuid()).setTargetLatestFileName(diskPath).setLabel(virtualDisk.getName())
                        .setShouldMountNbd(virtualDisk.isShouldMountNbd());
            }
        }
    }

    public static void resolveReplicaDisks(OperationTicket ticket, GetVirtualMachineConfigResponse vmConfig, ProxmoxService service, String nodeId) throws ProxmoxActionException {
        for (VirtualDisk virtualDisk : vmConfig.getVmConfig().getDisks()) {
            if (StringUtils.isEmpty(virtualDisk.getMedia())
                    || !virtualDisk.getMedia().equals("cdrom")) {

                final String diskPath = buildDiskPath(virtualDisk, service, nodeId);
                DiskTicket disk = ticket.getDiskTicket(diskPath);
                if(null == disk) {
                    // New replica tickets get a random id and a label but no base file name,
                    // unlike those made in resolveDisks.
                    disk = new DiskTicket().setUuid(UUID.randomUUID().toString()).setLabel(virtualDisk.getName());
                    ticket.setDiskTicket(diskPath, disk);
                }
                // Fall back to the size in KB when the size in bytes is not set.
                final long capacity = (virtualDisk.getSizeInBytes() != 0) ? virtualDisk.getSizeInBytes() : virtualDisk.getSize() * 1024L;
                disk.setCapacity(capacity).setBaseFileUuid(virtualDisk.getUuid()).setTargetLatestFileName(diskPath).setLabel(virtualDisk.getName())
                        .setShouldMountNbd(virtualDisk.isShouldMountNbd());
            }
        }
    }

    public static String buildDiskPath(VirtualDisk virtualDisk, ProxmoxService service, String nodeId) throws ProxmoxActionException {
        // The storage string must contain a colon; without one, substring(0, -1) throws here,
        // before the try, so the failure is not wrapped as GET_DISK_PATH_FAILED.
        final String storageName = virtualDisk.getStorage().substring(0, virtualDisk.getStorage().indexOf(":"));
        // Everything after the first colon, e.g. "local-lvm:vm-100-disk-0" gives "vm-100-disk-0";
        // with no colon the whole id is used.
        final String diskName = virtualDisk.getUuid().substring(virtualDisk.getUuid().indexOf(":") + 1);
        PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX, "Start building disk path for storage: {0}, disk: {1}", storageName, diskName);
        String diskPath = virtualDisk.getUuid();

        try {
            final Storage storage = service.getStorageConfig(storageName);

            PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX, "Building disk path with storage type: {0}", storage.getType());
            switch (storage.getType()) {
                case "lvmthin":
                case "lvm":
                    if (StringUtils.isEmpty(storage.getVgname())) {
                        throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GET_DISK_PATH_FAILED,
                                "LVM storage does not contain pve.");
                    }
                    // Device-mapper doubles hyphens inside names, so vg "pve" and disk
                    // "vm-100-disk-0" give /dev/mapper/pve-vm--100--disk--0.
                    diskPath = "/dev/mapper/" + storage.getVgname().replace("-", "--") + "-" + diskName.replace("-", "--");
                    virtualDisk.setShouldMountNbd(false);
                    break;
                case "zfspool":
                    if (StringUtils.isEmpty(storage.getPool())) {
                        throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GET_DISK_PATH_FAILED,
                                "zfspool storage does not contain pool.");
                    }
                    diskPath = "/dev/zvol/" + storage.getPool() + "/" + diskName;
                    virtualDisk.setShouldMountNbd(false);
                    break;
                case "drbd":
                    // "pm-1234abcd_0" becomes "pm-1234abcd"; names that don't match the pattern
                    // are used unchanged.
                    String linstorName = diskName.replaceFirst("^(pm-[\\da-f]{8})_\\d+$", "$1");
                    diskPath = "/dev/drbd/by-res/" + linstorName + "/0";
                    virtualDisk.setShouldMountNbd(false);
                    break;
                case "storpool":
                    diskPath = resolveStorPoolDiskPath(service, nodeId, storageName, diskName);
                    virtualDisk.setShouldMountNbd(false);
                    break;
                case "rbd":
                    if (StringUtils.isEmpty(storage.getPool())) {
                        throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GET_DISK_PATH_FAILED,
                                "RBD storage does not contain pool.");
                    }
                    diskPath = "rbd:" + storage.getPool() + "/" + diskName;
                    if ((!StringUtils.isEmpty(storage.getUsername()))
                            && (!StringUtils.isEmpty(storage.getMonhost()))) {
                        // Both the username and the monitor hosts must be set for this form; each
                        // comma between monitors becomes a literal "\\;" and the whole spec is
                        // wrapped in double quotes.
                        diskPath = '"' + diskPath + ":id=" + storage.getUsername() + ":mon_host=" + storage.getMonhost().replace(",", "\\\\;") +
                                ":keyring=/etc/pve/priv/ceph/" + storage.getStorage() + ".keyring" + '"';
                    }
                    virtualDisk.setShouldMountNbd(true);
                    break;
                case "glusterfs":
                case "cephfs":
                case "dir":
                case "nfs":
                case "cifs":
                    if (StringUtils.isEmpty(storage.getPath())) {
                        throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GET_DISK_PATH_FAILED,
                                "LVM storage does not contain path.");
                    }
                    diskPath = storage.getPath() + "/images/" + diskName;
                    virtualDisk.setShouldMountNbd(true);
                    break;
                case "btrfs":
                    if (StringUtils.isEmpty(storage.getPath())) {
                        throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GET_DISK_PATH_FAILED,
                                "BTRFS storage does not contain path.");
                    }
                    // The name needs a dot: "vm-100-disk-0.raw" gives folder "vm-100-disk-0" and
                    // file "disk.raw".
                    final String diskFolder = diskName.substring(0, diskName.lastIndexOf("."));
                    final String diskFile = "disk" + diskName.substring(diskName.lastIndexOf("."));
                    diskPath = storage.getPath() + "/images/" + diskFolder + "/" + diskFile;
                    virtualDisk.setShouldMountNbd(true);
                    break;
                case "zfs":
                case "iscsi":
                    final VirtualDiskContent disk = service.getVirtualDiskContent(new GetVirtualDiskContentRequest(nodeId, storageName, diskName)).getDisk();
                    if (disk == null || disk.getPath() == null) {
                        throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GET_DISK_PATH_FAILED,
                                "" + storage.getType() + " storage does not contain path.");
                    }

                    // NBD mounting is turned on only when this path is an iSCSI disk.
                    diskPath = disk.getPath();

                    // iSCSI
                    virtualDisk.setShouldMountNbd(StringUtils.isIscsiDisk(diskPath));
                    break;
                default:
                    throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GET_DISK_PATH_FAILED,
                            "Proxmox storage type " + storage.getType() + " has not been supported yet");
            }
            return diskPath;
        } catch (Exception e) {
            // Every failure, including the ProxmoxActionExceptions thrown above, is wrapped once
            // more with GET_DISK_PATH_FAILED.
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GET_DISK_PATH_FAILED, e);
        }
    }

    static String resolveStorPoolDiskPath(ProxmoxService service, String nodeId, String storageName, String diskName) throws ProxmoxActionException {
        final Matcher matcher = STORPOOL_GLOBAL_ID.matcher(diskName);
        // "vm-100-disk-0-sp-a1.b2.c3.raw" gives /dev/storpool-byid/a1.b2.c3; names without the
        // suffix give null.
        final String derivedPath = matcher.find() ? "/dev/storpool-byid/" + matcher.group(1) : null;

        String reportedPath = null;
        String lookupFailure = "PVE returned no path";
        try {
            final VirtualDiskContent content = service.getVirtualDiskContent(new GetVirtualDiskContentRequest(nodeId, storageName, diskName)).getDisk();
            reportedPath = (content == null) ? null : content.getPath();
        } catch (Exception ex) {
            // An interruption is not treated as a failed lookup: the interrupt flag is restored
            // and the method fails instead of falling back to the derived path.
            if (isInterruption(ex)) {
                Thread.currentThread().interrupt();
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GET_DISK_PATH_FAILED, ex);
            }
            // The message is kept only so a fallback or a final error can report why PVE gave no
            // path.
            lookupFailure = ex.getMessage() + ((ex.getCause() == null) ? "" : " (" + ex.getCause() + ")");
        }
        // A non-empty path from PVE always wins; a mismatch with the name-derived path only
        // produces a warning.
        if (!StringUtils.isEmpty(reportedPath)) {
            if (!reportedPath.equals(derivedPath)) {
                PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX,
                        "StorPool volume {0}: PVE reports path {1}, the volume name implies {2}. Using the PVE path.",
                        diskName, reportedPath, (derivedPath == null) ? "no StorPool global id" : derivedPath);
            } else {
                PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX,
                        "StorPool volume {0}: path {1} (from PVE)", diskName, reportedPath);
            }
            return reportedPath;
        }
        // With neither a PVE path nor a global id in the name, there is nothing to return.
        if (derivedPath == null) {
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GET_DISK_PATH_FAILED,
                    "StorPool volume " + diskName + " has no StorPool global id in its name, and PVE gave no path: " + lookupFailure);
        }

        PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX,
                "StorPool volume {0}: path {1} (from the volume name; PVE lookup failed: {2})",
                diskName, derivedPath, lookupFailure);
        return derivedPath;
    }

    /**
     * Walks the whole cause chain, so an InterruptedException wrapped at any depth counts.
     */
    private static boolean isInterruption(Throwable failure) {
        for (Throwable t = failure; t != null; t = t.getCause()) {
            if (t instanceof InterruptedException) {
                return true;
            }
        }
        return false;
    }
}
