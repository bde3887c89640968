package com.ralvidex.nbr.controller.proxmox.utils;
import com.company.product.api.plugin.misc.lock.LockException;
import com.company.product.api.plugin.plugins.proxmox.transporter.model.ProxmoxTransporterHostInfo;
import com.company.product.libs.proxmox.model.CloudInitIpconfig;
import com.company.product.libs.proxmox.model.FirewallAlias;
import com.company.product.libs.proxmox.model.FirewallIpSet;
import com.company.product.libs.proxmox.model.FirewallIpSetDetail;
import com.company.product.libs.proxmox.model.FirewallOption;
import com.company.product.libs.proxmox.model.FirewallRule;
import com.company.product.libs.proxmox.model.GetPoolRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.HostPCI;
import com.company.product.libs.proxmox.model.SerialPort;
import com.company.product.libs.proxmox.model.Storage;
import com.company.product.libs.proxmox.model.StorageContent;
import com.company.product.libs.proxmox.model.USBDevice;
import com.company.product.libs.proxmox.model.VirtualDisk;
import com.company.product.libs.proxmox.model.VirtualDiskRequest;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.model.VirtualNic;
import com.company.product.libs.proxmox.model.VmCpuInfo;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.libs.proxmox.service.connection.ProxmoxHttpResponse;
import com.company.product.libs.proxmox.util.JsonUtils;
import com.company.product.libs.proxmox.util.ProxmoxApiUtils;
import com.google.gson.JsonObject;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.proxmox.backup.remote.protocol.ProxmoxBackup;
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Static helpers that rebuild a Proxmox VM on a target node from a backed-up VM configuration.
 */
public class Vm {

    /**
     * Creates the VM described by the backup on the ticket's node and returns the created VM
     * config. Order of steps: take the transporter lock, reserve the next VM id, build one JSON
     * parameter object, create the VM and wait for its disks. Then grow the EFI disk, restore
     * protection and firewall, and release the lock.
     */
    public static GetVirtualMachineConfigResponse createVm(OperationTicket ticket, ProxmoxBackup.Vm.Config vmConfig,
                                                           ProxmoxService service, ProxmoxTransporterHostInfo transporter) throws ProxmoxActionException {

        try {
            // The release stored on the ticket drives the CPU string and the 9.1 check below. It
            // is read before the lock is taken, so this failure needs no unlock.
            ticket.setApiVersion(service.getVersion().getRelease());
        } catch (Exception ex) {
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC, ex);
        }

        String backupJsonData = vmConfig.getJsonData();

