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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Static helpers for Proxmox VM replication; replicateFromBackup turns a backed-up VM config into
 * a create or update request on the target node.
 */
public class Vm {

    /**
     * Replicates a backed-up VM config onto the target node. With no VM on the ticket it creates a
     * new VM; otherwise it rewrites the existing replica. One JSON config is built for a single
     * create or update call. Afterwards the method detaches target NICs and disks the backup
     * lacks, deletes unused disks no snapshot references, grows the EFI disk if needed and applies
     * protection last. Returns the target config read after disk creation.
     */
    public static GetVirtualMachineConfigResponse replicateFromBackup(Vm.OperationTicket ticket,
        ProxmoxBackup.Vm.Config vmConfig, ProxmoxService service, ProxmoxTransporterHostInfo transporter) throws ProxmoxActionException {
        try {
            // The API version is stored on the ticket first because the cpu string,
            // intel-tdx/amd-sev and the tpmstate0 format option depend on it. A failure here
            // happens before the lock is taken, so nothing needs releasing.
            ticket.setApiVersion(service.getVersion().getVersion());
        } catch (Exception ex) {
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC, ex);
        }

        // lock transporter
        try {
            // From here the transporter lock is held until the successful end. It is released on
            // the failure paths that call unlock, and any new early exit added below has to
            // release it too.
            transporter.getLock().lock();
        } catch (LockException ex) {
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.TRANSPORTER_LOCK, ex);
        }

        JsonObject restoreVmJsonConfig = new JsonObject();
        restoreVmJsonConfig.addProperty("node", ticket.getNodeId());

        String vmId = null;

        GetVirtualMachineConfigResponse getVirtualMachineConfigResponse = null;
        VirtualMachineConfig currentTargetVmConfig = null;

        // A null VM on the ticket means create a new VM with the next free ID. Otherwise the
        // replica's current config is read, so unchanged NICs and disks can be left out of the
        // update.
        if(ticket.getVm() == null) {
            // create new Vm
            try {
                // get next Vm Id
                vmId = service.getNextId();
                // This throw is caught by the catch just below, which releases the lock and wraps
                // it as the cause.
                if(StringUtils.isEmpty(vmId)) {
                    throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED, "Cannot get next VM ID");
                }
            } catch (Throwable ex) {
                transporter.getLock().unlock();
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED, ex);
            }
            restoreVmJsonConfig.addProperty("vmid", vmId);
        }
        else {
            // target vm exists
            vmId = ticket.getVm().getVmId().toString();
            // get target Vm config
            try {
                getVirtualMachineConfigResponse = service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(ticket.getNodeId(), Long.parseLong(vmId)));
                currentTargetVmConfig = getVirtualMachineConfigResponse.getVmConfig();
                if(currentTargetVmConfig == null) {
                    throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, "Cannot get current config of replica VM");
                }
            } catch (Throwable ex) {
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, ex);
            }
        }

        String backupJsonData = vmConfig.getJsonData();
        JsonObject backupVmConfigData = JsonUtils.fromJson(backupJsonData, JsonObject.class);

        VirtualMachineConfig virtualMachineConfigBackup = JsonUtils.fromJsonObject(backupVmConfigData, VirtualMachineConfig.class);

        // The device lists and CPU info are built by ProxmoxApiUtils from the raw JSON object and
        // set on the typed config, which the loops below read.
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

        // A core count of 0 is sent as 1.
        restoreVmJsonConfig.addProperty("cores", virtualMachineConfigBackup.getCores() == 0 ? 1 : virtualMachineConfigBackup.getCores());
        restoreVmJsonConfig.addProperty("memory", virtualMachineConfigBackup.getMemory());

        // Only plain spaces are replaced, so "web server 1" becomes "web-server-1"; other
        // whitespace passes through unchanged.
        if(ticket.getName().contains(" ")) {
            // send warning to log about recover Vm name replace
            PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX, "Vm name: {0} contains blank space, it will be replaced with dash on Proxmox", new Object[]{ticket.getName()});
        }

        restoreVmJsonConfig.addProperty("name", ticket.getName().replace(" ", "-"));
        // bootdisk wins when present, and boot is sent only otherwise. If boot is null as well,
        // Gson writes a JSON null.
        if(!StringUtils.isEmpty(virtualMachineConfigBackup.getBootdisk())) {
            restoreVmJsonConfig.addProperty("bootdisk", virtualMachineConfigBackup.getBootdisk());
        }
        else {
            restoreVmJsonConfig.addProperty("boot", virtualMachineConfigBackup.getBoot());
        }
        if(!StringUtils.isEmpty(virtualMachineConfigBackup.getOsType())) {
            restoreVmJsonConfig.addProperty("ostype", virtualMachineConfigBackup.getOsType());
        }
        if(!StringUtils.isEmpty(virtualMachineConfigBackup.getScsihw())) {
            restoreVmJsonConfig.addProperty("scsihw", virtualMachineConfigBackup.getScsihw());
        }

        // if pool id is empty for backed up Vm skip attribute config

        if(!StringUtils.isEmpty(ticket.getPoolId()) && ticket.getVm() == null) {
            try {
                service.getPool(new GetPoolRequest(ticket.getPoolId()));
                // set pool here
                restoreVmJsonConfig.addProperty("pool", ticket.getPoolId());
            } catch (Throwable e) {
                // log that the pool is missing
                PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX, "Pool: {0} does not exist, exception: {1}", new Object[]{ticket.getPoolId(), e.getMessage()});
            }
        }

        // optional

        if(!StringUtils.isEmpty(virtualMachineConfigBackup.getAgent())) {
            restoreVmJsonConfig.addProperty("agent", virtualMachineConfigBackup.getAgent());
        }
        if(!StringUtils.isEmpty(virtualMachineConfigBackup.getBios())) {
            restoreVmJsonConfig.addProperty("bios", virtualMachineConfigBackup.getBios());
        }
        if(!StringUtils.isEmpty(virtualMachineConfigBackup.getCpu())) {
            // The raw cpu string only gates this step; the value sent is rebuilt from the parsed
            // VmCpuInfo for the ticket's API version.
            String cpu = Vm.buildVmCpuInfo(virtualMachineConfigBackup.getVmCpuInfo(), ticket.getApiVersion());
            restoreVmJsonConfig.addProperty("cpu", cpu);
        }
        if(!StringUtils.isEmpty(virtualMachineConfigBackup.getVga())) {
            restoreVmJsonConfig.addProperty("vga", virtualMachineConfigBackup.getVga());
        }
        if(!StringUtils.isEmpty(virtualMachineConfigBackup.getCpulimit())) {
            restoreVmJsonConfig.addProperty("cpulimit", virtualMachineConfigBackup.getCpulimit());
        }
        if(!StringUtils.isEmpty(virtualMachineConfigBackup.getAffinity())) {
            restoreVmJsonConfig.addProperty("affinity", virtualMachineConfigBackup.getAffinity());
        }
        if(!StringUtils.isEmpty(virtualMachineConfigBackup.getMachine())) {
            // A null machine type leaves the key out of the config.
            String recoverMachineType = Vm.getRecoverMachineType(service, ticket.getNodeId(), virtualMachineConfigBackup);
            if(recoverMachineType != null) {
                restoreVmJsonConfig.addProperty("machine", recoverMachineType);
            }
        }
        if(!StringUtils.isEmpty(virtualMachineConfigBackup.getSpiceEnhancements())) {
            restoreVmJsonConfig.addProperty("spice_enhancements", virtualMachineConfigBackup.getSpiceEnhancements());
        }
        if(!StringUtils.isEmpty(virtualMachineConfigBackup.getVmstatestorage())) {
            restoreVmJsonConfig.addProperty("vmstatestorage", virtualMachineConfigBackup.getVmstatestorage());
        }
        if(!StringUtils.isEmpty(virtualMachineConfigBackup.getRng0())) {
            restoreVmJsonConfig.addProperty("rng0", virtualMachineConfigBackup.getRng0());
        }
        if(!StringUtils.isEmpty(virtualMachineConfigBackup.getAudio0())) {
            restoreVmJsonConfig.addProperty("audio0", virtualMachineConfigBackup.getAudio0());
        }
        if(!StringUtils.isEmpty(virtualMachineConfigBackup.getHotplug())) {
            restoreVmJsonConfig.addProperty("hotplug", virtualMachineConfigBackup.getHotplug());
        }
        if(!StringUtils.isEmpty(virtualMachineConfigBackup.getTags())) {
            restoreVmJsonConfig.addProperty("tags", virtualMachineConfigBackup.getTags());
        }
        if(!StringUtils.isEmpty(virtualMachineConfigBackup.getCiuser())) {
            restoreVmJsonConfig.addProperty("ciuser", virtualMachineConfigBackup.getCiuser());
        }
        if(!StringUtils.isEmpty(virtualMachineConfigBackup.getCipassword())) {
            restoreVmJsonConfig.addProperty("cipassword", virtualMachineConfigBackup.getCipassword());
        }
        if(!StringUtils.isEmpty(virtualMachineConfigBackup.getSearchdomain())) {
            restoreVmJsonConfig.addProperty("searchdomain", virtualMachineConfigBackup.getSearchdomain());
        }
        if(!StringUtils.isEmpty(virtualMachineConfigBackup.getNameserver())) {
            restoreVmJsonConfig.addProperty("nameserver", virtualMachineConfigBackup.getNameserver());
        }
        if(!StringUtils.isEmpty(virtualMachineConfigBackup.getSshkeys())) {
            restoreVmJsonConfig.addProperty("sshkeys", virtualMachineConfigBackup.getSshkeys());
        }
        if(!StringUtils.isEmpty(virtualMachineConfigBackup.getCiupgrade())) {
            restoreVmJsonConfig.addProperty("ciupgrade", virtualMachineConfigBackup.getCiupgrade());
        }
        if(!StringUtils.isEmpty(virtualMachineConfigBackup.getStartup())) {
            restoreVmJsonConfig.addProperty("startup", virtualMachineConfigBackup.getStartup());
        }
        if(!StringUtils.isEmpty(virtualMachineConfigBackup.getStartdate())) {
            restoreVmJsonConfig.addProperty("startdate", virtualMachineConfigBackup.getStartdate());
        }
        // Drops every smbios1 sub-attribute whose text contains "uuid" and appends a fresh random
        // one, so the replica does not carry the source's SMBIOS UUID. Example:
        // "uuid=A,manufacturer=M" becomes "manufacturer=M,uuid=<random>". If uuid was the only
        // attribute, smbios1 is left out entirely.
        if(!StringUtils.isEmpty(virtualMachineConfigBackup.getSmbios1())) {
            List<String> smbUuid1SubAttributes = Arrays.asList(virtualMachineConfigBackup.getSmbios1().split(","))
                    .stream()
                    .filter(sub -> !sub.contains("uuid"))
                    .collect(Collectors.toList());

            if(smbUuid1SubAttributes != null && smbUuid1SubAttributes.size() > 0) {
                smbUuid1SubAttributes.add("uuid=" + UUID.randomUUID());
                // set library compatible parameters
                String recoveredSmbUuid1 = String.join(",", smbUuid1SubAttributes);
                restoreVmJsonConfig.addProperty("smbios1", recoveredSmbUuid1);
            }
        }
        // parseInt below throws for any non-numeric flag value, and the catch releases the lock
        // and fails with GENERIC. Sockets, vcpus and cpuunits of zero or less are left out.
        try {
            if(virtualMachineConfigBackup.getSockets() > 0) {
                restoreVmJsonConfig.addProperty("sockets", virtualMachineConfigBackup.getSockets());
            }
            if(virtualMachineConfigBackup.getVcpus() > 0) {
                restoreVmJsonConfig.addProperty("vcpus", virtualMachineConfigBackup.getVcpus());
            }
            if(virtualMachineConfigBackup.getCpuunits() > 0) {
                restoreVmJsonConfig.addProperty("cpuunits", virtualMachineConfigBackup.getCpuunits());
            }
            // Balloon 0 is kept and sent; only null or negative values are dropped.
            if(virtualMachineConfigBackup.getBalloon() != null && virtualMachineConfigBackup.getBalloon() > -1) {
                restoreVmJsonConfig.addProperty("balloon", virtualMachineConfigBackup.getBalloon());
            }
            if(virtualMachineConfigBackup.getShares() != null && virtualMachineConfigBackup.getShares() > 0) {
                restoreVmJsonConfig.addProperty("shares", virtualMachineConfigBackup.getShares());
            }
            if(!StringUtils.isEmpty(virtualMachineConfigBackup.getFreeze())) {
                restoreVmJsonConfig.addProperty("freeze", Integer.parseInt(virtualMachineConfigBackup.getFreeze()));
            }
            if(!StringUtils.isEmpty(virtualMachineConfigBackup.getTablet())) {
                restoreVmJsonConfig.addProperty("tablet", Integer.parseInt(virtualMachineConfigBackup.getTablet()));
            }
            if(!StringUtils.isEmpty(virtualMachineConfigBackup.getAcpi())) {
                restoreVmJsonConfig.addProperty("acpi", Integer.parseInt(virtualMachineConfigBackup.getAcpi()));
            }
            if(!StringUtils.isEmpty(virtualMachineConfigBackup.getKvm())) {
                restoreVmJsonConfig.addProperty("kvm", Integer.parseInt(virtualMachineConfigBackup.getKvm()));
            }
            if(!StringUtils.isEmpty(virtualMachineConfigBackup.getLocaltime())) {
                restoreVmJsonConfig.addProperty("localtime", Integer.parseInt(virtualMachineConfigBackup.getLocaltime()));
            }
            if(!StringUtils.isEmpty(virtualMachineConfigBackup.getNuma())) {
                restoreVmJsonConfig.addProperty("numa", Integer.parseInt(virtualMachineConfigBackup.getNuma()));
            }
            // intel-tdx and amd-sev are sent only when isAboveOrEqual91 accepts the API version
            // stored at the start.
            if(VersionComparator.isAboveOrEqual91(ticket.getApiVersion())) {
                if(!StringUtils.isEmpty(virtualMachineConfigBackup.getIntelTdx())) {
                    restoreVmJsonConfig.addProperty("intel-tdx", virtualMachineConfigBackup.getIntelTdx());
                }
                if(!StringUtils.isEmpty(virtualMachineConfigBackup.getAmdSev())) {
                    restoreVmJsonConfig.addProperty("amd-sev", virtualMachineConfigBackup.getAmdSev());
                }
            }
            // do not start the VM on boot
            restoreVmJsonConfig.addProperty("onboot", 0);
        } catch (Exception ex) {
            transporter.getLock().unlock();
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC, ex);
        }

        // convert virtual machine nics list to map <NIC name> == <NIC mac>
        Map<String, String> sourceNicsMap = virtualMachineConfigBackup.getNetworks().stream().collect(Collectors.toMap(item -> item.getName(), item -> item.getMac()));

        // sourceNicsMap above is used later to detach target NICs the backup lacks. Its toMap
        // throws if two NICs share a name or a MAC is null.
        for(VirtualNic virtualNic : virtualMachineConfigBackup.getNetworks()) {
            // The NIC map is keyed by source MAC, and its value is written as the bridge option.
            String restoreNicUuid = (String) ticket.getNicsMap().get(virtualNic.getMac());

            boolean isSameNic = false;
            // check if nic to restore is belong to the same target bridge
            if(currentTargetVmConfig != null && currentTargetVmConfig.getNetworks() != null) {
                for(VirtualNic currentNic : currentTargetVmConfig.getNetworks()) {
                    if(currentNic.getName().equals(virtualNic.getName())) {
                        if(currentNic.getMac().equals(virtualNic.getMac())
                            && isSameBridge(currentNic.getBridge(), restoreNicUuid)) {
                            isSameNic = true;
                            break;
                        }
                    }
                }
            }
            if(isSameNic) {
                continue;
            }

            // it is user nic
            /*
                net0: virtio=56:37:9D:F5:C7:CC,bridge=vmbr0,firewall=1
            */
            String restoreNicConfig = ticket.shouldGenerateMac() ? virtualNic.getModel() : virtualNic.getUuid();
            // set user nic id to restore
            if(!StringUtils.isEmpty(restoreNicUuid)) {
                // The base string set above is getModel alone when shouldGenerateMac is true,
                // otherwise the source NIC's getUuid value. Options follow in key=value form, e.g.
                // "virtio,bridge=vmbr0,firewall=1". An empty map entry leaves the bridge option
                // out.
                restoreNicConfig += ",bridge=" + restoreNicUuid;
            }
            if(!StringUtils.isEmpty(virtualNic.getFirewall())) {
                restoreNicConfig += ",firewall=" + virtualNic.getFirewall();
            }
            if(!StringUtils.isEmpty(virtualNic.getTag())) {
                restoreNicConfig += ",tag=" + virtualNic.getTag();
            }
            if(!StringUtils.isEmpty(virtualNic.getRate())) {
                restoreNicConfig += ",rate=" + virtualNic.getRate();
            }
            if(!StringUtils.isEmpty(virtualNic.getMtu())) {
                restoreNicConfig += ",mtu=" + virtualNic.getMtu();
            }
            if(!StringUtils.isEmpty(virtualNic.getQueues())) {
                restoreNicConfig += ",queues=" + virtualNic.getQueues();
            }
            if(!StringUtils.isEmpty(virtualNic.getLinkDown())) {
                restoreNicConfig += ",link_down=" + virtualNic.getLinkDown();
            }

            restoreVmJsonConfig.addProperty(virtualNic.getName(), restoreNicConfig);
        }

        // sumDisksToRecover counts only disks written with a storage allocation; CD-ROMs, skipped
        // disks and unchanged disks are excluded. waitForDisksCreationComplete waits for that many
        // disks.
        int sumDisksToRecover = 0;
        boolean hasNewEfiDisk = false;
        boolean resizeEfiDiskWithQcowFormat = false;

        // Holds disks left out because they were not selected; any same-named disk on the target
        // is detached after the create or update.
        HashMap<String, String> skippedReplicatedDiskMap = new HashMap<>();

        // convert virtual Disk list to map <Disk name> == <Disk uuid>
        HashMap<String, String> sourceDisksMap = (HashMap<String, String>) virtualMachineConfigBackup.getDisks().stream().collect(Collectors.toMap(item -> item.getName(), item -> item.getUuid()));

        // Disks with empty storage are skipped here, but their names stay in sourceDisksMap, so a
        // target disk with the same name is not detached later. Collectors.toMap on the line above
        // throws IllegalStateException if two disks share a name.
        for(VirtualDisk virtualDisk : virtualMachineConfigBackup.getDisks()) {
            //do not restore detached disk(storage = -)
            if (virtualDisk.getStorage() == null || virtualDisk.getStorage().isEmpty()) {
                continue;
            }
            // skip user disks if they were not selected on target
            if(!ticket.getDisksMap().containsKey(virtualDisk.getName())) {
                // An unselected disk with no media is skipped and recorded, so a same-named disk
                // on the target is detached later. An unselected disk with media falls through and
                // is still written.
                if(StringUtils.isEmpty(virtualDisk.getMedia())) {
                   skippedReplicatedDiskMap.put(virtualDisk.getName(), virtualDisk.getUuid());
                   continue;
                }
            }

            String restoreDiskConfig = "";

            boolean isSameDisk = false;
            try {
                // check if disk to restore is belong to the same target disk
                if(currentTargetVmConfig != null && currentTargetVmConfig.getDisks() != null) {
                    // For a CD-ROM source, any CD-ROM on the target counts as the same drive,
                    // whatever its name. For other disks the name must match and the disk must be
                    // mapped. The target storage string must also contain the mapped storage name,
                    // which is a substring match. efidisk0 and tpmstate0 then count as the same
                    // regardless of size; other disks only when their sizes are equal.
                    for(VirtualDisk currentDisk : currentTargetVmConfig.getDisks()) {
                        // check if it is CD-ROM ISO image
                        if (!StringUtils.isEmpty(virtualDisk.getMedia()) && virtualDisk.getMedia().equals("cdrom")) {
                            if (!StringUtils.isEmpty(currentDisk.getMedia()) && currentDisk.getMedia().equals("cdrom")) {
                                isSameDisk = true;
                                break;
                            }
                        } else {
                            if (currentDisk.getName().equals(virtualDisk.getName()) && ticket.getDisksMap().get(virtualDisk.getName()) != null && currentDisk.getStorage().contains((CharSequence) ticket.getDisksMap().get(virtualDisk.getName()))) {
                                if (currentDisk.getName().equals("efidisk0") || currentDisk.getName().equals("tpmstate0")) {
                                    // skip UEFI Disk
                                    isSameDisk = true;
                                    break;
                                }

                                // check if disk size is same - skip disk
                                // UEFI disk has specific size so do not compare sizes for UEFI

                                if (currentDisk.getSize().equals(virtualDisk.getSize())) {
                                    isSameDisk = true;
                                    break;
                                }
                            }
                        }
                    }
                }

                // A matching disk is left out of the config, so the existing volume stays as it is
                // and is not counted in sumDisksToRecover.
                if(isSameDisk) {
                    // disk has been restored
                    continue;
                }

                String cdromConfig = "";
                /*

                    STANDARD

                    virtio0: file=local-lvm:vm-100-disk-0,aio=native,discard=on,replicate=0,size=100G

                    CDROM with CloudInit

                    ide3: local-lvm:vm-126-cloudinit,media=cdrom
                    ide2: none,media=cdrom

                    EFI DISK

                    efidisk0: local-lvm:vm-100-disk-1,size=4M


                    TPM DISK

                    tpmstate0: local-lvm:vm-141-disk-1,size=4M

                    USAGE AS CD-ROM if target disk name contains cloudinit

                */

                // CD-ROM is restored as an empty drive or as a CloudInit drive
                if(!StringUtils.isEmpty(virtualDisk.getMedia()) && virtualDisk.getMedia().equals("cdrom")) {
                    // A CloudInit drive is recognised by "cloudinit" anywhere in its uuid,
                    // ignoring case. It is recreated on the storage of the first entry the disks
                    // map yields, e.g. "local-lvm:cloudinit,media=cdrom". An empty disks map
                    // throws here and fails the run through the catch below. Every other CD-ROM
                    // becomes an empty drive, so its ISO is not carried over. CD-ROMs are never
                    // counted in sumDisksToRecover.
                    if(virtualDisk.getUuid().toLowerCase().contains("cloudinit")) {
                        // use target disk to recover CloudInit disk
                        cdromConfig = ticket.getDisksMap().entrySet().iterator().next().getValue() + ":cloudinit,media=" + "cdrom";
                    }
                    else {

                        // set similar to create standalone VM dialog on web
                        // ide2: none,media=cdrom
                        cdromConfig = "none,media=" + "cdrom";
                    }
                    restoreVmJsonConfig.addProperty(virtualDisk.getName(), cdromConfig);
                    continue;
                }
                else {
                    // restore cloudinit disk only for new Vm (not available for rollback operation)
                    if(ticket.getVm() != null && virtualDisk.getUuid().toLowerCase().contains("cloudinit")) {
                        // skip CloudInit disk
                        continue;
                    }
                    else {
                        // get target storage config from cluster
                        String targetStorageName = (String) ticket.getDisksMap().get(virtualDisk.getName());
                        // Reached only for non-CD disks, and on an update only for disks whose
                        // uuid lacks "cloudinit". A null storage config fails the whole run.
                        Storage targetStorage = service.getStorageConfig(targetStorageName);
                        if(targetStorage == null) {
                            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC, "Empty target storage info");
                        }
                        // diskFormat only feeds the EFI resize decision; each branch picks its own
                        // format option from isQcow2Supported.
                        String diskFormat = targetStorage.isQcow2Supported() ? "qcow2" : "raw";
                        if (virtualDisk.getName().equals("efidisk0")) {

                            restoreDiskConfig = targetStorageName + ":" + "0";

                            String format = targetStorage.isQcow2Supported() ? ",format=qcow2" : ",format=raw";
                            restoreDiskConfig += format;
                            if (!StringUtils.isEmpty(virtualDisk.getEfiType())) {
                                restoreDiskConfig += ",efitype=" + virtualDisk.getEfiType();
                            }
                            if (!StringUtils.isEmpty(virtualDisk.getPreEnrolledKeys())) {
                                restoreDiskConfig += ",pre-enrolled-keys=" + virtualDisk.getPreEnrolledKeys();
                            }

                            hasNewEfiDisk = true;
                            // Sizes here are in KiB, as the 4096 set together with "4M" further
                            // down shows. A non-qcow2 source EFI disk above 528 and below 4096 is
                            // grown to 4M after creation, but only when the target storage uses
                            // qcow2. Otherwise the flag stays false.
                            if (!virtualDisk.getFormat().equalsIgnoreCase("qcow2")
                                && virtualDisk.getSize() > 528 && virtualDisk.getSize() < 4096) {
                                // the original non-qcow2 EFI disk has been resized:
                                // resize to "4M" later if the target storage uses qcow2
                                resizeEfiDiskWithQcowFormat = diskFormat.equalsIgnoreCase("qcow2");
                            }
                        } else if (virtualDisk.getName().equals("tpmstate0")) {
                            // tpmstate0 gets a format option only when isAboveOrEqual91 accepts
                            // the API version. The version option is built from the source disk.
                            restoreDiskConfig = targetStorageName + ":" + "1";

                            if(VersionComparator.isAboveOrEqual91(ticket.getApiVersion())) {
                                String format = targetStorage.isQcow2Supported() ? ",format=qcow2" : ",format=raw";
                                restoreDiskConfig += format;
                            }

                            restoreDiskConfig += buildTpmStateVersionOption(virtualDisk.getVersion());
                        } else {

                            /*
                                STANDARD
                                virtio0: file=local-lvm:vm-100-disk-0,aio=native,discard=on,replicate=0,size=100G
                            */

                            long sizeKb = Vm.alignSizeKbForStorage(virtualDisk.getSize(), targetStorage);

                            // The source size is first aligned for the target storage, then
                            // written as the allocation size after the storage name.
                            restoreDiskConfig = targetStorageName + ":" + Vm.formatDiskAllocSizeGb(sizeKb, targetStorage);

                            String format = targetStorage.isQcow2Supported() ? ",format=qcow2" : ",format=raw";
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

                            /*
                                iops
                                    iops_rd=INT Read I/O limit in operations per second.
                                    iops_rd_max=INT 0 < N I/O burst max in operations per second.
                                    iops_wr=INT Write I/O limit in operations per second.
                                    iops_wr_max=INT 0 < N I/O burst max in operations per second.
                                    iothread=BOOL
    
                                mbps
                                    mbps_rd=N Read I/O limit in megabytes per second.
                                    mbps_rd_max=N 0 < N I/O burst max in megabytes per second.
                                    mbps_wr=N Write I/O limit in megabytes per second.
                                    mbps_wr_max=N 0 < N I/O burst max in megabytes per second.
                                replicate=BOOL (default = 1)
                                    Enables/disable replication
                                ro ssd
                            */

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
                    }
                }
            } catch (Throwable ex) {
                // unlock transporter on exception
                transporter.getLock().unlock();
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC, ex);
            }

            /*

                DISK redefined for CD-ROM

                ide3: local-lvm:vm-126-cloudinit,media=cdrom
                ide2: none,media=cdrom

                BACKUP JSON Sample

                ide3: local-lvm:vm-126-cloudinit,media=cdrom
                ide2: local:iso/ubuntu-20.04.6-live-server-amd64.iso,media=cdrom,size=2020572K

            */

            restoreVmJsonConfig.addProperty(virtualDisk.getName(), restoreDiskConfig);
            // Only disks that reach this point are counted.
            sumDisksToRecover++;
        }

        for(CloudInitIpconfig cloudInitIpconfig : virtualMachineConfigBackup.getCloudInitIpconfigs()) {
            List<String> restoreCloudInitIpconfigAttributes = new ArrayList<>();
            if(!StringUtils.isEmpty(cloudInitIpconfig.getIp())) {
                restoreCloudInitIpconfigAttributes.add("ip=" + cloudInitIpconfig.getIp());
            }
            if(!StringUtils.isEmpty(cloudInitIpconfig.getGw())) {
                restoreCloudInitIpconfigAttributes.add("gw=" + cloudInitIpconfig.getGw());
            }
            // ipv6
            if(!StringUtils.isEmpty(cloudInitIpconfig.getIp6())) {
                restoreCloudInitIpconfigAttributes.add("ip6=" + cloudInitIpconfig.getIp6());
            }
            if(!StringUtils.isEmpty(cloudInitIpconfig.getGw6())) {
                restoreCloudInitIpconfigAttributes.add("gw6=" + cloudInitIpconfig.getGw6());
            }

            // set library compatible parameters
            String restoreCloudInitIpconfig = String.join(",", restoreCloudInitIpconfigAttributes);
            restoreVmJsonConfig.addProperty("ipconfig" + cloudInitIpconfig.getNum(), restoreCloudInitIpconfig);
        }

        // Serial, USB and PCI passthrough values are copied as stored in the backup.
        for(SerialPort serialPort: virtualMachineConfigBackup.getSerialPorts()) {
            restoreVmJsonConfig.addProperty("serial" + serialPort.getNum(), serialPort.getValue());
        }

        for(USBDevice usbDevice : virtualMachineConfigBackup.getUsbDevices()) {
            restoreVmJsonConfig.addProperty("usb" + usbDevice.getNum(), usbDevice.getValue());
        }
        for(HostPCI hostPCI : virtualMachineConfigBackup.getHostPCIs()) {
            restoreVmJsonConfig.addProperty("hostpci" + hostPCI.getNum(), hostPCI.getValue());
        }

        // disable protection
        restoreVmJsonConfig.addProperty("protection", 0);

        // Protection was sent as 0 just above, and the backup's own value is applied only at the
        // end. That comes after NICs and disks are detached and unused disks deleted, because
        // Proxmox refuses disk removal on a protected VM.
        try {
            //  create target vm
            ProxmoxHttpResponse response = null;
            if(ticket.getVm() == null) {
                response = service.createVirtualMachine(ticket.getNodeId(), restoreVmJsonConfig.toString());
            }
            else {
                // Polls up to 60 times with 5 s sleeps, about 5 minutes in all, while the
                // replica's lock is "rollback". Any other lock value, or no lock, counts as ready.
                // An interrupted sleep lands in the catch below and fails the update.
                boolean isReady = false;
                int counter = 0;
                // wait until the replica VM is no longer locked by a snapshot rollback
                while (!isReady && counter < 60) {
                    GetVirtualMachineConfigResponse getCurrentReplicaVmConfigResponse = service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(ticket.getNodeId(), Long.parseLong(vmId)));
                    VirtualMachineConfig currentReplicaVmConfig = getCurrentReplicaVmConfigResponse.getVmConfig();
                    if(currentReplicaVmConfig.getLock() != null && currentReplicaVmConfig.getLock().equalsIgnoreCase("rollback")) {
                        // repeat request
                        Thread.sleep(5 * 1_000);
                        counter++;
                    } else {
                        isReady = true;
                    }
                }

                if(!isReady) {
                    throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, "Replica VM is locked by snapshot rollback action");
                }
                // update existing Vm
                response = service.updateVirtualMachine(ticket.getNodeId(), vmId, restoreVmJsonConfig.toString());
            }

            // An error status from the create or update fails the run; the reason code depends on
            // whether a VM was being created or updated.
            if(service.isErrorCode(response.getStatusCode())) {
                // fail replication process if response status code is error code
                throw new ProxmoxActionException(ticket.getVm() == null ? ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED : ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, response.getReason());
            }

            // Waits for the counted disks to appear; a null result fails the run.
            GetVirtualMachineConfigResponse targetVm = Vm.waitForDisksCreationComplete(sumDisksToRecover, service, ticket.getNodeId(), vmId);
            if(targetVm == null) {
                // unlock transporter on exception
                transporter.getLock().unlock();
                throw new ProxmoxActionException(ticket.getVm() == null ? ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED : ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, "Target VM config is empty");
            }

            // nics to removal

            List<VirtualNic> targetNicsToRemoval = new ArrayList<>();
            // Target NICs whose names are not in the backup are detached. A failed detach is only
            // logged and does not stop the run.
            if(targetVm.getVmConfig() != null && targetVm.getVmConfig().getNetworks() != null) {
                for (VirtualNic virtualNic : targetVm.getVmConfig().getNetworks()) {
                    // check if it is user NIC
                    if (!sourceNicsMap.containsKey(virtualNic.getName())) {
                        targetNicsToRemoval.add(virtualNic);
                    }
                }
            }

            if(targetNicsToRemoval.isEmpty() == false) {
                // if target vm has not the same nics as backed up vm has
                // remove user nic from target vm
                for(VirtualNic virtualNic : targetNicsToRemoval) {
                    try {
                        NetworkRequest removeNetworkRequest = new NetworkRequest();
                        removeNetworkRequest.setNode(targetVm.getVmConfig().getNode());
                        removeNetworkRequest.setVmId(targetVm.getVmConfig().getVmId().toString());
                        removeNetworkRequest.setNetworkProtocol(virtualNic.getName());

                        ProxmoxHttpResponse removeNetworkResponse = service.removeNetworkFromVm(removeNetworkRequest);

                        if(service.isErrorCode(removeNetworkResponse.getStatusCode())) {
                            // send message to log about removal fail
                            PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX, "Can not remove network: {0} {1} to Vm: {2}, node: {3}",
                                new Object[]{virtualNic.getName(), virtualNic.getUuid(), vmId, ticket.getNodeId()});
                        }
                    }
                    catch (Exception ex) {
                        PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, "Can not remove network: {0} {1} to Vm: {2}, node: {3}",
                        new Object[]{virtualNic.getName(), virtualNic.getUuid(), vmId, ticket.getNodeId()});
                        PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, ex.toString(), new Object[]{});
                    }
                }
            }

            // Target disks are detached when their name is absent from the backup or when they
            // were skipped as unselected. Detach failures are only logged.
            HashMap<String, String> targetDiskToRemoveMap = new HashMap<>();
            if(targetVm.getVmConfig() != null && targetVm.getVmConfig().getDisks() != null) {
                for(VirtualDisk virtualDisk : targetVm.getVmConfig().getDisks()) {

                    // remove disk if its name is not found in disks to replicate
                    // only for Disks injected manually by user

                    // check if it is user Disk and it does not exist in backed up Disks map
                    if(!sourceDisksMap.containsKey(virtualDisk.getName())) {
                        targetDiskToRemoveMap.put(virtualDisk.getName(), virtualDisk.getUuid());
                    } else {
                        // remove disk skipped during replication
                        if(skippedReplicatedDiskMap.containsKey(virtualDisk.getName())) {
                            targetDiskToRemoveMap.put(virtualDisk.getName(), virtualDisk.getUuid());
                        }
                    }
                }
            }

            if(targetDiskToRemoveMap.isEmpty() == false) {
                // if target vm has not the same disks as backed up vm has
                // remove user disk from target vm
                for(Map.Entry<String, String> diskToRemove : targetDiskToRemoveMap.entrySet()) {
                    VirtualDiskRequest detachRequest = new VirtualDiskRequest();
                    detachRequest.setNode(ticket.getNodeId());
                    detachRequest.setVmId(vmId);
                    detachRequest.setDiskProtocol(diskToRemove.getKey());

                    ProxmoxHttpResponse detachDiskResponse = service.detachDiskFromVm(detachRequest);

                    if(service.isErrorCode(detachDiskResponse.getStatusCode())) {
                        // send message to log about detach fail
                        PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX, "Can not detach disk: {0} {1} to Vm: {2}, node: {3}",
                            new Object[]{diskToRemove.getKey(), diskToRemove.getValue(), vmId, ticket.getNodeId()});
                    }
                }
            }

            // Unused disks are deleted only when no snapshot of the VM references them, since a
            // snapshot still needs its volume.
            if(targetVm.getVmConfig().getUnusedDisks().size() > 0) {
                List<com.company.product.libs.proxmox.model.Snapshot> targetSnapshots = service.getVmSnapshots(ticket.getNodeId(), targetVm.getVmConfig().getVmId().toString());
                for(VirtualDisk targetUnusedDisk : targetVm.getVmConfig().getUnusedDisks()) {
                    // remove unused disks that are not referenced by any snapshot
                    if(service.isDiskSnapshotExists(ticket.getNodeId(), targetVm.getVmConfig().getVmId().toString(), null, targetSnapshots, targetUnusedDisk) == false) {
                        VirtualDiskRequest deleteRequest = new VirtualDiskRequest();
                        deleteRequest.setNode(ticket.getNodeId());
                        deleteRequest.setVmId(vmId);
                        deleteRequest.setDiskProtocol(targetUnusedDisk.getName());

                        ProxmoxHttpResponse detachDiskResponse = service.detachDiskFromVm(deleteRequest); 
                        if(service.isErrorCode(detachDiskResponse.getStatusCode())) {
                            // send message to log about detach fail
                            PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX, "Can not delete disk: {0} {1} to Vm: {2}, node: {3}",
                                new Object[]{targetUnusedDisk.getName(), targetUnusedDisk.getUuid(), vmId, ticket.getNodeId()});
                        }
                    }
                }
            }

            // hasNewEfiDisk is set only when the backup has efidisk0, so the get() on the source
            // disk below finds it. A failed resize fails the whole run, unlike NIC and disk
            // removal.
            if(hasNewEfiDisk) {
                VirtualDisk efiTargetDisk = targetVm.getVmConfig().getDisks().stream().filter(disk -> disk.getName().equals("efidisk0")).findFirst().orElse(null);
                if(null != efiTargetDisk) {
                    VirtualDisk efiSourceDisk = virtualMachineConfigBackup.getDisks().stream().filter(disk -> disk.getName().equals("efidisk0")).findFirst().get();
                    if(efiTargetDisk.getSize() < efiSourceDisk.getSize()) {
                        // the recovered EFI disk is smaller than the source one:
                        // resize it to the original size from the backup
                        VirtualDiskRequest resizeEfiDiskRequest = new VirtualDiskRequest();
                        resizeEfiDiskRequest.setNode(ticket.getNodeId());
                        resizeEfiDiskRequest.setVmId(targetVm.getVmConfig().getVmId().toString());
                        resizeEfiDiskRequest.setDiskProtocol("efidisk0");
                        resizeEfiDiskRequest.setSize(resizeEfiDiskWithQcowFormat ? "4M" : efiSourceDisk.getOriginalSizeStr());
                        ProxmoxHttpResponse resizeVmDiskResponse = service.resizeVmDisk(resizeEfiDiskRequest);
                        if (service.isErrorCode(resizeVmDiskResponse.getStatusCode())) {
                            PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, "Can not resize efidisk0: {0} for Vm: {1}, node: {2}",
                            new Object[]{resizeEfiDiskRequest.getDiskProtocol(), resizeEfiDiskRequest.getVmId(), resizeEfiDiskRequest.getNode()});
                            throw new ProxmoxActionException(ticket.getVm() == null ? ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED : ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, resizeVmDiskResponse.getReason());
                        }
                        // The returned config is updated in memory to the new EFI size, e.g. 4096
                        // KiB with "4M" in the qcow2 case.
                        efiTargetDisk.setOriginalSizeStr(resizeEfiDiskWithQcowFormat ? "4M" : efiSourceDisk.getOriginalSizeStr());
                        efiTargetDisk.setSize(resizeEfiDiskWithQcowFormat ? 4096L : efiSourceDisk.getSize().longValue());
                    }
                }
            }
            //now set protection mode
            int vmProtectionMode = StringUtils.isEmpty(virtualMachineConfigBackup.getProtection()) ? 0 : Integer.parseInt(virtualMachineConfigBackup.getProtection());
            // A non-numeric protection value throws and fails the run, and so does an error from
            // the protection call.
            if(vmProtectionMode > 0) {
                ProxmoxHttpResponse setVmProtectionModeResponse = service.setVmProtectionMode(new VirtualMachineRequest(ticket.getNodeId(), targetVm.getVmConfig().getVmId().toString()), vmProtectionMode);
                if(service.isErrorCode(setVmProtectionModeResponse.getStatusCode())) {
                    //send error to log
                    PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, "Can not set protection mode: {0} to Vm: {1}, node: {2}",
                    new Object[]{vmProtectionMode, targetVm.getVmConfig().getVmId().toString(), targetVm.getVmConfig().getNode()});
            
                    throw new ProxmoxActionException(ticket.getVm() == null ? ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED : ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, setVmProtectionModeResponse.getReason());
                }
            }
            // On success the lock is released, and the config read after disk creation is returned
            // with any EFI size change applied.
            transporter.getLock().unlock();
            return targetVm;
        }
        catch (Throwable ex) {
            // unlock transporter on exception
            transporter.getLock().unlock();
            throw new ProxmoxActionException(ticket.getVm() == null ? ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED : ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, ex);
        }
    }
}
