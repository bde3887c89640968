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
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException.ProxmoxFailureReason;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Vm {

    /**
     * Builds a Proxmox create request from the backed-up VM config and creates the VM on the
     * ticket's node. It then waits for the disks, grows efidisk0 if needed, applies protection and
     * restores the firewall. The transporter lock is taken before the request is built and
     * released on each failure path and before the normal return. Every failure surfaces as
     * ProxmoxActionException.
     */
    public static GetVirtualMachineConfigResponse createVm(OperationTicket ticket, ProxmoxBackup.Vm.Config vmConfig,
            ProxmoxService service,
            ProxmoxTransporterHostInfo transporter, boolean isMigratedFromVmware)
            throws ProxmoxActionException {
        try {
            // The API version is stored on the ticket because the CPU option and the 9.1 check
            // below read it from there.
            ticket.setApiVersion(service.getVersion().getRelease());
        } catch (Exception ex) {
            throw new ProxmoxActionException(ProxmoxFailureReason.GENERIC, ex);
        }
        String backupJsonData = vmConfig.getJsonData();
        try {
            // Taken before parsing so that one transporter builds one VM at a time.
            transporter.getLock().lock();
        } catch (LockException ex) {
            throw new ProxmoxActionException(ProxmoxFailureReason.TRANSPORTER_LOCK, ex);
        }
        JsonObject backupVmConfigData = JsonUtils.fromJson(backupJsonData, JsonObject.class);
        VirtualMachineConfig virtualMachineConfigBackup = JsonUtils.fromJsonObject(backupVmConfigData,
                VirtualMachineConfig.class);
        
        // List-valued and CPU settings are read from the raw JSON object, not from the typed
        // mapping, and then set on the typed config.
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
            // This throw is caught just below, which releases the lock and rewraps it as the cause
            // of a new VM_CREATION_FAILED.
            if (StringUtils.isEmpty(nextId)) {
                throw new ProxmoxActionException(ProxmoxFailureReason.VM_CREATION_FAILED, "Cannot get next VM ID");
            }
        } catch (Throwable ex) {
            transporter.getLock().unlock();
            throw new ProxmoxActionException(ProxmoxFailureReason.VM_CREATION_FAILED, ex);
        }

        restoreVmJsonConfig.addProperty("vmid", nextId);
        // A backed-up core count of 0 is sent as 1.
        restoreVmJsonConfig.addProperty("cores",
                virtualMachineConfigBackup.getCores() == 0 ? 1 : virtualMachineConfigBackup.getCores());
        restoreVmJsonConfig.addProperty("memory", virtualMachineConfigBackup.getMemory());

        if (ticket.getName().contains(" ")) {
            PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX,
                    "Vm name: {0} contains blank space, it will be replaced with dash on Proxmox",
                    ticket.getName());
        }

        // Spaces become dashes, so "web server 1" is created as "web-server-1". The warning above
        // is logged first.
        restoreVmJsonConfig.addProperty("name", ticket.getName().replace(" ", "-"));
        // bootdisk takes precedence; boot is sent only when bootdisk is empty.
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
        
        // The pool is added only if getPool succeeds. Any failure is logged at info level and the
        // VM is created outside any pool.
        if (!StringUtils.isEmpty(ticket.getPoolId())) {
            try {
                service.getPool(new GetPoolRequest(ticket.getPoolId()));
                restoreVmJsonConfig.addProperty("pool", ticket.getPoolId());
            } catch (Throwable e) {
                PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX,
                        "Pool: {0} does not exist, exception: {1}", ticket.getPoolId(), e.getMessage());
            }
        }
        
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getAgent())) {
            restoreVmJsonConfig.addProperty("agent", virtualMachineConfigBackup.getAgent());
        }
        
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getBios())) {
            restoreVmJsonConfig.addProperty("bios", virtualMachineConfigBackup.getBios());
        }
        
        // The raw cpu string only decides whether a cpu option is sent. The value itself is
        // rebuilt from the parsed CPU info and the target API version.
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getCpu())) {
            String cpu = buildVmCpuInfo(virtualMachineConfigBackup.getVmCpuInfo(),
                    ticket.getApiVersion());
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
        
        // The machine type is resolved against the target node. When the resolver returns null,
        // the option is omitted and Proxmox uses its default.
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getMachine())) {
            String recoverMachineType = getRecoverMachineType(service, ticket.getNodeId(),
                    virtualMachineConfigBackup);
            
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
        
        applyRestoreSmbios1(restoreVmJsonConfig, virtualMachineConfigBackup.getSmbios1(), true);
        
        // parseInt throws NumberFormatException on non-numeric flag values such as freeze or
        // onboot. The catch below releases the lock and fails the restore.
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
            
            // Balloon is boxed and may be null. It is sent for 0 and above, while sockets, vcpus
            // and cpuunits are sent only when strictly positive.
            if (virtualMachineConfigBackup.getBalloon() != null && virtualMachineConfigBackup.getBalloon() > -1) {
                restoreVmJsonConfig.addProperty("balloon", virtualMachineConfigBackup.getBalloon());
            }
            
            if (virtualMachineConfigBackup.getShares() != null && virtualMachineConfigBackup.getShares() > 0) {
                restoreVmJsonConfig.addProperty("shares", virtualMachineConfigBackup.getShares());
            }
            
            if (!StringUtils.isEmpty(virtualMachineConfigBackup.getFreeze())) {
                restoreVmJsonConfig.addProperty("freeze",
                        Integer.parseInt(virtualMachineConfigBackup.getFreeze()));
            }
            
            if (!StringUtils.isEmpty(virtualMachineConfigBackup.getOnboot())) {
                restoreVmJsonConfig.addProperty("onboot",
                        Integer.parseInt(virtualMachineConfigBackup.getOnboot()));
            }
            
            if (!StringUtils.isEmpty(virtualMachineConfigBackup.getTablet())) {
                restoreVmJsonConfig.addProperty("tablet",
                        Integer.parseInt(virtualMachineConfigBackup.getTablet()));
            }
            
            if (!StringUtils.isEmpty(virtualMachineConfigBackup.getAcpi())) {
                restoreVmJsonConfig.addProperty("acpi",
                        Integer.parseInt(virtualMachineConfigBackup.getAcpi()));
            }
            
            if (!StringUtils.isEmpty(virtualMachineConfigBackup.getKvm())) {
                restoreVmJsonConfig.addProperty("kvm",
                        Integer.parseInt(virtualMachineConfigBackup.getKvm()));
            }
            
            if (!StringUtils.isEmpty(virtualMachineConfigBackup.getLocaltime())) {
                restoreVmJsonConfig.addProperty("localtime",
                        Integer.parseInt(virtualMachineConfigBackup.getLocaltime()));
            }
            
            if (!StringUtils.isEmpty(virtualMachineConfigBackup.getNuma())) {
                restoreVmJsonConfig.addProperty("numa",
                        Integer.parseInt(virtualMachineConfigBackup.getNuma()));
            }
            
            // Intel TDX and AMD SEV options are sent only when the target API version passes
            // isAboveOrEqual91. Otherwise they are silently dropped.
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
            throw new ProxmoxActionException(ProxmoxFailureReason.VM_CREATION_FAILED, ex);
        }

        // NIC keys are numbered only over mapped NICs, so they stay contiguous. A backup with
        // three NICs whose second MAC is not in the NIC map yields net0 and net1. Unmapped NICs
        // are dropped.
        int nicIndex = 0;
        for (VirtualNic virtualNic : virtualMachineConfigBackup.getNetworks()) {
            // The NIC map is keyed by the backed-up MAC, and its value is used as the bridge.
            String restoreNicUuid = ticket.getNicsMap().get(virtualNic.getMac());
            if (!StringUtils.isEmpty(restoreNicUuid)) {
                // With MAC generation the option starts from the model alone, otherwise from the
                // stored uuid value. Options are then appended, e.g.
                // "virtio,bridge=vmbr1,firewall=1".
                String restoreNicConfig = ticket.shouldGenerateMac() ? virtualNic.getModel() : virtualNic.getUuid();
                if (!StringUtils.isEmpty(restoreNicUuid)) {
                    restoreNicConfig += ",bridge=" + restoreNicUuid;
                }
                if (!StringUtils.isEmpty(virtualNic.getFirewall())) {
                    restoreNicConfig += ",firewall=" + virtualNic.getFirewall();
                }

                if (!StringUtils.isEmpty(virtualNic.getRate())) {
                    restoreNicConfig += ",rate=" + virtualNic.getRate();
                }
                
                // The resolved tag is appended through buildVlanTagOption, between rate and mtu.
                String resolvedTag = resolveVlanTagOrFail(ticket, transporter, virtualNic);
                restoreNicConfig += buildVlanTagOption(resolvedTag);
                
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

        // Counts every non-cdrom disk that has a disk ticket, in both the normal and the flash
        // boot branch. waitForDisksCreationComplete waits for this many disks, so the count must
        // match the disk entries the request creates.
        int sumDisksToRecover = 0;
        for (VirtualDisk virtualDisk : virtualMachineConfigBackup.getDisks()) {
            String cdromConfig = "";
            if (!StringUtils.isEmpty(virtualDisk.getMedia())
                    && virtualDisk.getMedia().equals("cdrom")) {
                // Only a cloud-init drive is recreated, placed on the first storage the disks map
                // iterates to. Every other cdrom, and cloud-init under flash boot, is attached
                // empty as "none".
                if (virtualDisk.getUuid().toLowerCase().contains("cloudinit") && !ticket.isFlashBoot()) {
                    cdromConfig = ticket.getDisksMap().entrySet().iterator().next().getValue()
                            + ":cloudinit,media=cdrom";
                } else {
                    cdromConfig = "none,media=cdrom";
                }
                restoreVmJsonConfig.addProperty(virtualDisk.getName(), cdromConfig);
            } else {
                // A disk without a ticket is left out of the request entirely and is not counted.
                DiskTicket diskTicket = ticket.getDisksTickets().get(virtualDisk.getName());
                if (diskTicket == null) {
                    continue;
                }
                if (!ticket.isFlashBoot()) {
                    String targetStorageName = ticket.getDisksMap().get(virtualDisk.getName());
                    String restoreDiskConfig = "";
                    try {
                        // The storage config comes from the disk ticket's storage when it is set,
                        // otherwise from the disks map. A null result aborts the whole restore
                        // with GENERIC.
                        Storage targetStorage = service.getStorageConfig(diskTicket.getStorage() != null
                                ? diskTicket.getStorage() : targetStorageName);
                        if (targetStorage == null) {
                            throw new ProxmoxActionException(ProxmoxFailureReason.GENERIC, "Empty target storage info");
                        }
                        if (virtualDisk.getName().equals("efidisk0")) {
                            // The STORAGE:SIZE form asks Proxmox to allocate a new volume. For
                            // efidisk0 the size is ignored and the default EFI vars are copied in,
                            // so 0 is enough.
                            restoreDiskConfig = targetStorageName + ":0";
                            if (!StringUtils.isEmpty(targetStorage.getPath())) {
                                // The format option is sent only for path-based storages, never
                                // for btrfs, and only when the backed-up format passes
                                // isInvalidDiskFormat.
                                String format = !isInvalidDiskFormat(virtualDisk.getFormat()) && !Objects.equals(targetStorage.getType(),"btrfs") ? ",format=" + virtualDisk.getFormat() : "";
                                restoreDiskConfig = restoreDiskConfig + format;
                            }

                            if (!StringUtils.isEmpty(virtualDisk.getEfiType())) {
                                restoreDiskConfig += ",efitype=" + virtualDisk.getEfiType();
                            }
                            if (!StringUtils.isEmpty(virtualDisk.getPreEnrolledKeys())) {
                                restoreDiskConfig += ",pre-enrolled-keys=" + virtualDisk.getPreEnrolledKeys();
                            }
                        } else if (virtualDisk.getName().equals("tpmstate0")) {
                            // Same allocation form as efidisk0. Proxmox ignores the size for
                            // tpmstate0 and uses its fixed TPM state size.
                            restoreDiskConfig = targetStorageName + ":1";
                            restoreDiskConfig += buildTpmStateVersionOption(virtualDisk.getVersion());
                        } else {
                            // The size is first aligned to what the target storage accepts. VMware
                            // migrations then keep the exact aligned size, while other restores
                            // round through the storage's allocation size.
                            long sizeKb = alignSizeKbForStorage(virtualDisk.getSize(), targetStorage);

                            // VMware migrations keep the exact size, other restores use the allocation size
                            if (isMigratedFromVmware) {
                                restoreDiskConfig = targetStorageName + ":" + formatExactDiskSizeGb(sizeKb);
                            } else {
                                restoreDiskConfig = targetStorageName + ":" + formatDiskAllocSizeGb(sizeKb, targetStorage);
                            }

                            // Path-based storages get an explicit format, except btrfs
                            if (!StringUtils.isEmpty(targetStorage.getPath())) {
                                String format = !isInvalidDiskFormat(virtualDisk.getFormat()) && !Objects.equals(targetStorage.getType(),"btrfs") ? ",format=" + virtualDisk.getFormat() : "";
                                restoreDiskConfig = restoreDiskConfig + format;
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
                        // Any failure while building a disk entry releases the lock and fails with
                        // GENERIC.
                        transporter.getLock().unlock();
                        throw new ProxmoxActionException(ProxmoxFailureReason.GENERIC, ex);
                    }

                    restoreVmJsonConfig.addProperty(diskTicket.getLabel(), restoreDiskConfig);
                } else { // flash boot
                    try {
                        List<StorageContent> storageContents = service.getStorageContents(ticket.getNodeId(),
                                diskTicket.getStorage());

                        if (storageContents != null && !storageContents.isEmpty()) {
                            // Flash boot attaches the first existing volume on the ticket's
                            // storage instead of allocating a new one. If the storage lists no
                            // contents, no entry is added for this disk, but the disk is still
                            // counted below.
                            String diskConfig = storageContents.get(0).getVolid();

                            // SCSI and VirtIO disks always get iothread=1 under flash boot,
                            // whatever the backup had.
                            if (diskTicket.getLabel().startsWith("scsi") || diskTicket.getLabel().startsWith
                                    ("virtio")) {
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

                            if (virtualDisk.getName().equals("tpmstate0")) {
                                diskConfig += ",size=4M";
                                diskConfig += buildTpmStateVersionOption(virtualDisk.getVersion());
                            } else {
                                // The stored size is divided by 1024 twice before formatting. A
                                // size of 20971520 becomes 20.0.
                                double diskSizeInG = storageContents.get(0).getSize();
                                diskSizeInG /= 1024.0;
                                diskSizeInG /= 1024.0;

                                diskConfig += ",size=" + sizeInGbToString(diskSizeInG);
                            }

                            restoreVmJsonConfig.addProperty(diskTicket.getLabel(), diskConfig);
                        }
                    } catch (Throwable ex) {
                        transporter.getLock().unlock();
                        throw new ProxmoxActionException(ProxmoxFailureReason.GENERIC, ex);
                    }
                }
                ++sumDisksToRecover;
            }
        }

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
            // Unlike NICs, cloud-init, serial, USB and PCI keys keep their backed-up index, so
            // gaps are preserved.
            restoreVmJsonConfig.addProperty("ipconfig" + cloudInitIpconfig.getNum(), restoreCloudInitIpconfig);
        }

        for (SerialPort serialPort : virtualMachineConfigBackup.getSerialPorts()) {
            restoreVmJsonConfig.addProperty("serial" + serialPort.getNum(), serialPort.getValue());
        }

        for (USBDevice usbDevice : virtualMachineConfigBackup.getUsbDevices()) {
            restoreVmJsonConfig.addProperty("usb" + usbDevice.getNum(), usbDevice.getValue());
        }

        for (HostPCI hostPCI : virtualMachineConfigBackup.getHostPCIs()) {
            restoreVmJsonConfig.addProperty("hostpci" + hostPCI.getNum(), hostPCI.getValue());
        }

        // The VM is always created unprotected. The protection value from the backup is applied
        // only after creation, disk waiting and the efidisk0 resize, and only outside flash boot.
        restoreVmJsonConfig.addProperty("protection", 0);
        try {
            ProxmoxHttpResponse createVmResponse = service.createVirtualMachine(ticket.getNodeId(), restoreVmJsonConfig.
            toString());

            // An error status is thrown here and caught below, which releases the lock and wraps
            // it as VM_CREATION_FAILED.
            if (service.isErrorCode(createVmResponse.getStatusCode())) {
                throw new ProxmoxActionException(ProxmoxFailureReason.VM_CREATION_FAILED, createVmResponse.getReason());
            }

            // Returns the created VM's config once the counted disks exist. A null result is
            // treated as a failed creation.
            GetVirtualMachineConfigResponse targetVm = waitForDisksCreationComplete(sumDisksToRecover, service,
                    ticket.getNodeId(), nextId);

            if (targetVm == null) {
                transporter.getLock().unlock();
                throw new ProxmoxActionException(ProxmoxFailureReason.VM_CREATION_FAILED, "Target VM config is empty");
            }
            
            // Grow the recovered efidisk0 when it is smaller than the backed up one
            VirtualDisk efiTargetDisk = targetVm.getVmConfig().getDisks().stream().filter(disk2 -> disk2.getName().equals("efidisk0")).findFirst().orElse(null);
            if (null != efiTargetDisk) {
                // The backup is expected to have an efidisk0 whenever the created VM does. get()
                // throws otherwise, and the outer catch reports it as VM_CREATION_FAILED.
                VirtualDisk efiSourceDisk = virtualMachineConfigBackup.getDisks().stream().filter(disk2 -> disk2.getName().equals("efidisk0")).findFirst().get();
                long efiCopyBytes = resolveEfiCopyCapacityBytes(ticket, efiSourceDisk);
                long efiTargetBytes = resolveEfiTargetCapacityBytes(service, ticket.getNodeId(), efiTargetDisk);
                
                // The disk is only ever grown, never shrunk. The sizes are compared in bytes.
                if (efiTargetBytes < efiCopyBytes) {
                    String resizeToStr = formatEfiResizeSize(efiCopyBytes);
                    PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX, "Resizing recovered efidisk0 of Vm {0} from {1} to {2} bytes", targetVm.getVmConfig().getVmId().toString(), efiTargetBytes, efiCopyBytes);
                    
                    VirtualDiskRequest resizeEfiDiskRequest = new VirtualDiskRequest();
                    resizeEfiDiskRequest.setNode(ticket.getNodeId());
                    resizeEfiDiskRequest.setVmId(targetVm.getVmConfig().getVmId().toString());
                    resizeEfiDiskRequest.setDiskProtocol("efidisk0");
                    resizeEfiDiskRequest.setSize(resizeToStr);
                    ProxmoxHttpResponse resizeVmDiskResponse = service.resizeVmDisk(resizeEfiDiskRequest);
                    if (service.isErrorCode(resizeVmDiskResponse.getStatusCode())) {
                        PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, "Can not resize efidisk0: {0} for Vm: {1}, node: {2}", resizeEfiDiskRequest.getDiskProtocol(), resizeEfiDiskRequest.getVmId(), resizeEfiDiskRequest.getNode());
                        throw new ProxmoxActionException(ProxmoxFailureReason.VM_CREATION_FAILED, createVmResponse.getReason());
                    }
                    
                    // Keep the target disk data in line with the resized disk
                    efiTargetDisk.setOriginalSizeStr(resizeToStr);
                    // The stored size is in KB, truncated by integer division. 4194304 bytes
                    // become 4096.
                    efiTargetDisk.setSize(efiCopyBytes / 1024L);
                }
            }

            // Protection is applied only when it is enabled in the backup
            if (!ticket.isFlashBoot()) {
                // An empty protection value means 0. A non-numeric value makes parseInt throw,
                // which the outer catch turns into VM_CREATION_FAILED.
                int vmProtectionMode = StringUtils.isEmpty(virtualMachineConfigBackup.getProtection()) ? 0 : Integer.parseInt(virtualMachineConfigBackup.getProtection());
                if (vmProtectionMode > 0) {
                    ProxmoxHttpResponse setVmProtectionModeResponse = service.setVmProtectionMode(new VirtualMachineRequest(ticket.getNodeId(), targetVm.getVmConfig().getVmId().toString()), vmProtectionMode);
                    if (service.isErrorCode(setVmProtectionModeResponse.getStatusCode())) {
                        PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, "Can not set protection mode: {0} to Vm: {1}, node: {2}", vmProtectionMode, targetVm.getVmConfig().getVmId().toString(), targetVm.getVmConfig().getNode());
                        throw new ProxmoxActionException(ProxmoxFailureReason.VM_CREATION_FAILED, createVmResponse.getReason());
                    }
                }
            }
            
            // restore firewall
            boolean stopRecoverFirewall = false;

            // If either the aliases or the ipsets are empty, aliases, ipsets and rules are all
            // skipped. Firewall options are still handled below.
            if (StringUtils.isEmpty(vmConfig.getFirewallAliases()) || StringUtils.isEmpty(vmConfig.getFirewallIpset())) {
                PluginInfoService.getService()
                        .info(PluginInfoService.Component.PROXMOX,
                                "Firewall aliases/ipset of Vm because are empty: {0}",
                                targetVm.getVmConfig().getVmId().toString());
                stopRecoverFirewall = true;
            }

            if (!stopRecoverFirewall) {
                List<FirewallAlias> aliasesList = JsonUtils.fromJsonArray(vmConfig.getFirewallAliases(),
                        FirewallAlias.class);
                // The first alias that fails to create stops the remaining aliases and also blocks
                // the ipset and rule steps.
                for (FirewallAlias firewallAlias : aliasesList) {

                    ProxmoxHttpResponse createFirewallAliasResponse = service
                            .createFirewallAliases(firewallAlias, new VirtualMachineRequest(ticket.getNodeId(),
                                    targetVm.getVmConfig().getVmId().toString()));

                    if (service.isErrorCode(createFirewallAliasResponse.getStatusCode())) {
                        stopRecoverFirewall = true;
                        PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX,
                                "Can not create firewall alias for Vm: {0}, alias name: {1}, cdr: {2}",
                                targetVm.getVmConfig().getVmId().toString(), firewallAlias.getName(),
                                firewallAlias.getCidr());
                        break;
                    }
                }
            }

            // Ipsets are restored only after every alias succeeded.
            if (!stopRecoverFirewall) {
                List<FirewallIpSet> firewallIpSetList = JsonUtils.fromJsonArray(vmConfig.getFirewallIpset(),
                        FirewallIpSet.class);
                for (FirewallIpSet firewallIpSet : firewallIpSetList) {
                    ProxmoxHttpResponse createFirewallIpSetResponse = service.createFirewallIpSet(firewallIpSet,
                            new VirtualMachineRequest(ticket.getNodeId(),
                                    targetVm.getVmConfig().getVmId().toString()));

                    if (service.isErrorCode(createFirewallIpSetResponse.getStatusCode())) {
                        stopRecoverFirewall = true;
                        PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX,
                                "Can not create firewall ipset for Vm: {0}, Ipset name: {1}",
                                targetVm.getVmConfig().getVmId().toString(), firewallIpSet.getName());
                        break;
                    }

                    List<FirewallIpSetDetail> firewallIpSetDetailList = JsonUtils.fromJsonArray(
                            firewallIpSet.getDetail(), FirewallIpSetDetail.class);
                    for (FirewallIpSetDetail firewallIpSetDetail : firewallIpSetDetailList) {
                        ProxmoxHttpResponse createFirewallIpSetDetailResponse = service.createFirewallIpSetDetail(
                                firewallIpSetDetail, new VirtualMachineRequest(ticket.getNodeId(),
                                        targetVm.getVmConfig().getVmId().toString()),
                                firewallIpSet.getName());
                        // A failed ipset entry does not stop the remaining entries or ipsets. It
                        // still sets the flag, so no rules are restored.
                        if (service.isErrorCode(createFirewallIpSetDetailResponse.getStatusCode())) {
                            stopRecoverFirewall = true;
                            PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX,
                                    "Can not create firewall ipset detail for Vm: {0}, Ipset name: {1}",
                                    targetVm.getVmConfig().getVmId().toString(), firewallIpSetDetail.getCidr());
                        }
                    }
                }
            }

            // Rules come last because a Proxmox rule can refer to aliases and ipsets by name. The
            // first failed rule stops only the remaining rules.
            if (!stopRecoverFirewall) {
                List<FirewallRule> firewallRuleList = JsonUtils.fromJsonArray(vmConfig.getFirewallRules(),
                        FirewallRule.class);
                for (FirewallRule firewallRule : firewallRuleList) {
                    ProxmoxHttpResponse createFirewallRuleResponse = service.createFirewallRule(firewallRule,
                            new VirtualMachineRequest(ticket.getNodeId(),
                                    targetVm.getVmConfig().getVmId().toString()));

                    if (service.isErrorCode(createFirewallRuleResponse.getStatusCode())) {
                        PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX,
                                "Can not create firewall rule for Vm: {0}, Ipset name: {1}",
                                targetVm.getVmConfig().getVmId().toString(), firewallRule.getPos());
                        break;
                    }
                }
            }

            if (!StringUtils.isEmpty(vmConfig.getFirewallOptions())) {
                FirewallOption firewallOption = JsonUtils.fromJsonObject(vmConfig.getFirewallOptions(),
                        FirewallOption.class);
                ProxmoxHttpResponse createFirewallOptionResponse = service.createFirewallOption(firewallOption,
                        new VirtualMachineRequest(ticket.getNodeId(), targetVm.getVmConfig().getVmId().toString()));

                // A failure here is only logged; the restore still succeeds.
                if (service.isErrorCode(createFirewallOptionResponse.getStatusCode())) {
                    PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX,
                            "Can not create firewall option for Vm: {0}", targetVm.getVmConfig().getVmId().toString());
                }
            } else {
                PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX,
                        "Firewall option of Vm is empty: {0}", targetVm.getVmConfig().getVmId().toString());
            }

            // The lock is released before handing the created VM back.
            transporter.getLock().unlock();
            return targetVm;
        }
        catch (Throwable ex) {
            transporter.getLock().unlock();
            throw new ProxmoxActionException(ProxmoxFailureReason.VM_CREATION_FAILED, ex);
        }
    }
}
