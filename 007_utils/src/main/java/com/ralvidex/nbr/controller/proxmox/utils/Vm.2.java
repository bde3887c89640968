package com.ralvidex.nbr.controller.proxmox.utils;

import com.company.product.libs.proxmox.model.GetVirtualDiskContentRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.Storage;
import com.company.product.libs.proxmox.model.VirtualDisk;
import com.company.product.libs.proxmox.model.VirtualDiskContent;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers that fill the DiskTicket entries of an OperationTicket from a VM config and map
 * each Proxmox volume to a device or file path.
 */
public class Vm {

    // StorPool volume names end with a dot-separated global id; the /dev/storpool-byid
    // path of the volume is derived from it.
    private static final Pattern STORPOOL_GLOBAL_ID = Pattern.compile("-sp-([a-z0-9]+\\.[a-z0-9]+\\.[a-z0-9]+)\\.raw$");

    public static void resolveDisks(final OperationTicket ticket, GetVirtualMachineConfigResponse vmConfig, ProxmoxService service, String targetNodeName) throws ProxmoxActionException {
        for (final VirtualDisk disk : vmConfig.getVmConfig().getDisks()) {
            // Only disks listed in the ticket's disk map are resolved. CD-ROM drives are skipped,
            // and an empty media value counts as a disk.
            if (ticket.getDisksMap().containsKey(disk.getUuid()) && (StringUtils.isEmpty(disk.getMedia()) || !disk.getMedia().equals("cdrom"))) {
                final String filePath = buildDiskPath(disk, service, targetNodeName);
                DiskTicket diskTicket = ticket.getDiskTicket(disk.getUuid());
                // The ticket is keyed by the disk UUID and reused across calls. The base file name
                // is fixed at creation, while the latest file name is updated on every call.
                if (null == diskTicket) {
                    diskTicket = new DiskTicket()
                            .setUuid(UUID.randomUUID().toString())
                            .setBaseFileName(filePath);
                    ticket.setDiskTicket(disk.getUuid(), diskTicket);
                }

                // A zero byte size falls back to size in KiB. For example, size 4096 gives
                // 4194304.
                long capacity = disk.getSizeInBytes() != 0 ? disk.getSizeInBytes() : disk.getSize() * 1024L;
                capacity = clampSmallDiskCapacity(service, targetNodeName, disk, capacity, diskTicket.getCapacity());
                diskTicket.setCapacity(capacity)
                        .setBaseFileUuid(disk.getUuid())
                        .setLatestFileName(filePath)
                        .setLabel(disk.getName())
                        .setShouldMountNbd(disk.isShouldMountNbd())
                        .setSupportCbt(disk.isSupportCbt());
            } else {
                PluginInfoService.getService().debug(PluginInfoService.Component.PROXMOX, "Skipping disk \"{0}\"", disk.getUuid());
            }
        }
    }

    public static void resolveTargetDisks(final OperationTicket ticket, GetVirtualMachineConfigResponse vmConfig, ProxmoxService service, String targetNodeName) throws ProxmoxActionException {
        for (final VirtualDisk disk : vmConfig.getVmConfig().getDisks()) {
            if (StringUtils.isEmpty(disk.getMedia()) || !disk.getMedia().equals("cdrom")) {
                final String filePath = buildDiskPath(disk, service, targetNodeName);

                // Target tickets are keyed by disk name. This method never creates them.
                DiskTicket diskTicket = ticket.getDiskTicket(disk.getName());
                if (null == diskTicket) {
                    // Skip disks that have no ticket
                    continue;
                }

                long capacity = disk.getSizeInBytes() != 0 ? disk.getSizeInBytes() : disk.getSize() * 1024L;
                capacity = clampSmallDiskCapacity(service, targetNodeName, disk, capacity, diskTicket.getCapacity());
                diskTicket.setCapacity(capacity)
                        .setBaseFileUuid(disk.getUuid())
                        .setTargetLatestFileName(filePath)
                        .setLabel(disk.getName())
                        .setShouldMountNbd(disk.isShouldMountNbd());
            }
        }
    }