        try {
            // From here on, failure paths release this lock before throwing. It stays held across
            // getNextId and createVirtualMachine, so two restores holding the same transporter
            // lock cannot both be handed the same free VM id.
            transporter.getLock().lock();
        } catch (LockException ex) {
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.TRANSPORTER_LOCK, ex);
        }

        JsonObject backupVmConfigData = (JsonObject) JsonUtils.fromJson(backupJsonData, JsonObject.class);

        VirtualMachineConfig virtualMachineConfigBackup = (VirtualMachineConfig) JsonUtils.fromJsonObject(backupVmConfigData, VirtualMachineConfig.class);

        // The indexed device lists and CPU info are extracted separately and attached to the
        // config. The loops below read them from the config object.
        List<VirtualDisk> disks = ProxmoxApiUtils.getVirtualDiskList(backupVmConfigData);
        List<VirtualNic> networks = ProxmoxApiUtils.getVirtualNicList(backupVmConfigData);
        List<CloudInitIpconfig> cloudInitIpconfigs = ProxmoxApiUtils.getCloudInitIpconfigs(backupVmConfigData);
        List<SerialPort> serialPorts = ProxmoxApiUtils.getSerialPorts(backupVmConfigData);
        List<USBDevice> usbDevices = ProxmoxApiUtils.getUSBDevices(backupVmConfigData);
        List<HostPCI> hostPCIs = ProxmoxApiUtils.getHostPCI(backupVmConfigData);
        VmCpuInfo vmCpuInfo = ProxmoxApiUtils.getVmCpuInfo(backupVmConfigData);

        virtualMachineConfigBackup.setDisks(disks);
        virtualMachineConfigBackup.setNetworks(networks);
        virtualMachineConfigBackup.setCloudInitIpconfigs(cloudInitIpconfigs);
        virtualMachineConfigBackup.setSerialPorts(serialPorts);
        virtualMachineConfigBackup.setUsbDevices(usbDevices);
        virtualMachineConfigBackup.setHostPCIs(hostPCIs);
        virtualMachineConfigBackup.setVmCpuInfo(vmCpuInfo);

        JsonObject restoreVmJsonConfig = new JsonObject();
        restoreVmJsonConfig.addProperty("node", ticket.getNodeId());

        String nextId = null;

        try {
            nextId = service.getNextId();
            if (StringUtils.isEmpty(nextId)) {
                // An empty id counts as a failure. It is thrown inside the try, so the catch below
                // releases the lock and rewraps it.
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED, "Cannot get next VM ID");
            }
        } catch (Throwable ex) {
            transporter.getLock().unlock();
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED, ex);
        }
        restoreVmJsonConfig.addProperty("vmid", nextId);
        // A backup without cores (0) is restored with 1 core.
        restoreVmJsonConfig.addProperty("cores", virtualMachineConfigBackup.getCores() == 0 ? 1 : virtualMachineConfigBackup.getCores());
        restoreVmJsonConfig.addProperty("memory", virtualMachineConfigBackup.getMemory());

        if (ticket.getName().contains(" ")) {
            PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX, "Vm name: {0} contains blank space, it will be replaced with dash on Proxmox", ticket.getName());
        }

        // Only spaces are replaced, so "web server 01" becomes "web-server-01". Other characters
        // pass through unchanged.
        restoreVmJsonConfig.addProperty("name", ticket.getName().replace(" ", "-"));

        // When bootdisk is set, boot is not sent. boot is used only when bootdisk is empty.
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getBootdisk())) {
            restoreVmJsonConfig.addProperty("bootdisk", virtualMachineConfigBackup.getBootdisk());
        } else {
            restoreVmJsonConfig.addProperty("boot", virtualMachineConfigBackup.getBoot());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getOsType())) {
            restoreVmJsonConfig.addProperty("ostype", virtualMachineConfigBackup.getOsType());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getScsihw())) {
            restoreVmJsonConfig.addProperty("scsihw", virtualMachineConfigBackup.getScsihw());
        }

        // The pool is only assigned if getPool succeeds. Any failure is logged and the VM is
        // created outside a pool.
        if (!StringUtils.isEmpty(ticket.getPoolId())) {
            try {
                service.getPool(new GetPoolRequest(ticket.getPoolId()));
                restoreVmJsonConfig.addProperty("pool", ticket.getPoolId());
            } catch (Throwable e) {
                PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX, "Pool: {0} does not exist, exception: {1}", ticket.getPoolId(), e.getMessage());
            }
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getAgent())) {
            restoreVmJsonConfig.addProperty("agent", virtualMachineConfigBackup.getAgent());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getBios())) {
            restoreVmJsonConfig.addProperty("bios", virtualMachineConfigBackup.getBios());
        }

        // A non-empty cpu value only gates the option. The value sent is rebuilt from VmCpuInfo
        // and the API version.
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getCpu())) {
            String cpu = buildVmCpuInfo(virtualMachineConfigBackup.getVmCpuInfo(), ticket.getApiVersion());
            restoreVmJsonConfig.addProperty("cpu", cpu);
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getVga())) {
            restoreVmJsonConfig.addProperty("vga", virtualMachineConfigBackup.getVga());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getCpulimit())) {
            restoreVmJsonConfig.addProperty("cpulimit", virtualMachineConfigBackup.getCpulimit());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getAffinity())) {
            restoreVmJsonConfig.addProperty("affinity", virtualMachineConfigBackup.getAffinity());
        }

        // The machine type is resolved against the target node. A null result omits the option.
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getMachine())) {
            String recoverMachineType = getRecoverMachineType(service, ticket.getNodeId(), virtualMachineConfigBackup);

            if (recoverMachineType != null) {
                restoreVmJsonConfig.addProperty("machine", recoverMachineType);
            }
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getSpiceEnhancements())) {
            restoreVmJsonConfig.addProperty("spice_enhancements", virtualMachineConfigBackup.getSpiceEnhancements());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getVmstatestorage())) {
            restoreVmJsonConfig.addProperty("vmstatestorage", virtualMachineConfigBackup.getVmstatestorage());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getRng0())) {
            restoreVmJsonConfig.addProperty("rng0", virtualMachineConfigBackup.getRng0());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getAudio0())) {
            restoreVmJsonConfig.addProperty("audio0", virtualMachineConfigBackup.getAudio0());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getHotplug())) {
            restoreVmJsonConfig.addProperty("hotplug", virtualMachineConfigBackup.getHotplug());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getTags())) {
            restoreVmJsonConfig.addProperty("tags", virtualMachineConfigBackup.getTags());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getCiuser())) {
            restoreVmJsonConfig.addProperty("ciuser", virtualMachineConfigBackup.getCiuser());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getCipassword())) {
            restoreVmJsonConfig.addProperty("cipassword", virtualMachineConfigBackup.getCipassword());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getSearchdomain())) {
            restoreVmJsonConfig.addProperty("searchdomain", virtualMachineConfigBackup.getSearchdomain());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getNameserver())) {
            restoreVmJsonConfig.addProperty("nameserver", virtualMachineConfigBackup.getNameserver());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getSshkeys())) {
            restoreVmJsonConfig.addProperty("sshkeys", virtualMachineConfigBackup.getSshkeys());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getCiupgrade())) {
            restoreVmJsonConfig.addProperty("ciupgrade", virtualMachineConfigBackup.getCiupgrade());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getStartup())) {
            restoreVmJsonConfig.addProperty("startup", virtualMachineConfigBackup.getStartup());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getStartdate())) {
            restoreVmJsonConfig.addProperty("startdate", virtualMachineConfigBackup.getStartdate());
        }

        // The uuid sub-attribute is dropped and a fresh random one appended, so the restored VM
        // never reuses the source SMBIOS uuid. For example, "uuid=X,manufacturer=Y" becomes
        // "manufacturer=Y,uuid=<random>". Any part merely containing "uuid" is also dropped. If
        // nothing else remains, smbios1 is not sent at all.
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getSmbios1())) {
            List<String> smbUuid1SubAttributes = Arrays.asList(virtualMachineConfigBackup.getSmbios1().split(","))
                    .stream()
                    .filter(sub -> !sub.contains("uuid"))
                    .collect(Collectors.toList());

            if (smbUuid1SubAttributes != null && smbUuid1SubAttributes.size() > 0) {
                smbUuid1SubAttributes.add("uuid=" + UUID.randomUUID());
                String recoveredSmbUuid1 = String.join(",", smbUuid1SubAttributes);

                restoreVmJsonConfig.addProperty("smbios1", recoveredSmbUuid1);
            }
        }

        // The integer flags go through Integer.parseInt. A non-numeric value throws here, releases
        // the lock and fails creation with VM_CREATION_FAILED.
        try {
            if (virtualMachineConfigBackup.getSockets() > 0) {
                restoreVmJsonConfig.addProperty("sockets", virtualMachineConfigBackup.getSockets());
            }

            if (virtualMachineConfigBackup.getVcpus() > 0) {
                restoreVmJsonConfig.addProperty("vcpus", virtualMachineConfigBackup.getVcpus());
            }

            if (virtualMachineConfigBackup.getCpuunits() > 0) {
                restoreVmJsonConfig.addProperty("cpuunits", virtualMachineConfigBackup.getCpuunits());
            }

            // Balloon 0 is still sent. Only null or negative values are left out, unlike sockets,
            // vcpus and cpuunits, which need to be above 0.
            if (virtualMachineConfigBackup.getBalloon() != null && virtualMachineConfigBackup.getBalloon() > -1) {
                restoreVmJsonConfig.addProperty("balloon", virtualMachineConfigBackup.getBalloon());
            }

            if (virtualMachineConfigBackup.getShares() != null && virtualMachineConfigBackup.getShares() > 0) {
                restoreVmJsonConfig.addProperty("shares", virtualMachineConfigBackup.getShares());
            }

            if (!StringUtils.isEmpty(virtualMachineConfigBackup.getFreeze())) {
                restoreVmJsonConfig.addProperty("freeze", Integer.parseInt(virtualMachineConfigBackup.getFreeze()));
            }

            if (!StringUtils.isEmpty(virtualMachineConfigBackup.getOnboot())) {
                restoreVmJsonConfig.addProperty("onboot", Integer.parseInt(virtualMachineConfigBackup.getOnboot()));
            }

            if (!StringUtils.isEmpty(virtualMachineConfigBackup.getTablet())) {
                restoreVmJsonConfig.addProperty("tablet", Integer.parseInt(virtualMachineConfigBackup.getTablet()));
            }

            if (!StringUtils.isEmpty(virtualMachineConfigBackup.getAcpi())) {
                restoreVmJsonConfig.addProperty("acpi", Integer.parseInt(virtualMachineConfigBackup.getAcpi()));
            }

            if (!StringUtils.isEmpty(virtualMachineConfigBackup.getKvm())) {
                restoreVmJsonConfig.addProperty("kvm", Integer.parseInt(virtualMachineConfigBackup.getKvm()));
            }

            if (!StringUtils.isEmpty(virtualMachineConfigBackup.getLocaltime())) {
                restoreVmJsonConfig.addProperty("localtime", Integer.parseInt(virtualMachineConfigBackup.getLocaltime()));
            }

            if (!StringUtils.isEmpty(virtualMachineConfigBackup.getNuma())) {
                restoreVmJsonConfig.addProperty("numa", Integer.parseInt(virtualMachineConfigBackup.getNuma()));
            }

            // intel-tdx and amd-sev are only sent when the release recorded on the ticket passes
            // the 9.1 check.
            if (VersionComparator.isAboveOrEqual91(ticket.getApiVersion())) {
                if (!StringUtils.isEmpty(virtualMachineConfigBackup.getIntelTdx())) {
                    restoreVmJsonConfig.addProperty("intel-tdx", virtualMachineConfigBackup.getIntelTdx());
                }

                if (!StringUtils.isEmpty(virtualMachineConfigBackup.getAmdSev())) {
                    restoreVmJsonConfig.addProperty("amd-sev", virtualMachineConfigBackup.getAmdSev());
                }
            }
        } catch (Exception ex) {
            transporter.getLock().unlock();
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED, ex);
        }

        // NICs are only recreated when the backup MAC has an entry in nicsMap, and nicIndex
        // advances only for kept NICs, so netN keys are renumbered without gaps. For example, if
        // source net0, net1 and net2 have net1 unmapped, the target gets net0 and net1.
        int nicIndex = 0;
        for (VirtualNic virtualNic : virtualMachineConfigBackup.getNetworks()) {
            String restoreNicUuid = ticket.getNicsMap().get(virtualNic.getMac());
            if (!StringUtils.isEmpty(restoreNicUuid)) {
                // With MAC generation on, only the model is written, which leaves MAC assignment
                // to Proxmox. Otherwise the NIC's stored uuid value is used as the leading token.
                String restoreNicConfig = ticket.shouldGenerateMac() ?
                        virtualNic.getModel() :
                        virtualNic.getUuid();

                if (!StringUtils.isEmpty(restoreNicUuid)) {
                    restoreNicConfig += ",bridge=" + restoreNicUuid;
                }
                if (!StringUtils.isEmpty(virtualNic.getFirewall())) {
                    restoreNicConfig += ",firewall=" + virtualNic.getFirewall();
                }
                if (!StringUtils.isEmpty(virtualNic.getRate())) {
                    restoreNicConfig += ",rate=" + virtualNic.getRate();
                }
                if (!StringUtils.isEmpty(virtualNic.getTag())) {
                    restoreNicConfig += ",tag=" + virtualNic.getTag();
                }
                if (!StringUtils.isEmpty(virtualNic.getMtu())) {
                    restoreNicConfig += ",mtu=" + virtualNic.getMtu();
                }
                if (!StringUtils.isEmpty(virtualNic.getQueues())) {
                    restoreNicConfig += ",queues=" + virtualNic.getQueues();
                }
                if (!StringUtils.isEmpty(virtualNic.getLinkDown())) {
                    restoreNicConfig += ",link_down=" + virtualNic.getLinkDown();
                }

                restoreVmJsonConfig.addProperty("net" + nicIndex, restoreNicConfig);
                nicIndex++;
            }
        }

        // Counts only disks that reach the disk-ticket branches. CD-ROMs and disks without a
        // DiskTicket are skipped before the increment. waitForDisksCreationComplete waits for this
        // count.
        int sumDisksToRecover = 0;

        for (VirtualDisk virtualDisk : virtualMachineConfigBackup.getDisks()) {

            String cdromConfig = "";

            // CD-ROM drives are always recreated without their image. The exception is a
            // cloud-init drive outside flash boot, which is placed on the storage of the first
            // entry of disksMap, so disksMap must then hold at least one entry.
            if (!StringUtils.isEmpty(virtualDisk.getMedia()) && virtualDisk.getMedia().equals("cdrom")) {
                if (virtualDisk.getUuid().toLowerCase().contains("cloudinit") && !ticket.isFlashBoot()) {
                    cdromConfig = ticket.getDisksMap().entrySet().iterator().next().getValue() + ":cloudinit,media=cdrom";
                } else {
                    cdromConfig = "none,media=cdrom";
                }

                restoreVmJsonConfig.addProperty(virtualDisk.getName(), cdromConfig);
                continue;
            }

            // Disks with no DiskTicket are not restored and not counted.
            DiskTicket diskTicket = ticket.getDisksTickets().get(virtualDisk.getName());

            if (diskTicket == null) {
                continue;
            }

            // In flash boot no new volume is allocated. The disk points at the first volume
            // already listed on the ticket's storage, and its size is taken from that volume.
            if (ticket.isFlashBoot()) {
                try {
                    List<StorageContent> storageContents = service.getStorageContents(ticket.getNodeId(), diskTicket.getStorage());

                    if (storageContents != null && !storageContents.isEmpty()) {
                        String diskConfig = storageContents.get(0).getVolid();

                        // In flash boot, scsi and virtio disks always get iothread=1, regardless
                        // of the source setting.
                        if (diskTicket.getLabel().startsWith("scsi") || diskTicket.getLabel().startsWith("virtio")) {
                            diskConfig += ",iothread=1";
                        }

                        if (virtualDisk.getName().equals("efidisk0")) {
                            if (!StringUtils.isEmpty(virtualDisk.getEfiType())) {
                                diskConfig += ",efitype=" + virtualDisk.getEfiType();
                            }

                            if (!StringUtils.isEmpty(virtualDisk.getPreEnrolledKeys())) {
                                diskConfig += ",pre-enrolled-keys=" + virtualDisk.getPreEnrolledKeys();
                            }
                        }

                        // tpmstate0 always gets a fixed 4M size plus the version option, never the
                        // volume size.
                        if (virtualDisk.getName().equals("tpmstate0")) {
                            diskConfig += ",size=4M" + buildTpmStateVersionOption(virtualDisk.getVersion());
                        } else {
                            // Two divisions by 1024, so a size of 10485760 gives 10.0 before
                            // formatting.
                            double diskSizeInG = (storageContents.get(0).getSize() / 1024.0 / 1024.0);
                            diskConfig += ",size=" + sizeInGbToString(diskSizeInG);
                        }

                        restoreVmJsonConfig.addProperty(diskTicket.getLabel(), diskConfig);
                    }

                } catch (Throwable ex) {
                    transporter.getLock().unlock();
                    throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC, ex);
                }
            } else {
                //Create any disks except for that marked as cdrom, if recovery mode is not flashboot
                String targetStorageName = ticket.getDisksMap().get(virtualDisk.getName());
                String restoreDiskConfig = "";

                try {
                    // Uses the disk ticket's storage when set, else the disksMap target. A null
                    // result aborts the restore.
                    Storage targetStorage = service.getStorageConfig(diskTicket.getStorage() != null ? diskTicket.getStorage() : targetStorageName);

                    if (targetStorage == null) {
                        throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC, "Empty target storage info");
                    }

                    if (virtualDisk.getName().equals("efidisk0")) {
                        // The EFI disk is allocated with size 0 here. The created disk may
                        // therefore be smaller than the source, which is why it is grown after
                        // creation.
                        restoreDiskConfig = targetStorageName + ":0";

                        // The format option is only added for storages that report a path. For
                        // regular disks it is also left out on btrfs storage.
                        if (!StringUtils.isEmpty(targetStorage.getPath())) {
                            String format = "";
                            if (!isInvalidDiskFormat(virtualDisk.getFormat())) {
                                format = ",format=" + virtualDisk.getFormat();
                            }
                            restoreDiskConfig += format;
                        }

                        if (!StringUtils.isEmpty(virtualDisk.getEfiType())) {
                            restoreDiskConfig += ",efitype=" + virtualDisk.getEfiType();
                        }

                        if (!StringUtils.isEmpty(virtualDisk.getPreEnrolledKeys())) {
                            restoreDiskConfig += ",pre-enrolled-keys=" + virtualDisk.getPreEnrolledKeys();
                        }
                    } else if (virtualDisk.getName().equals("tpmstate0")) {
                        // The TPM state volume is allocated with size 1 plus the version option.
                        // The source size is not used.
                        restoreDiskConfig = targetStorageName + ":1";
                        restoreDiskConfig += buildTpmStateVersionOption(virtualDisk.getVersion());
                    } else {
                        // The source size is first aligned to what the target storage accepts,
                        // then written as "<storage>:<GB>" so Proxmox allocates a new volume of
                        // that size.
                        long sizeKb = alignSizeKbForStorage(virtualDisk.getSize(), targetStorage);
                        restoreDiskConfig = targetStorageName + ":" + formatDiskAllocSizeGb(sizeKb, targetStorage);

                        if (!StringUtils.isEmpty(targetStorage.getPath())) {
                            String format = "";
                            if (!isInvalidDiskFormat(virtualDisk.getFormat()) && !Objects.equals(targetStorage.getType(), "btrfs")) {
                                format = ",format=" + virtualDisk.getFormat();
                            }
                            restoreDiskConfig += format;
                        }

                        if (!StringUtils.isEmpty(virtualDisk.getCache())) {
                            restoreDiskConfig += ",cache=" + virtualDisk.getCache();
                        }
                        if (!StringUtils.isEmpty(virtualDisk.getAio())) {
                            restoreDiskConfig += ",aio=" + virtualDisk.getAio();
                        }
                        if (!StringUtils.isEmpty(virtualDisk.getDiscard())) {
                            restoreDiskConfig += ",discard=" + virtualDisk.getDiscard();
                        }
                        if (!StringUtils.isEmpty(virtualDisk.getIopsRd())) {
                            restoreDiskConfig += ",iops_rd=" + virtualDisk.getIopsRd();
                        }
                        if (!StringUtils.isEmpty(virtualDisk.getIopsRdMax())) {
                            restoreDiskConfig += ",iops_rd_max=" + virtualDisk.getIopsRdMax();
                        }
                        if (!StringUtils.isEmpty(virtualDisk.getIopsWr())) {
                            restoreDiskConfig += ",iops_wr=" + virtualDisk.getIopsWr();
                        }
                        if (!StringUtils.isEmpty(virtualDisk.getIopsWrMax())) {
                            restoreDiskConfig += ",iops_wr_max=" + virtualDisk.getIopsWrMax();
                        }
                        if (!StringUtils.isEmpty(virtualDisk.getIoThread())) {
                            restoreDiskConfig += ",iothread=" + virtualDisk.getIoThread();
                        }
                        if (!StringUtils.isEmpty(virtualDisk.getMbpsRd())) {
                            restoreDiskConfig += ",mbps_rd=" + virtualDisk.getMbpsRd();
                        }
                        if (!StringUtils.isEmpty(virtualDisk.getMbpsRdMax())) {
                            restoreDiskConfig += ",mbps_rd_max=" + virtualDisk.getMbpsRdMax();
                        }
                        if (!StringUtils.isEmpty(virtualDisk.getMbpsWr())) {
                            restoreDiskConfig += ",mbps_wr=" + virtualDisk.getMbpsWr();
                        }
                        if (!StringUtils.isEmpty(virtualDisk.getMbpsWrMax())) {
                            restoreDiskConfig += ",mbps_wr_max=" + virtualDisk.getMbpsWrMax();
                        }
                        if (!StringUtils.isEmpty(virtualDisk.getReplicate())) {
                            restoreDiskConfig += ",replicate=" + virtualDisk.getReplicate();
                        }
                        if (!StringUtils.isEmpty(virtualDisk.getRo())) {
                            restoreDiskConfig += ",ro=" + virtualDisk.getRo();
                        }
                        if (!StringUtils.isEmpty(virtualDisk.getSsd())) {
                            restoreDiskConfig += ",ssd=" + virtualDisk.getSsd();
                        }
                    }

                } catch (Throwable ex) {
                    transporter.getLock().unlock();
                    throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC, ex);
                }

                restoreVmJsonConfig.addProperty(diskTicket.getLabel(), restoreDiskConfig);
            }

            sumDisksToRecover++;
        }

        // Each ipconfigN keeps its source index. If ip, gw, ip6 and gw6 are all empty, the
        // property is sent as an empty string.
        for (CloudInitIpconfig cloudInitIpconfig : virtualMachineConfigBackup.getCloudInitIpconfigs()) {

            List<String> restoreCloudInitIpconfigAttributes = new ArrayList<>();

            if (!StringUtils.isEmpty(cloudInitIpconfig.getIp())) {
                restoreCloudInitIpconfigAttributes.add("ip=" + cloudInitIpconfig.getIp());
            }
            if (!StringUtils.isEmpty(cloudInitIpconfig.getGw())) {
                restoreCloudInitIpconfigAttributes.add("gw=" + cloudInitIpconfig.getGw());
            }
            if (!StringUtils.isEmpty(cloudInitIpconfig.getIp6())) {
                restoreCloudInitIpconfigAttributes.add("ip6=" + cloudInitIpconfig.getIp6());
            }
            if (!StringUtils.isEmpty(cloudInitIpconfig.getGw6())) {
                restoreCloudInitIpconfigAttributes.add("gw6=" + cloudInitIpconfig.getGw6());
            }

            String restoreCloudInitIpconfig = String.join(",", restoreCloudInitIpconfigAttributes);
            restoreVmJsonConfig.addProperty("ipconfig" + cloudInitIpconfig.getNum(), restoreCloudInitIpconfig);
        }

        // Serial ports, USB devices and PCI passthrough entries are copied verbatim under their
        // source index.
        for (SerialPort serialPort : virtualMachineConfigBackup.getSerialPorts()) {
            restoreVmJsonConfig.addProperty("serial" + serialPort.getNum(), serialPort.getValue());
        }

        for (USBDevice usbDevice : virtualMachineConfigBackup.getUsbDevices()) {
            restoreVmJsonConfig.addProperty("usb" + usbDevice.getNum(), usbDevice.getValue());
        }

        for (HostPCI hostPCI : virtualMachineConfigBackup.getHostPCIs()) {
            restoreVmJsonConfig.addProperty("hostpci" + hostPCI.getNum(), hostPCI.getValue());
        }

        //The VM is created without protection; the original mode is set afterwards
        restoreVmJsonConfig.addProperty("protection", 0);

        try {
            ProxmoxHttpResponse createVmResponse = service.createVirtualMachine(ticket.getNodeId(), restoreVmJsonConfig.toString());

            // An error status is thrown inside the try, so the final catch releases the lock and
            // wraps it again as VM_CREATION_FAILED.
            if (service.isErrorCode(createVmResponse.getStatusCode())) {
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED, createVmResponse.getReason());
            }

            // sumDisksToRecover tells the wait how many disks must exist. A null result means the
            // target config could not be obtained.
            GetVirtualMachineConfigResponse targetVm = waitForDisksCreationComplete(sumDisksToRecover, service, ticket.getNodeId(), nextId);
            if (targetVm == null) {
                transporter.getLock().unlock();
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED, "Target VM config is empty");
            }

            //Grow the created UEFI disk to the source size if it is smaller
            VirtualDisk efiTargetDisk = targetVm.getVmConfig().getDisks().stream().filter(disk -> disk.getName().equals("efidisk0")).findFirst().orElse(null);
            if (null != efiTargetDisk) {
                VirtualDisk efiSourceDisk = virtualMachineConfigBackup.getDisks().stream().filter(disk -> disk.getName().equals("efidisk0")).findFirst().get();
                // The resize uses the source's original size string. The in-memory target disk is
                // updated too, so the returned config shows the grown size.
                if (efiTargetDisk.getSize() < efiSourceDisk.getSize()) {
                    VirtualDiskRequest resizeEfiDiskRequest = new VirtualDiskRequest();
                    resizeEfiDiskRequest.setNode(ticket.getNodeId());
                    resizeEfiDiskRequest.setVmId(targetVm.getVmConfig().getVmId().toString());
                    resizeEfiDiskRequest.setDiskProtocol("efidisk0");
                    resizeEfiDiskRequest.setSize(efiSourceDisk.getOriginalSizeStr());

                    ProxmoxHttpResponse resizeVmDiskResponse = service.resizeVmDisk(resizeEfiDiskRequest);
                    if (service.isErrorCode(resizeVmDiskResponse.getStatusCode())) {
                        PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, "Can not resize efidisk0: {0} for Vm: {1}, node: {2}",
                                resizeEfiDiskRequest.getDiskProtocol(), resizeEfiDiskRequest.getVmId(), resizeEfiDiskRequest.getNode());
                        throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED, createVmResponse.getReason());
                    }

                    efiTargetDisk.setOriginalSizeStr(efiSourceDisk.getOriginalSizeStr());
                    efiTargetDisk.setSize(efiSourceDisk.getSize());
                }
            }

            // In flash boot, the VM keeps protection 0. Otherwise a protection value above 0 from
            // the backup is applied. An empty value counts as 0, and a non-numeric value fails
            // creation.
            if (!ticket.isFlashBoot()) {
                //Recover original protection mode if the boot strategy is not flashboot
                int vmProtectionMode = StringUtils.isEmpty(virtualMachineConfigBackup.getProtection()) ?
                        0 :
                        Integer.parseInt(virtualMachineConfigBackup.getProtection());
                if (vmProtectionMode > 0) {
                    ProxmoxHttpResponse setVmProtectionModeResponse = service.setVmProtectionMode(new VirtualMachineRequest(ticket.getNodeId(), targetVm.getVmConfig().getVmId().toString()), vmProtectionMode);
                    if (service.isErrorCode(setVmProtectionModeResponse.getStatusCode())) {
                        PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, "Can not set protection mode: {0} to Vm: {1}, node: {2}",
                                vmProtectionMode, targetVm.getVmConfig().getVmId().toString(), targetVm.getVmConfig().getNode());
                        throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED, createVmResponse.getReason());
                    }
                }
            }

            boolean stopRecoverFirewall = false;

            // If either aliases or ipsets are empty, aliases, ipsets and rules are all skipped.
            // Firewall options are still applied further down.
            if (StringUtils.isEmpty(vmConfig.getFirewallAliases()) || StringUtils.isEmpty(vmConfig.getFirewallIpset())) {
                PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX, "Firewall aliases/ipset of Vm because are empty: {0}", targetVm.getVmConfig().getVmId().toString());
                stopRecoverFirewall = true;
            }

            //Recover firewall aliases of the target VM
            if (!stopRecoverFirewall) {
                List<FirewallAlias> aliasesList = JsonUtils.fromJsonArray(vmConfig.getFirewallAliases(), FirewallAlias.class);

                aliasFor:
                for (FirewallAlias firewallAlias : aliasesList) {
                    ProxmoxHttpResponse createFirewallAliasResponse = service.createFirewallAliases(firewallAlias, new VirtualMachineRequest(ticket.getNodeId(), targetVm.getVmConfig().getVmId().toString()));

                    if (service.isErrorCode(createFirewallAliasResponse.getStatusCode())) {
                        PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX, "Can not create firewall alias for Vm: {0}, alias name: {1}, cdr: {2}",
                                targetVm.getVmConfig().getVmId().toString(), firewallAlias.getName(), firewallAlias.getCidr());
                        stopRecoverFirewall = true;
                        // The labelled break leaves only the alias loop. The stop flag then skips
                        // the ipset and rule stages.
                        break aliasFor;
                    }
                }
            }

            if (!stopRecoverFirewall) {
                List<FirewallIpSet> firewallIpSetList = JsonUtils.fromJsonArray(vmConfig.getFirewallIpset(), FirewallIpSet.class);

                for (FirewallIpSet firewallIpSet : firewallIpSetList) {
                    ProxmoxHttpResponse createFirewallIpSetResponse = service.createFirewallIpSet(firewallIpSet, new VirtualMachineRequest(ticket.getNodeId(), targetVm.getVmConfig().getVmId().toString()));
                    if (service.isErrorCode(createFirewallIpSetResponse.getStatusCode())) {
                        stopRecoverFirewall = true;
                        PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX, "Can not create firewall ipset for Vm: {0}, Ipset name: {1}",
                                targetVm.getVmConfig().getVmId().toString(), firewallIpSet.getName());
                        break;
                    }

                    List<FirewallIpSetDetail> firewallIpSetDetailList = JsonUtils.fromJsonArray(firewallIpSet.getDetail(), FirewallIpSetDetail.class);

                    // A failed ipset detail marks the firewall as stopped but does not break.
                    // Remaining details and ipsets are still attempted, and only the rules stage
                    // is skipped.
                    for (FirewallIpSetDetail firewallIpSetDetail : firewallIpSetDetailList) {
                        ProxmoxHttpResponse createFirewallIpSetDetailResponse = service.createFirewallIpSetDetail(firewallIpSetDetail, new VirtualMachineRequest(ticket.getNodeId(), targetVm.getVmConfig().getVmId().toString()), firewallIpSet.getName());
                        if (service.isErrorCode(createFirewallIpSetDetailResponse.getStatusCode())) {
                            stopRecoverFirewall = true;
                            PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX, "Can not create firewall ipset detail for Vm: {0}, Ipset name: {1}",
                                    targetVm.getVmConfig().getVmId().toString(), firewallIpSetDetail.getCidr());
                        }
                    }
                }
            }

            if (!stopRecoverFirewall) {
                List<FirewallRule> firewallRuleList = JsonUtils.fromJsonArray(vmConfig.getFirewallRules(), FirewallRule.class);

                // The first failed rule ends rule creation. Like the other firewall steps, it is
                // only logged and never fails the restore.
                for (FirewallRule firewallRule : firewallRuleList) {
                    ProxmoxHttpResponse createFirewallRuleResponse = service.createFirewallRule(firewallRule, new VirtualMachineRequest(ticket.getNodeId(), targetVm.getVmConfig().getVmId().toString()));
                    if (service.isErrorCode(createFirewallRuleResponse.getStatusCode())) {
                        PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX, "Can not create firewall rule for Vm: {0}, Ipset name: {1}",
                                targetVm.getVmConfig().getVmId().toString(), firewallRule.getPos());
                        break;
                    }
                }
            }

            if (!StringUtils.isEmpty(vmConfig.getFirewallOptions())) {
                FirewallOption firewallOption = (FirewallOption) JsonUtils.fromJsonObject(vmConfig.getFirewallOptions(), FirewallOption.class);

                ProxmoxHttpResponse createFirewallOptionResponse = service.createFirewallOption(firewallOption, new VirtualMachineRequest(ticket.getNodeId(),
                        targetVm.getVmConfig().getVmId().toString()));
                // A failed option update is logged only; the VM is still returned.
                if (service.isErrorCode(createFirewallOptionResponse.getStatusCode())) {
                    PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX, "Can not create firewall option for Vm: {0}",
                            targetVm.getVmConfig().getVmId().toString());
                }
            } else {
                PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX, "Firewall option of Vm is empty: {0}", targetVm.getVmConfig().getVmId().toString());
            }

            // On success the lock is released here, just before the VM config is returned.
            transporter.getLock().unlock();

            return targetVm;

        } catch (Throwable ex) {
            // Any failure after the request is built ends here. The lock is released, and even
            // ProxmoxActionExceptions with other reasons are rewrapped as VM_CREATION_FAILED.
            transporter.getLock().unlock();
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED, ex);
        }
    }

}
