package com.ralvidex.nbr.controller.proxmox.utils;
import com.company.product.api.plugin.misc.lock.LockException;
import com.company.product.api.plugin.plugins.proxmox.transporter.model.ProxmoxTransporterHostInfo;
import com.company.product.libs.proxmox.model.CloudInitIpconfig;
import com.company.product.libs.proxmox.model.GetPoolRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.HostPCI;
import com.company.product.libs.proxmox.model.NetworkRequest;
import com.company.product.libs.proxmox.model.SerialPort;
import com.company.product.libs.proxmox.model.Storage;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Vm {

    /**
     * Builds one config request from the backed-up VM config. When the ticket has no VM, it
     * creates a new VM. Otherwise it updates the existing replica, leaving unchanged NICs and
     * disks out of the request. Afterwards it removes NICs and disks absent from the source and
     * returns the config read once the disks exist. The transporter lock is taken before any
     * change.
     */
    public static GetVirtualMachineConfigResponse replicateFromBackup(OperationTicket ticket, ProxmoxBackup.Vm.Config vmConfig,
                                                                      ProxmoxService service, ProxmoxTransporterHostInfo transporter) throws ProxmoxActionException {
        try {
            // The API version is read first because the CPU string, intel-tdx/amd-sev and the
            // tpmstate0 format all depend on it. A failure here happens before the lock is taken,
            // so nothing needs releasing.
            ticket.setApiVersion(service.getVersion().getVersion());
        } catch (Exception ex) {
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC, ex);
        }
        try {
            // The lock is held from here on. Each catch below releases it before rethrowing, and
            // the success path releases it before returning.
            transporter.getLock().lock();
        } catch (LockException ex) {
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.TRANSPORTER_LOCK, ex);
        }

        // prepare recover VM config
        JsonObject restoreVmJsonConfig = new JsonObject();
        restoreVmJsonConfig.addProperty("node", ticket.getNodeId());

        String vmId = null;
        GetVirtualMachineConfigResponse getVirtualMachineConfigResponse = null;
        VirtualMachineConfig currentTargetVmConfig = null;

        // new VM
        if (ticket.getVm() == null) {
            // get VM Id
            try {
                vmId = service.getNextId();
                // The exception thrown here is caught by the handler below, which releases the
                // lock and rewraps it as VM_CREATION_FAILED.
                if (StringUtils.isEmpty(vmId)) {
                    throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED, "Cannot get next VM ID");
                }
            } catch (Throwable ex) {
                transporter.getLock().unlock();
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED, ex);
            }
            restoreVmJsonConfig.addProperty("vmid", vmId);
        } else {
            vmId = ticket.getVm().getVmId().toString();
            try {
                // The replica's current config lets the NIC and disk loops skip entries that have
                // not changed.
                getVirtualMachineConfigResponse = service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(ticket.getNodeId(), Long.parseLong(vmId)));
                currentTargetVmConfig = getVirtualMachineConfigResponse.getVmConfig();
                if (currentTargetVmConfig == null) {
                    throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, "Cannot get current config of replica VM");
                }
            } catch (Throwable ex) {
                transporter.getLock().unlock();
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, ex);
            }
        }

        String backupJsonData = vmConfig.getJsonData();
        // The indexed entries (disks, NICs, ipconfig, serial, usb, hostpci) and the CPU info are
        // read separately from the raw JSON. They are then set on the config object so that the
        // code below reads everything from one place.
        JsonObject backupVmConfigData = JsonUtils.fromJson(backupJsonData, JsonObject.class);
        VirtualMachineConfig virtualMachineConfigBackup = JsonUtils.fromJsonObject(backupVmConfigData, VirtualMachineConfig.class);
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

        // attributes restoration
        restoreVmJsonConfig.addProperty("cores", virtualMachineConfigBackup.getCores() == 0 ? 1 : virtualMachineConfigBackup.getCores());
        restoreVmJsonConfig.addProperty("memory", virtualMachineConfigBackup.getMemory());
        if (ticket.getName().contains(" ")) {
            PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX, "Vm name: {0} contains blank space, it will be replaced with dash on Proxmox", ticket.getName());
        }
        // Only spaces are replaced. For example, "web server 1" is sent as "web-server-1".
        restoreVmJsonConfig.addProperty("name", ticket.getName().replace(" ", "-"));
        // Only one of bootdisk and boot is ever sent. boot is used only when bootdisk is empty,
        // and it may then be empty too.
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

        // restore original pool
        if (!StringUtils.isEmpty(ticket.getPoolId()) && (ticket.getVm() == null)) {
            try {
                service.getPool(new GetPoolRequest(ticket.getPoolId()));
                restoreVmJsonConfig.addProperty("pool", ticket.getPoolId());
            } catch (Throwable e) {
                PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX, "Pool: {0} does not exist, exception: {1}", ticket.getPoolId(), e.getMessage());
            }
        }

        // restore extra attributes
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getAgent())) {
            restoreVmJsonConfig.addProperty("agent", virtualMachineConfigBackup.getAgent());
        }
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getBios())) {
            restoreVmJsonConfig.addProperty("bios", virtualMachineConfigBackup.getBios());
        }
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getCpu())) {
            // The raw cpu string only decides whether cpu is sent. The value sent is rebuilt from
            // the parsed CPU info and the API version.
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
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getMachine())) {
            // When no machine type can be chosen, the option is left out.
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

        // The last argument is true only when a new VM is being created.
        applyRestoreSmbios1(restoreVmJsonConfig, virtualMachineConfigBackup.getSmbios1(), null == ticket.getVm());

        try {
            // For these counters, 0 or less means not set and is not sent.
            if (virtualMachineConfigBackup.getSockets() > 0) {
                restoreVmJsonConfig.addProperty("sockets", virtualMachineConfigBackup.getSockets());
            }
            if (virtualMachineConfigBackup.getVcpus() > 0) {
                restoreVmJsonConfig.addProperty("vcpus", virtualMachineConfigBackup.getVcpus());
            }
            if (virtualMachineConfigBackup.getCpuunits() > 0) {
                restoreVmJsonConfig.addProperty("cpuunits", virtualMachineConfigBackup.getCpuunits());
            }
            // Balloon is sent when it is 0 or more, so an explicit 0 is kept. A null or negative
            // value is not sent.
            if (virtualMachineConfigBackup.getBalloon() != null && virtualMachineConfigBackup.getBalloon() > -1) {
                restoreVmJsonConfig.addProperty("balloon", virtualMachineConfigBackup.getBalloon());
            }
            if (virtualMachineConfigBackup.getShares() != null && virtualMachineConfigBackup.getShares() > 0) {
                restoreVmJsonConfig.addProperty("shares", virtualMachineConfigBackup.getShares());
            }
            if (!StringUtils.isEmpty(virtualMachineConfigBackup.getFreeze())) {
                // These flags must be integers. A non-numeric value makes parseInt throw, which
                // releases the lock and fails with GENERIC.
                restoreVmJsonConfig.addProperty("freeze", Integer.parseInt(virtualMachineConfigBackup.getFreeze()));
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

            // intel-tdx and amd-sev are sent only when isAboveOrEqual91 accepts the API version.
            if (VersionComparator.isAboveOrEqual91(ticket.getApiVersion())) {
                if (!StringUtils.isEmpty(virtualMachineConfigBackup.getIntelTdx())) {
                    restoreVmJsonConfig.addProperty("intel-tdx", virtualMachineConfigBackup.getIntelTdx());
                }
                if (!StringUtils.isEmpty(virtualMachineConfigBackup.getAmdSev())) {
                    restoreVmJsonConfig.addProperty("amd-sev", virtualMachineConfigBackup.getAmdSev());
                }
            }

            // disable VM autoStart
            restoreVmJsonConfig.addProperty("onboot", 0);
        } catch (Exception ex) {
            transporter.getLock().unlock();
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC, ex);
        }
        // networks
        Map<String, String> sourceNicsMap = virtualMachineConfigBackup.getNetworks().stream().collect(Collectors.toMap(e -> e.getName(), e -> e.getMac()));
        for (VirtualNic virtualNic : virtualMachineConfigBackup.getNetworks()) {
            // The NIC map is keyed by source MAC and gives the target bridge. An unmapped MAC
            // gives null, and no bridge option is then sent.
            String restoreNicUuid = ticket.getNicsMap().get(virtualNic.getMac());
            boolean isSameNic = false;
            if (currentTargetVmConfig != null && currentTargetVmConfig.getNetworks() != null) {
                for (VirtualNic currentNic : currentTargetVmConfig.getNetworks()) {
                    // A NIC counts as unchanged only when name, MAC, target bridge and resolved
                    // VLAN tag all match. An unchanged NIC is left out of the request, so the
                    // replica keeps it as it is. Because of short-circuit evaluation, the tag is
                    // resolved only once the first three match.
                    if (currentNic.getName().equals(virtualNic.getName()) &&
                        currentNic.getMac().equals(virtualNic.getMac()) &&
                        isSameBridge(currentNic.getBridge(), restoreNicUuid) &&
                        isSameTag(currentNic.getTag(), resolveVlanTagOrFail(ticket, transporter, virtualNic))) {
                        isSameNic = true;
                        break;
                    }
                }
            }
            if (isSameNic) {
                continue; // not changed - no need to recreate on replica VM
            }
            // With MAC generation, only the model is sent and Proxmox assigns a new MAC. Otherwise
            // the NIC's stored uuid value is the base. For example, model "virtio" with bridge
            // "vmbr1" and firewall "1" becomes "virtio,bridge=vmbr1,firewall=1", followed by the
            // VLAN option and any later options.
            String restoreNicConfig = ticket.shouldGenerateMac() ? virtualNic.getModel() : virtualNic.getUuid();

            if (!StringUtils.isEmpty(restoreNicUuid)) {
                restoreNicConfig += ",bridge=" + restoreNicUuid;
            }

            if (!StringUtils.isEmpty(virtualNic.getFirewall())) {
                restoreNicConfig += ",firewall=" + virtualNic.getFirewall();
            }

            String resolvedTag = resolveVlanTagOrFail(ticket, transporter, virtualNic);
            restoreNicConfig += buildVlanTagOption(resolvedTag);

            if (!StringUtils.isEmpty(virtualNic.getRate())) {
                restoreNicConfig += ",rate=" + virtualNic.getRate();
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

            // The property name is the NIC's own name, so each NIC replaces the entry in its slot.
            restoreVmJsonConfig.addProperty(virtualNic.getName(), restoreNicConfig);
        }

        // disks
        int sumDisksToRecover = 0;
        boolean hasNewEfiDisk = false;
        boolean resizeEfiDiskWithQcowFormat = false;
        HashMap<String, String> skippedReplicatedDiskMap = new HashMap<>();
        // Keyed by disk name. Duplicate names, or a null uuid, make toMap throw.
        HashMap<String, String> sourceDisksMap = (HashMap<String, String>) virtualMachineConfigBackup.getDisks().stream()
                                                                           .collect(Collectors
                                                                                            .toMap(e -> e.getName(), e -> e.getUuid()));
        for (VirtualDisk virtualDisk : virtualMachineConfigBackup.getDisks()) {
            // A disk with no storage is ignored entirely. It is not counted, not sent and not
            // added to the skipped map, so a replica disk of the same name is kept.
            if (virtualDisk.getStorage() == null || virtualDisk.getStorage().isEmpty()) {
                continue;
            }
            // skip non-media disks that are not mapped to a target storage
            if (!ticket.getDisksMap().containsKey(virtualDisk.getName()) && StringUtils.isEmpty(virtualDisk.getMedia())) {
                skippedReplicatedDiskMap.put(virtualDisk.getName(), virtualDisk.getUuid());
                continue;
            }
            String restoreDiskConfig = "";
            boolean isSameDisk = false;
            try {
                if (currentTargetVmConfig != null && currentTargetVmConfig.getDisks() != null) {
                    for (VirtualDisk currentDisk : currentTargetVmConfig.getDisks()) {
                        // A source CD-ROM counts as present when the replica has any CD-ROM,
                        // whatever its slot name.
                        if (!StringUtils.isEmpty(virtualDisk.getMedia()) && virtualDisk.getMedia().equals("cdrom")) {
                            if (!StringUtils.isEmpty(currentDisk.getMedia()) && currentDisk.getMedia().equals("cdrom")) {
                                isSameDisk = true;
                                break;
                            }
                        } else if (currentDisk.getName().equals(virtualDisk.getName()) &&
                                   ticket.getDisksMap().get(virtualDisk.getName()) != null &&
                                   currentDisk.getStorage().contains(ticket.getDisksMap().get(virtualDisk.getName()))) {
                            // For efidisk0 and tpmstate0, name and storage are enough to match.
                            // Their sizes are not compared.
                            if (currentDisk.getName().equals("efidisk0") || currentDisk.getName().equals("tpmstate0")) {
                                isSameDisk = true;
                                break;
                            }

                            // Other disks must also match in size to count as unchanged. A size
                            // change re-sends the disk.
                            if (currentDisk.getSize().equals(virtualDisk.getSize())) {
                                isSameDisk = true;
                                break;
                            }
                        }
                    }
                }
                if (isSameDisk) {
                    continue; // not changed - no need to recreate on replica VM
                }

                String cdromConfig = "";
                if (!StringUtils.isEmpty(virtualDisk.getMedia()) && virtualDisk.getMedia().equals("cdrom")) {
                    if (virtualDisk.getUuid().toLowerCase().contains("cloudinit")) {
                        // The cloud-init drive goes on the storage of whichever entry the disk map
                        // yields first. With an empty map, next() throws, which ends up as a
                        // GENERIC failure.
                        cdromConfig = ticket.getDisksMap().entrySet().iterator().next().getValue() + ":cloudinit,media=cdrom";
                    } else {
                        cdromConfig = "none,media=cdrom";
                    }
                    restoreVmJsonConfig.addProperty(virtualDisk.getName(), cdromConfig);
                    // CD-ROM entries are sent here and are not counted among the disks awaited
                    // below.
                    continue;
                } else if (ticket.getVm() != null && virtualDisk.getUuid().toLowerCase().contains("cloudinit")) {
                    // If it's a replica VM and the VM disk contains tag "cloudinit" then skip that disk
                    continue;
                }

                String targetStorageName = ticket.getDisksMap().get(virtualDisk.getName());
                Storage targetStorage = service.getStorageConfig(targetStorageName);
                // A storage with no config fails this disk. The catch below releases the lock and
                // fails with GENERIC.
                if (targetStorage == null) {
                    throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC, "Empty target storage info");
                }
                // qcow2 is used when the target storage supports it, otherwise raw.
                String diskFormat = targetStorage.isQcow2Supported() ? "qcow2" : "raw";
                if (virtualDisk.getName().equals("efidisk0")) {
                    // The EFI disk is created with size 0. It is grown after creation if it turns
                    // out smaller than the source one.
                    restoreDiskConfig = targetStorageName + ":0";
                    String format = ",format=" + diskFormat;
                    restoreDiskConfig += format;
                    if (!StringUtils.isEmpty(virtualDisk.getEfiType())) {
                        restoreDiskConfig += ",efitype=" + virtualDisk.getEfiType();
                    }
                    if (!StringUtils.isEmpty(virtualDisk.getPreEnrolledKeys())) {
                        restoreDiskConfig += ",pre-enrolled-keys=" + virtualDisk.getPreEnrolledKeys();
                    }
                    hasNewEfiDisk = true;

                    // The flag is set when a non-qcow2 source EFI disk has a size strictly between
                    // 528 and 4096 and the target format is qcow2. For example, a raw source of
                    // size 540 on a qcow2-capable storage sets it, and the disk is later resized
                    // to "4M" (4096).
                    if (!virtualDisk.getFormat().equalsIgnoreCase("qcow2") &&
                        virtualDisk.getSize() > 528 && virtualDisk.getSize() < 4096) {
                        // efidisk0 size will be fixed after disk creation
                        resizeEfiDiskWithQcowFormat = diskFormat.equalsIgnoreCase("qcow2");
                    }
                } else if (virtualDisk.getName().equals("tpmstate0")) {
                    // The TPM state disk is requested with size 1. The format option is added only
                    // when isAboveOrEqual91 accepts the API version.
                    restoreDiskConfig = targetStorageName + ":1";
                    if (VersionComparator.isAboveOrEqual91(ticket.getApiVersion())) {
                        String format = ",format=" + diskFormat;
                        restoreDiskConfig += format;
                    }
                    restoreDiskConfig += buildTpmStateVersionOption(virtualDisk.getVersion());
                } else {
                    // The size is aligned for the target storage before it is written in the
                    // "storage:size" allocation form.
                    long sizeKb = alignSizeKbForStorage(virtualDisk.getSize(), targetStorage);
                    restoreDiskConfig = targetStorageName + ":" + formatDiskAllocSizeGb(sizeKb, targetStorage);
                    String format = ",format=" + diskFormat;
                    restoreDiskConfig += format;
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
            restoreVmJsonConfig.addProperty(virtualDisk.getName(), restoreDiskConfig);
            // This counts only the disks sent for creation, EFI and TPM disks included. CD-ROMs
            // and skipped or unchanged disks are not counted. waitForDisksCreationComplete uses
            // this number.
            ++sumDisksToRecover;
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
            restoreVmJsonConfig.addProperty("ipconfig" + cloudInitIpconfig.getNum(), restoreCloudInitIpconfig);
        }

        // hardware
        for(SerialPort serialPort : virtualMachineConfigBackup.getSerialPorts()) {
            restoreVmJsonConfig.addProperty("serial" + serialPort.getNum(), serialPort.getValue());
        }
        for(USBDevice usbDevice : virtualMachineConfigBackup.getUsbDevices()) {
            restoreVmJsonConfig.addProperty("usb" + usbDevice.getNum(), usbDevice.getValue());
        }
        for(HostPCI hostPCI : virtualMachineConfigBackup.getHostPCIs()) {
            restoreVmJsonConfig.addProperty("hostpci" + hostPCI.getNum(), hostPCI.getValue());
        }

        // disable protection mode; it is restored after the VM is created
        restoreVmJsonConfig.addProperty("protection", 0);

        try {
            // create recover VM
            ProxmoxHttpResponse response = null;
            if (ticket.getVm() == null) {
                response = service.createVirtualMachine(ticket.getNodeId(), restoreVmJsonConfig.toString());
            } else {
                // Waits only while the replica carries the "rollback" lock, polling at most 60
                // times 5 s apart, so about 300 s in all. Any other lock value counts as ready. If
                // the lock is still there after the last poll, the update is never sent.
                int counter = 0;
                boolean isReady = false;
                while (!isReady && (counter < 60)) {
                    GetVirtualMachineConfigResponse getCurrentReplicaVmConfigResponse = service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(ticket.getNodeId(), Long.parseLong(vmId)));
                    // A missing config makes getLock throw. That is caught below as
                    // VM_UPDATE_FAILED.
                    VirtualMachineConfig currentReplicaVmConfig = getCurrentReplicaVmConfigResponse.getVmConfig();
                    if ((currentReplicaVmConfig.getLock() != null) && currentReplicaVmConfig.getLock().equalsIgnoreCase("rollback")) {
                        Thread.sleep(5 * 1000);
                        ++counter;
                    } else {
                        isReady = true;
                    }
                }
                if (!isReady) {
                    throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, "Replica VM is locked by snapshot rollback action");
                }
                response = service.updateVirtualMachine(ticket.getNodeId(), vmId, restoreVmJsonConfig.toString());
            }

            // An error status from create or update aborts before any waiting or cleanup.
            if (service.isErrorCode(response.getStatusCode())) {
                throw new ProxmoxActionException(ticket.getVm() == null ? ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED : ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, response.getReason());
            }

            // A null result means the created VM's config could not be obtained. That fails the
            // whole operation.
            GetVirtualMachineConfigResponse targetVm = waitForDisksCreationComplete(sumDisksToRecover, service, ticket.getNodeId(), vmId);
            if (targetVm == null) {
                transporter.getLock().unlock();
                throw new ProxmoxActionException(ticket.getVm() == null ? ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED : ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, "Target VM config is empty");
            }

            // remove current target nics which do not exist on source
            List<VirtualNic> targetNicsToRemoval = new ArrayList<>();
            if (targetVm.getVmConfig() != null && targetVm.getVmConfig().getNetworks() != null) {
                for (VirtualNic virtualNic : targetVm.getVmConfig().getNetworks()) {
                    // NICs are matched by name only. A failed removal is logged and the run
                    // continues.
                    if (! sourceNicsMap.containsKey(virtualNic.getName())) {
                        targetNicsToRemoval.add(virtualNic);
                    }
                }
            }
            if (! targetNicsToRemoval.isEmpty()) {
                ProxmoxHttpResponse removeNetworkResponse;
                for (VirtualNic virtualNic : targetNicsToRemoval) {
                    try {
                        NetworkRequest removeNetworkRequest = new NetworkRequest();
                        removeNetworkRequest.setNode(targetVm.getVmConfig().getNode());
                        removeNetworkRequest.setVmId(targetVm.getVmConfig().getVmId().toString());
                        removeNetworkRequest.setNetworkProtocol(virtualNic.getName());
                        removeNetworkResponse = service.removeNetworkFromVm(removeNetworkRequest);
                        if (service.isErrorCode(removeNetworkResponse.getStatusCode())) {
                            PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX, "Can not remove network: {0} {1} to Vm: {2}, node: {3}", virtualNic.getName(), virtualNic.getUuid(), vmId, ticket.getNodeId());
                        }
                    } catch (Exception ex) {
                        PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, "Can not remove network: {0} {1} to Vm: {2}, node: {3}", virtualNic.getName(), virtualNic.getUuid(), vmId, ticket.getNodeId());
                        PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, ex.toString());
                    }
                }
            }

            // detach target disks which do not exist on source or were skipped
            HashMap<String, String> targetDiskToRemoveMap = new HashMap<>();
            if (targetVm.getVmConfig() != null && targetVm.getVmConfig().getDisks() != null) {
                for (VirtualDisk virtualDisk : targetVm.getVmConfig().getDisks()) {
                    // A disk is detached when its name is absent from the source or it was skipped
                    // as unmapped. A failed detach status is only logged.
                    if (! sourceDisksMap.containsKey(virtualDisk.getName())) {
                        targetDiskToRemoveMap.put(virtualDisk.getName(), virtualDisk.getUuid());
                    } else if (skippedReplicatedDiskMap.containsKey(virtualDisk.getName())) {
                        targetDiskToRemoveMap.put(virtualDisk.getName(), virtualDisk.getUuid());
                    }
                }
            }
            if (! targetDiskToRemoveMap.isEmpty()) {
                ProxmoxHttpResponse detachDiskResponse;
                for (Map.Entry<String, String> diskToRemove : targetDiskToRemoveMap.entrySet()) {
                    VirtualDiskRequest detachRequest = new VirtualDiskRequest();
                    detachRequest.setNode(ticket.getNodeId());
                    detachRequest.setVmId(vmId);
                    detachRequest.setDiskProtocol(diskToRemove.getKey());
                    detachDiskResponse = service.detachDiskFromVm(detachRequest);
                    if (service.isErrorCode(detachDiskResponse.getStatusCode())) {
                        PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX, "Can not detach disk: {0} {1} to Vm: {2}, node: {3}", diskToRemove.getKey(), diskToRemove.getValue(), vmId, ticket.getNodeId());
                    }
                }
            }
            // remove unused disks that are not referenced by any snapshot
            if (targetVm.getVmConfig().getUnusedDisks().size() > 0) {
                List<com.company.product.libs.proxmox.model.Snapshot> targetSnapshots = service.getVmSnapshots(ticket.getNodeId(), targetVm.getVmConfig().getVmId().toString());
                for (VirtualDisk targetUnusedDisk : targetVm.getVmConfig().getUnusedDisks()) {
                    if (!service.isDiskSnapshotExists(ticket.getNodeId(), targetVm.getVmConfig().getVmId().toString(), null, targetSnapshots, targetUnusedDisk)) {
                        ProxmoxHttpResponse detachDiskResponse;
                        VirtualDiskRequest deleteRequest = new VirtualDiskRequest();
                        deleteRequest.setNode(ticket.getNodeId());
                        deleteRequest.setVmId(vmId);
                        deleteRequest.setDiskProtocol(targetUnusedDisk.getName());
                        detachDiskResponse = service.detachDiskFromVm(deleteRequest);
                        if (service.isErrorCode(detachDiskResponse.getStatusCode())) {
                            PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX, "Can not delete disk: {0} {1} to Vm: {2}, node: {3}", targetUnusedDisk.getName(), targetUnusedDisk.getUuid(), vmId, ticket.getNodeId());
                        }
                    }
                }
            }

            // grow the new EFI disk if it is smaller than the source one
            if (hasNewEfiDisk) {
                VirtualDisk efiTargetDisk = targetVm.getVmConfig().getDisks().stream()
                                                    .filter(disk -> disk.getName().equals("efidisk0"))
                                                    .findFirst()
                                                    .orElse(null);
                if (null != efiTargetDisk) {
                    VirtualDisk efiSourceDisk = virtualMachineConfigBackup.getDisks().stream()
                                                                          .filter(disk -> disk.getName().equals("efidisk0"))
                                                                          .findFirst()
                                                                          .get();
                    // The EFI disk is only ever grown, never shrunk. It takes "4M" when the flag
                    // above was set, otherwise the source's original size string.
                    if (efiTargetDisk.getSize() < efiSourceDisk.getSize()) {
                        VirtualDiskRequest resizeEfiDiskRequest = new VirtualDiskRequest();
                        resizeEfiDiskRequest.setNode(ticket.getNodeId());
                        resizeEfiDiskRequest.setVmId(targetVm.getVmConfig().getVmId().toString());
                        resizeEfiDiskRequest.setDiskProtocol("efidisk0");
                        resizeEfiDiskRequest.setSize(resizeEfiDiskWithQcowFormat ? "4M" : efiSourceDisk.getOriginalSizeStr());
                        ProxmoxHttpResponse resizeVmDiskResponse = service.resizeVmDisk(resizeEfiDiskRequest);
                        if (service.isErrorCode(resizeVmDiskResponse.getStatusCode())) {
                            PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, "Can not resize efidisk0: {0} for Vm: {1}, node: {2}", resizeEfiDiskRequest.getDiskProtocol(), resizeEfiDiskRequest.getVmId(), resizeEfiDiskRequest.getNode());
                            throw new ProxmoxActionException(ticket.getVm() == null ? ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED : ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, resizeVmDiskResponse.getReason());
                        } else {
                            // The returned config is updated in place so that it shows the new EFI
                            // size without another read.
                            efiTargetDisk.setOriginalSizeStr(resizeEfiDiskWithQcowFormat ? "4M" : efiSourceDisk.getOriginalSizeStr());
                            efiTargetDisk.setSize(resizeEfiDiskWithQcowFormat ? 4096L : efiSourceDisk.getSize().longValue());
                        }
                    }
                }
            }

            // restore VM protection mode
            int vmProtectionMode = StringUtils.isEmpty(virtualMachineConfigBackup.getProtection()) ? 0 : Integer.parseInt(virtualMachineConfigBackup.getProtection());
            if (vmProtectionMode > 0) {
                ProxmoxHttpResponse setVmProtectionModeResponse = service.setVmProtectionMode(new VirtualMachineRequest(ticket.getNodeId(), targetVm.getVmConfig().getVmId().toString()), vmProtectionMode);
                if (service.isErrorCode(setVmProtectionModeResponse.getStatusCode())) {
                    PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, "Can not set protection mode: {0} to Vm: {1}, node: {2}", vmProtectionMode, targetVm.getVmConfig().getVmId().toString(), targetVm.getVmConfig().getNode());
                    throw new ProxmoxActionException(ticket.getVm() == null ? ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED : ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, setVmProtectionModeResponse.getReason());
                }
            }
            // Released here on success, since the catch only runs on failure.
            transporter.getLock().unlock();
            return targetVm;
        } catch (Throwable ex) {
            transporter.getLock().unlock();
            throw new ProxmoxActionException(ticket.getVm() == null ? ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED : ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, ex);
        }
    }
}