    public static void resolveReplicaDisks(final OperationTicket ticket, GetVirtualMachineConfigResponse vmConfig, ProxmoxService service, String targetNodeName) throws ProxmoxActionException {
        for (final VirtualDisk disk : vmConfig.getVmConfig().getDisks()) {
            if (StringUtils.isEmpty(disk.getMedia()) || !disk.getMedia().equals("cdrom")) {
                final String filePath = buildDiskPath(disk, service, targetNodeName);

                // Matches by label, and the first match wins. A new ticket is stored under the
                // file path, so later calls find it again through its label.
                DiskTicket diskTicket = (DiskTicket) ticket.getDisksTickets().values().stream()
                        .filter(ticketDiskTicket -> disk.getName().equals(ticketDiskTicket.getLabel()))
                        .findFirst()
                        .orElse(null);
                if (null == diskTicket) {
                    diskTicket = new DiskTicket()
                            .setUuid(UUID.randomUUID().toString())
                            .setLabel(disk.getName());
                    ticket.setDiskTicket(filePath, diskTicket);
                }

                long capacity = disk.getSizeInBytes() != 0 ? disk.getSizeInBytes() : disk.getSize() * 1024L;
                capacity = clampSmallDiskCapacity(service, targetNodeName, disk, capacity, diskTicket.getCapacity());
                diskTicket.setCapacity(capacity)
                        .setBaseFileUuid(disk.getUuid())
                        .setTargetLatestFileName(filePath)
                        .setLabel(disk.getName())
                        .setShouldMountNbd(disk.isShouldMountNbd());
            }
        }
    }

    /**
     * When the config-parsed capacity is below 4 MiB, looks up the actual size in the Proxmox storage content
     * and uses it if it is large enough; otherwise falls back to a larger previous capacity.
     */
    static long clampSmallDiskCapacity(ProxmoxService service, String targetNodeName, VirtualDisk disk, long capacity,
                                       long previousCapacity) {
        // 4194304 is 4 MiB. Only smaller capacities are checked further.
        if (capacity >= 4194304L) {
            return capacity;
        }
        long actualCapacity = resolveActualCapacityBytes(service, targetNodeName, disk);
        if (actualCapacity >= 4194304L) {
            PluginInfoService.getService().warn(PluginInfoService.Component.TRANSPORTER, "Adjusted small-disk capacity for {0}: parsed={1} -> api={2}", disk.getName(), capacity, actualCapacity);
            return actualCapacity;
        }
        // The API lookup returns 0 on any failure, so a size below 4 MiB is discarded. The
        // previous capacity is then used only if it is larger, so capacity never shrinks here. For
        // example, parsed 0, API 0 and previous 540672 give 540672.
        if (previousCapacity > capacity) {
            PluginInfoService.getService().warn(PluginInfoService.Component.TRANSPORTER, "Use previous disk capacity. Disk capacity was changed from {0} -> {1}", capacity, previousCapacity);
            return previousCapacity;
        }
        return capacity;
    }

    /**
     * Returns 0 when the size is unknown, and callers treat 0 as "no answer".
     * "local-lvm:vm-100-disk-0" splits into storage "local-lvm" and volume "vm-100-disk-0".
     */
    static long resolveActualCapacityBytes(ProxmoxService service, String targetNodeName, VirtualDisk disk) {
        try {
            String storage = disk.getStorage();
            String uuid = disk.getUuid();
            if (StringUtils.isEmpty(storage) || StringUtils.isEmpty(uuid) || storage.indexOf(":") < 0 || uuid.indexOf(":") < 0) {
                return 0;
            }
            String storageName = storage.substring(0, storage.indexOf(":"));
            String volumeName = uuid.substring(uuid.indexOf(":") + 1);

            VirtualDiskContent content = service.getVirtualDiskContent(
                    new GetVirtualDiskContentRequest(targetNodeName, storageName, volumeName)).getDisk();
            return (content != null && content.getSize() != null) ? content.getSize() : 0;
        } catch (Exception e) {
            PluginInfoService.getService().debug(PluginInfoService.Component.PROXMOX, "Could not query storage-content size for disk {0}: {1}", disk.getName(), e.getMessage());
            return 0;
        }
    }

    /**
     * Looks up the ticket by disk name first, then by label. A ticket capacity counts only when it
     * is above 0; otherwise the configured size is used.
     */
    static long resolveEfiCopyCapacityBytes(final OperationTicket ticket, VirtualDisk efiSourceDisk) {
        if (ticket.getDisksTickets() != null) {
            DiskTicket diskTicket = (DiskTicket) ticket.getDisksTickets().get(efiSourceDisk.getName());
            if (diskTicket == null) {
                diskTicket = (DiskTicket) ticket.getDisksTickets().values().stream()
                        .filter(ticketDiskTicket -> efiSourceDisk.getName().equals(ticketDiskTicket.getLabel()))
                        .findFirst()
                        .orElse(null);
            }
            if (diskTicket != null && diskTicket.getCapacity() > 0) {
                return diskTicket.getCapacity();
            }
        }
        return configuredCapacityBytes(efiSourceDisk);
    }

    /**
     * Any positive size reported by the API is preferred. Unlike clampSmallDiskCapacity, there is
     * no 4 MiB floor.
     */
    static long resolveEfiTargetCapacityBytes(ProxmoxService service, String targetNodeName, VirtualDisk efiTargetDisk) {
        long actualCapacity = resolveActualCapacityBytes(service, targetNodeName, efiTargetDisk);
        if (actualCapacity > 0) {
            return actualCapacity;
        }
        return configuredCapacityBytes(efiTargetDisk);
    }

    /**
     * Null-safe. Returns 0 when neither size is set.
     */
    private static long configuredCapacityBytes(VirtualDisk disk) {
        if (disk.getSizeInBytes() != null && disk.getSizeInBytes() != 0L) {
            return disk.getSizeInBytes();
        }
        return disk.getSize() != null ? disk.getSize() * 1024L : 0L;
    }

    /**
     * Uses the largest unit that divides exactly. 4194304 gives "4M", 540672 gives "528K", 1000
     * gives "1000", and 0 gives "0M".
     */
    static String formatEfiResizeSize(long sizeInBytes) {
        if (sizeInBytes % 1048576L == 0) {
            return sizeInBytes / 1048576L + "M";
        }
        if (sizeInBytes % 1024L == 0) {
            return sizeInBytes / 1024L + "K";
        }
        return Long.toString(sizeInBytes);
    }

    public static String buildDiskPath(final VirtualDisk disk, ProxmoxService service, String targetNodeName) throws ProxmoxActionException {
        // These two lines run outside the try, so their exceptions are not wrapped. The storage
        // must contain ':'. A UUID without ':' is used whole, because indexOf gives -1 and adding
        // 1 makes it 0.
        String storage = disk.getStorage().substring(0, disk.getStorage().indexOf(":"));
        String diskName = disk.getUuid().substring(disk.getUuid().indexOf(":") + 1);
        PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX, "Start building disk path for storage: {0}, disk: {1}", storage, diskName);
        String filePath = disk.getUuid();
        try {
            Storage storageConfig = service.getStorageConfig(storage);
            PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX, "Building disk path with storage type: {0}", storageConfig.getType());
            switch (storageConfig.getType()) {
                case "lvmthin":
                    if (StringUtils.isEmpty(storageConfig.getVgname())) {
                        throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GET_DISK_PATH_FAILED,
                                "LVM storage does not contain pve.");
                    }
                    // Device-mapper doubles every hyphen inside the VG and LV names and joins them
                    // with a single hyphen. For example, VG "pve-data" and disk "vm-100-disk-0"
                    // give /dev/mapper/pve--data-vm--100--disk--0.
                    filePath = "/dev/mapper/" + storageConfig.getVgname().replace("-", "--") + "-" + diskName.replace("-", "--");
                    disk.setShouldMountNbd(storageConfig.isSnapshotAsVolumeChain());
                    break;
                case "lvm":
                    if (StringUtils.isEmpty(storageConfig.getVgname())) {
                        throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GET_DISK_PATH_FAILED,
                                "LVM storage does not contain pve.");
                    }
                    // With snapshots as a volume chain the /dev/VG/LV path is used, otherwise the
                    // device-mapper name. In both cases NBD mounting follows the flag.
                    if (storageConfig.isSnapshotAsVolumeChain()) {
                        filePath = "/dev/" + storageConfig.getVgname() + "/" + diskName;
                        disk.setShouldMountNbd(storageConfig.isSnapshotAsVolumeChain());
                    } else {
                        filePath = "/dev/mapper/" + storageConfig.getVgname().replace("-", "--") + "-" + diskName.replace("-", "--");
                        disk.setShouldMountNbd(storageConfig.isSnapshotAsVolumeChain());
                    }
                    break;
                case "zfspool":
                    if (StringUtils.isEmpty(storageConfig.getPool())) {
                        throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GET_DISK_PATH_FAILED,
                                "zfspool storage does not contain pool.");
                    }
                    filePath = "/dev/zvol/" + storageConfig.getPool() + "/" + diskName;
                    disk.setShouldMountNbd(false);
                    break;
                case "drbd":
                    // Volume names look like pm-<8 hex digits>_<n>; the resource name drops the _<n> suffix.
                    String linstorName = diskName.replaceFirst("^(pm-[\\da-f]{8})_\\d+$", "$1");
                    filePath = "/dev/drbd/by-res/" + linstorName + "/0";
                    disk.setShouldMountNbd(false);
                    break;
                case "storpool":
                    // Resolved through PVE, with the path derived from the volume name as the fallback.
                    filePath = resolveStorPoolDiskPath(service, targetNodeName, storage, diskName);
                    disk.setShouldMountNbd(false);
                    break;
                case "rbd":
                    if (StringUtils.isEmpty(storageConfig.getPool())) {
                        throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GET_DISK_PATH_FAILED,
                                "RBD storage does not contain pool.");
                    }
                    filePath = "rbd:" + storageConfig.getPool() + "/" + diskName;
                    if (!StringUtils.isEmpty(storageConfig.getUsername()) && !StringUtils.isEmpty(storageConfig.getMonhost())) {
                        // This branch runs only when both the username and the monitor hosts are
                        // set. Commas in the monitor list become two backslashes and a semicolon.
                        // If exactly one of the two is set, the path stays as unquoted
                        // rbd:pool/disk.
                        filePath = "\"" + filePath + ":id=" + storageConfig.getUsername() + ":mon_host=" +
                                storageConfig.getMonhost().replace(",", "\\\\;") + ":keyring=/etc/pve/priv/ceph/" + storageConfig.getStorage() +
                                ".keyring\"";
                    } else if (StringUtils.isEmpty(storageConfig.getUsername()) && StringUtils.isEmpty(storageConfig.getMonhost())) {
                        filePath = "\"" + filePath + ":conf=/etc/pve/ceph.conf\"";
                    }
                    disk.setShouldMountNbd(true);
                    break;
                case "btrfs":
                    if (StringUtils.isEmpty(storageConfig.getPath())) {
                        throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GET_DISK_PATH_FAILED,
                                "BTRFS storage does not contain path.");
                    }
                    // For example, "vm-100-disk-0.raw" gives folder "vm-100-disk-0" and file
                    // "disk.raw". A name with no dot throws here, and the catch below reports it
                    // as GET_DISK_PATH_FAILED.
                    String diskFolder = diskName.substring(0, diskName.lastIndexOf("."));
                    String diskFile = "disk" + diskName.substring(diskName.lastIndexOf("."));
                    filePath = storageConfig.getPath() + "/images/" + diskFolder + "/" + diskFile;
                    disk.setShouldMountNbd(true);
                    break;
                case "glusterfs":
                case "cephfs":
                case "dir":
                case "nfs":
                case "cifs":
                    if (StringUtils.isEmpty(storageConfig.getPath())) {
                        throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GET_DISK_PATH_FAILED,
                                "LVM storage does not contain path.");
                    }
                    filePath = storageConfig.getPath() + "/images/" + diskName;
                    disk.setShouldMountNbd(true);
                    break;
                case "zfs":
                case "iscsi":
                    // The path comes only from PVE. NBD is mounted only when that path is an iSCSI
                    // disk.
                    VirtualDiskContent virtualDiskContent = service.getVirtualDiskContent(
                            new GetVirtualDiskContentRequest(targetNodeName, storage, diskName)).getDisk();
                    if (virtualDiskContent != null && virtualDiskContent.getPath() != null) {
                        filePath = virtualDiskContent.getPath();
                        disk.setShouldMountNbd(StringUtils.isIscsiDisk(filePath));
                    } else {
                        throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GET_DISK_PATH_FAILED,
                                storageConfig.getType() + " storage does not contain path.");
                    }
                    break;
                default:
                    throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GET_DISK_PATH_FAILED,
                            "Proxmox storage type " + storageConfig.getType() + " has not been supported yet");
            }
            return filePath;
        } catch (Exception e) {
            // Every failure in the switch is wrapped here, including the ProxmoxActionExceptions
            // thrown above, which then become the cause. A null storage type also ends up here.
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GET_DISK_PATH_FAILED, e);
        }
    }

    /**
     * Works out the /dev/storpool-byid path of a StorPool volume. Primary: the path PVE reports.
     * Fallback: derive it from the StorPool global id embedded in the volume name.
     */
    static String resolveStorPoolDiskPath(ProxmoxService service, String targetNodeName, String storage,
            String diskName) throws ProxmoxActionException {
        Matcher globalId = STORPOOL_GLOBAL_ID.matcher(diskName);
        // For example, "vm-100-disk-0-sp-a1b2.c3d4.e5f6.raw" gives
        // /dev/storpool-byid/a1b2.c3d4.e5f6. If there is no match, the value is null.
        String derivedPath = globalId.find() ? "/dev/storpool-byid/" + globalId.group(1) : null;

        String reportedPath = null;
        String lookupFailure = "PVE returned no path";
        try {
            VirtualDiskContent content = service.getVirtualDiskContent(
                    new GetVirtualDiskContentRequest(targetNodeName, storage, diskName)).getDisk();
            reportedPath = content == null ? null : content.getPath();
        } catch (Exception e) {
            // An interruption anywhere in the cause chain aborts instead of falling back to the
            // derived path. The interrupt flag is set again so callers still see it.
            if (isInterruption(e)) {
                Thread.currentThread().interrupt();
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GET_DISK_PATH_FAILED, e);
            }
            lookupFailure = e.getMessage() + (e.getCause() == null ? "" : " (" + e.getCause() + ")");
        }

        // A non-empty PVE path always wins. A mismatch with the path derived from the name is only
        // logged.
        if (!StringUtils.isEmpty(reportedPath)) {
            if (!reportedPath.equals(derivedPath)) {
                PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX,
                        "StorPool volume {0}: PVE reports path {1}, the volume name implies {2}. Using the PVE path.",
                        diskName, reportedPath, derivedPath == null ? "no StorPool global id" : derivedPath);
            } else {
                PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX,
                        "StorPool volume {0}: path {1} (from PVE)", diskName, reportedPath);
            }
            return reportedPath;
        }

        if (derivedPath == null) {
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GET_DISK_PATH_FAILED,
                    "StorPool volume " + diskName + " has no StorPool global id in its name, and PVE gave no path: "
                            + lookupFailure);
        }
        PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX,
                "StorPool volume {0}: path {1} (from the volume name; PVE lookup failed: {2})",
                diskName, derivedPath, lookupFailure);
        return derivedPath;
    }

    private static boolean isInterruption(Throwable throwable) {
        // Walks the whole cause chain, so a wrapped InterruptedException also counts.
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof InterruptedException) {
                return true;
            }
        }
        return false;
    }
}
