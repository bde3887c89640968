package com.ralvidex.nbr.controller.proxmox.utils;
import static com.ralvidex.nbr.controller.PluginInfoService.Component.PROXMOX;
import static com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException.ProxmoxFailureReason.GENERIC;
import static com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException.ProxmoxFailureReason.TRANSPORTER_LOCK;
import static com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED;
import static com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED;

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
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.libs.proxmox.service.connection.ProxmoxHttpResponse;
import com.google.gson.JsonObject;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Builds the Proxmox config for a replica VM from a source VM config and sends it, creating a new
 * VM or updating the existing replica.
 */
public class Vm {

    /**
     * Creates the VM when ticket.getVm() is null and updates that replica otherwise. The
     * transporter lock is taken before any change and released on success and on every failure
     * path after it is taken. All failures surface as ProxmoxActionException. Returns the target
     * config read back once disk creation has completed.
     */
    public static GetVirtualMachineConfigResponse replicate(final OperationTicket ticket,
            final VirtualMachineConfig vmConfig, final ProxmoxService service,
            final ProxmoxTransporterHostInfo transporter) throws ProxmoxActionException {

        try {
            // Runs first because the CPU string, the TPM format and the intel-tdx/amd-sev options
            // all depend on the stored API version. A failure here happens before the lock is
            // taken, so nothing needs releasing.
            ticket.setApiVersion(service.getVersion().getRelease());
        } catch (final Exception ex) {
            throw new ProxmoxActionException(GENERIC, ex);
        }

        try {
            transporter.getLock().lock();
        } catch (final LockException ex) {
            throw new ProxmoxActionException(TRANSPORTER_LOCK, ex);
        }

        final JsonObject restoreVmJsonConfig = new JsonObject();
        restoreVmJsonConfig.addProperty("node", ticket.getNodeId());

        String vmId = null;
        GetVirtualMachineConfigResponse getVirtualMachineConfigResponse = null;
        VirtualMachineConfig currentTargetVmConfig = null;
        //1. getting next free vm id
        if (ticket.getVm() == null) {
            try {
                vmId = service.getNextId();
                if (StringUtils.isEmpty(vmId)) {
                    // This is thrown inside the try, so the Throwable handler below catches it,
                    // releases the lock and wraps it again.
                    throw new ProxmoxActionException(VM_CREATION_FAILED, "Cannot get next VM ID");
                }
            } catch (final Throwable ex) {
                transporter.getLock().unlock();
                throw new ProxmoxActionException(VM_CREATION_FAILED, ex);
            }
            // "vmid" is sent only on creation; an update carries the id in the request instead.
            restoreVmJsonConfig.addProperty("vmid", vmId);
        //2. checking whether replica vm exists
        } else {
            // The replica's current config is kept so that NICs and disks which already match can
            // be left untouched.
            vmId = ticket.getVm().getVmId().toString();
            try {
                getVirtualMachineConfigResponse = service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(
                        ticket.getNodeId(), Long.parseLong(vmId)));
                currentTargetVmConfig = getVirtualMachineConfigResponse.getVmConfig();
                if (currentTargetVmConfig == null) {
                    throw new ProxmoxActionException(VM_UPDATE_FAILED, "Cannot get current config of replica VM");
                }
            } catch (final Throwable ex) {
                transporter.getLock().unlock();
                throw new ProxmoxActionException(VM_UPDATE_FAILED, ex);
            }
        }

        //3. preparing config parameters

        restoreVmJsonConfig.addProperty("cores", vmConfig.getCores() == 0 ? 1 : vmConfig.getCores());
        restoreVmJsonConfig.addProperty("memory", vmConfig.getMemory());

        if (ticket.getName().contains(" ")) {
            PluginInfoService.getService().warn(PROXMOX, "Vm name: {0} contains blank space, it will be replaced with dash on Proxmox", ticket.getName());
        }
        // Spaces become dashes, for example "web server 1" is sent as "web-server-1".
        restoreVmJsonConfig.addProperty("name", ticket.getName().replace(" ", "-"));

        if (!StringUtils.isEmpty(vmConfig.getBootdisk())) {
            restoreVmJsonConfig.addProperty("bootdisk", vmConfig.getBootdisk());
        } else {
            // The boot order is built only when the source has no bootdisk.
            final String boot = Vm.updateBootDisks(vmConfig);
            restoreVmJsonConfig.addProperty("boot", boot);
        }

        if (!StringUtils.isEmpty(vmConfig.getOsType())) {
            restoreVmJsonConfig.addProperty("ostype", vmConfig.getOsType());
        }

        if (!StringUtils.isEmpty(vmConfig.getScsihw())) {
            restoreVmJsonConfig.addProperty("scsihw", vmConfig.getScsihw());
        }

        // A pool is assigned only when creating. If the pool lookup fails, that is logged and the
        // VM is created without a pool rather than failing.
        if (!StringUtils.isEmpty(ticket.getPoolId()) && ticket.getVm() == null) {
            try {
                service.getPool(new GetPoolRequest(ticket.getPoolId()));
                restoreVmJsonConfig.addProperty("pool", ticket.getPoolId());
            } catch (final Throwable e) {
                PluginInfoService.getService().info(PROXMOX, "Pool: {0} does not exist, exception: {1}", ticket.getPoolId(), e.getMessage());
            }
        }

        if (!StringUtils.isEmpty(vmConfig.getAgent())) {
            restoreVmJsonConfig.addProperty("agent", vmConfig.getAgent());
        }

        if (!StringUtils.isEmpty(vmConfig.getBios())) {
            restoreVmJsonConfig.addProperty("bios", vmConfig.getBios());
        }

        if (!StringUtils.isEmpty(vmConfig.getCpu())) {
            // Built from the parsed CPU info and the API version instead of copying getCpu() as
            // is.
            final String cpu = Vm.buildVmCpuInfo(vmConfig.getVmCpuInfo(), ticket.getApiVersion());
            restoreVmJsonConfig.addProperty("cpu", cpu);
        }

        if (!StringUtils.isEmpty(vmConfig.getVga())) {
            restoreVmJsonConfig.addProperty("vga", vmConfig.getVga());
        }

        if (!StringUtils.isEmpty(vmConfig.getCpulimit())) {
            restoreVmJsonConfig.addProperty("cpulimit", vmConfig.getCpulimit());
        }

        if (!StringUtils.isEmpty(vmConfig.getAffinity())) {
            restoreVmJsonConfig.addProperty("affinity", vmConfig.getAffinity());
        }

        if (!StringUtils.isEmpty(vmConfig.getMachine())) {
            // A null result means no usable machine type, and "machine" is then omitted.
            final String recoverMachineType = Vm.getRecoverMachineType(service, ticket.getNodeId(), vmConfig);
            if (recoverMachineType != null) {
                restoreVmJsonConfig.addProperty("machine", recoverMachineType);
            }
        }

        if (!StringUtils.isEmpty(vmConfig.getSpiceEnhancements())) {
            restoreVmJsonConfig.addProperty("spice_enhancements", vmConfig.getSpiceEnhancements());
        }

        if (!StringUtils.isEmpty(vmConfig.getVmstatestorage())) {
            restoreVmJsonConfig.addProperty("vmstatestorage", vmConfig.getVmstatestorage());
        }

        if (!StringUtils.isEmpty(vmConfig.getRng0())) {
            restoreVmJsonConfig.addProperty("rng0", vmConfig.getRng0());
        }

        if (!StringUtils.isEmpty(vmConfig.getAudio0())) {
            restoreVmJsonConfig.addProperty("audio0", vmConfig.getAudio0());
        }

        if (!StringUtils.isEmpty(vmConfig.getHotplug())) {
            restoreVmJsonConfig.addProperty("hotplug", vmConfig.getHotplug());
        }

        if (!StringUtils.isEmpty(vmConfig.getTags())) {
            restoreVmJsonConfig.addProperty("tags", vmConfig.getTags());
        }

        if (!StringUtils.isEmpty(vmConfig.getCiuser())) {
            restoreVmJsonConfig.addProperty("ciuser", vmConfig.getCiuser());
        }

        if (!StringUtils.isEmpty(vmConfig.getCipassword())) {
            restoreVmJsonConfig.addProperty("cipassword", vmConfig.getCipassword());
        }

        if (!StringUtils.isEmpty(vmConfig.getSearchdomain())) {
            restoreVmJsonConfig.addProperty("searchdomain", vmConfig.getSearchdomain());
        }

        if (!StringUtils.isEmpty(vmConfig.getNameserver())) {
            restoreVmJsonConfig.addProperty("nameserver", vmConfig.getNameserver());
        }

        if (!StringUtils.isEmpty(vmConfig.getSshkeys())) {
            restoreVmJsonConfig.addProperty("sshkeys", vmConfig.getSshkeys());
        }

        if (!StringUtils.isEmpty(vmConfig.getCiupgrade())) {
            restoreVmJsonConfig.addProperty("ciupgrade", vmConfig.getCiupgrade());
        }

        if (!StringUtils.isEmpty(vmConfig.getStartup())) {
            restoreVmJsonConfig.addProperty("startup", vmConfig.getStartup());
        }

        if (!StringUtils.isEmpty(vmConfig.getStartdate())) {
            restoreVmJsonConfig.addProperty("startdate", vmConfig.getStartdate());
        }

        if (!StringUtils.isEmpty(vmConfig.getSmbios1())) {
            // Every sub-attribute containing "uuid" is dropped and a random uuid is appended, so
            // the replica never reuses the source SMBIOS uuid. For example,
            // "uuid=X,manufacturer=M" becomes "manufacturer=M,uuid=<random>".
            final List<String> smbUuid1SubAttributes = Arrays.asList(vmConfig.getSmbios1().split(",")).stream()
                    .filter(sub -> !sub.contains("uuid"))
                    .collect(Collectors.toList());
            // If the source smbios1 held only the uuid, nothing is left and smbios1 is not sent at
            // all.
            if (smbUuid1SubAttributes != null && smbUuid1SubAttributes.size() > 0) {
                smbUuid1SubAttributes.add("uuid=" + UUID.randomUUID());
                final String recoveredSmbUuid1 = String.join(",", smbUuid1SubAttributes);
                restoreVmJsonConfig.addProperty("smbios1", recoveredSmbUuid1);
            }
        }

        // The Integer.parseInt calls below throw on non-numeric strings. That is caught here, the
        // lock is released and the error is reported as GENERIC.
        try {
            if (vmConfig.getSockets() > 0) {
                restoreVmJsonConfig.addProperty("sockets", vmConfig.getSockets());
            }

            if (vmConfig.getVcpus() > 0) {
                restoreVmJsonConfig.addProperty("vcpus", vmConfig.getVcpus());
            }

            if (vmConfig.getCpuunits() > 0) {
                restoreVmJsonConfig.addProperty("cpuunits", vmConfig.getCpuunits());
            }

            // A balloon of 0 is sent, while null or negative values are omitted. Shares, by
            // contrast, must be positive.
            if (vmConfig.getBalloon() != null && vmConfig.getBalloon() > -1) {
                restoreVmJsonConfig.addProperty("balloon", vmConfig.getBalloon());
            }

            if (vmConfig.getShares() != null && vmConfig.getShares() > 0) {
                restoreVmJsonConfig.addProperty("shares", vmConfig.getShares());
            }

            if (ticket.sourceIsFrozenByManually()) {
                restoreVmJsonConfig.addProperty("freeze", 1);
            } else {
                restoreVmJsonConfig.addProperty("freeze", 0);
            }

            if (!StringUtils.isEmpty(vmConfig.getTablet())) {
                restoreVmJsonConfig.addProperty("tablet", Integer.parseInt(vmConfig.getTablet()));
            }

            if (!StringUtils.isEmpty(vmConfig.getAcpi())) {
                restoreVmJsonConfig.addProperty("acpi", Integer.parseInt(vmConfig.getAcpi()));
            }

            if (!StringUtils.isEmpty(vmConfig.getKvm())) {
                restoreVmJsonConfig.addProperty("kvm", Integer.parseInt(vmConfig.getKvm()));
            }

            if (!StringUtils.isEmpty(vmConfig.getLocaltime())) {
                restoreVmJsonConfig.addProperty("localtime", Integer.parseInt(vmConfig.getLocaltime()));
            }

            if (!StringUtils.isEmpty(vmConfig.getNuma())) {
                restoreVmJsonConfig.addProperty("numa", Integer.parseInt(vmConfig.getNuma()));
            }

            // These options are sent only when the API release is 9.1 or above.
            if (VersionComparator.isAboveOrEqual91(ticket.getApiVersion())) {
                if (!StringUtils.isEmpty(vmConfig.getIntelTdx())) {
                    restoreVmJsonConfig.addProperty("intel-tdx", vmConfig.getIntelTdx());
                }

                if (!StringUtils.isEmpty(vmConfig.getAmdSev())) {
                    restoreVmJsonConfig.addProperty("amd-sev", vmConfig.getAmdSev());
                }
            }

            //disable start on node boot
            restoreVmJsonConfig.addProperty("onboot", 0);
        } catch (final Exception ex) {
            transporter.getLock().unlock();
            throw new ProxmoxActionException(GENERIC, ex);
        }

        //set source vm nics
        final Map<String, String> sourceNicsMap = vmConfig.getNetworks().stream()
                .collect(Collectors.toMap(VirtualNic::getName, VirtualNic::getMac));

        for (final VirtualNic virtualNic : vmConfig.getNetworks()) {
            // The target bridge is looked up by source MAC and may be null, in which case no
            // bridge is sent.
            final String restoreNicUuid = ticket.getNicsMap().get(virtualNic.getMac());

            //1. checking whether current nic exists on target vm
            boolean isSameNic = false;
            if (currentTargetVmConfig != null && currentTargetVmConfig.getNetworks() != null) {
                for (final VirtualNic currentNic : currentTargetVmConfig.getNetworks()) {
                    // A NIC is skipped only when name, MAC and bridge all match, so changing any
                    // of them rewrites that NIC on the replica.
                    if (currentNic.getName().equals(virtualNic.getName()) &&
                            currentNic.getMac().equals(virtualNic.getMac()) && isSameBridge(currentNic.getBridge(), restoreNicUuid)) {
                        isSameNic = true;
                        break;
                    }
                }
            }

            if (isSameNic) {
                continue;
            }

            // With MAC generation, only the model is sent so Proxmox picks a new MAC. Otherwise
            // the string from getUuid() starts the option list.
            String restoreNicConfig = ticket.shouldGenerateMac() ? virtualNic.getModel() : virtualNic.getUuid();

            if (!StringUtils.isEmpty(restoreNicUuid)) {
                restoreNicConfig += ",bridge=" + restoreNicUuid;
            }

            if (!StringUtils.isEmpty(virtualNic.getFirewall())) {
                restoreNicConfig += ",firewall=" + virtualNic.getFirewall();
            }
            if (!StringUtils.isEmpty(virtualNic.getTag())) {
                restoreNicConfig += ",tag=" + virtualNic.getTag();
            }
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

            // Keyed by the NIC's own name, for example "net0" set to "virtio,bridge=vmbr1,tag=20".
            restoreVmJsonConfig.addProperty(virtualNic.getName(), restoreNicConfig);
        }

        //set source vm disks
        int sumDisksToRecover = 0;
        boolean hasNewEfiDisk = false;
        boolean resizeEfiDiskWithQcowFormat = false;
        final HashMap<String, String> skippedReplicatedDiskMap = new HashMap<>();
        // Keyed by disk name and used in step 4.4 to find target disks the source lacks. Duplicate
        // disk names make toMap throw.
        final HashMap<String, String> sourceDisksMap = (HashMap<String, String>) vmConfig.getDisks().stream()
                .collect(Collectors.toMap(VirtualDisk::getName, VirtualDisk::getUuid));
        for (final VirtualDisk virtualDisk : vmConfig.getDisks()) {
            // Disks without storage are neither sent nor put in the skipped map, so a target disk
            // of the same name survives step 4.4.
            if (virtualDisk.getStorage() == null || virtualDisk.getStorage().isEmpty()) {
                continue;
            }

            // Only disks mapped to a target storage, or with a media value, are sent. The rest go
            // to skippedReplicatedDiskMap and their target copies are detached in step 4.4.
            if (ticket.getDisksMap().containsKey(virtualDisk.getUuid()) ||
                    !StringUtils.isEmpty(virtualDisk.getMedia())) {
                String restoreDiskConfig = "";
                boolean isSameDisk = false;
                try {
                    //1. checking whether current disk exists on target vm
                    if (currentTargetVmConfig != null && currentTargetVmConfig.getDisks() != null) {
                        for (final VirtualDisk currentDisk : currentTargetVmConfig.getDisks()) {
                            //if disk is cdrom
                            if (!StringUtils.isEmpty(virtualDisk.getMedia()) && virtualDisk.getMedia().equals("cdrom")) {
                                if (!StringUtils.isEmpty(currentDisk.getMedia()) && currentDisk.getMedia().equals("cdrom")) {
                                    isSameDisk = true;
                                    break;
                                }
                            //if disk is hard drive
                            } else {
                                // A hard disk matches when the name is equal and the target
                                // storage string contains the mapped storage name.
                                if (currentDisk.getName().equals(virtualDisk.getName()) &&
                                        ticket.getDisksMap().get(virtualDisk.getUuid()) != null &&
                                        currentDisk.getStorage().contains(ticket.getDisksMap().get(virtualDisk.getUuid())))
                                {
                                    // EFI and TPM state disks match regardless of size. Other
                                    // disks must also have an equal size, so a resized source disk
                                    // is sent again.
                                    if (currentDisk.getName().equals("efidisk0") || currentDisk.getName().equals("tpmstate0")) {
                                        isSameDisk = true;
                                        break;
                                    }

                                    if (currentDisk.getSize().equals(virtualDisk.getSize())) {
                                        isSameDisk = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    if (isSameDisk) {
                        // Skips both the property and the sumDisksToRecover count.
                        continue;
                    }

                    String cdromConfig;

                    //1. POPULATING cdrom with empty drive, cloudinit or ISO image
                    if (!StringUtils.isEmpty(virtualDisk.getMedia()) && virtualDisk.getMedia().equals("cdrom")) {
                        if (virtualDisk.getUuid().toLowerCase().contains("cloudinit")) {
                            // The cloudinit drive goes on the storage of the first entry the disks
                            // map iterator returns. An empty map makes next() throw, which the
                            // catch below turns into GENERIC.
                            cdromConfig = ticket.getDisksMap().entrySet().iterator().next().getValue() + ":cloudinit,media=cdrom";
                        } else {
                            // Any other CD-ROM is attached empty; no source image is carried over.
                            cdromConfig = "none,media=cdrom";
                        }
                        restoreVmJsonConfig.addProperty(virtualDisk.getName(), cdromConfig);
                        // CD-ROMs are not counted in sumDisksToRecover, so the wait in step 4.1
                        // does not cover them.
                        continue;
                    }

                    //2. cloudinit drive of an existing replica is not recreated
                    if (ticket.getVm() != null && virtualDisk.getUuid().toLowerCase().contains("cloudinit")) {
                        // Not counted either, and the replica's existing cloudinit drive stays in
                        // place.
                        continue;
                    }

                    //3. POPULATING disks
                    final String targetStorageName = ticket.getDisksMap().get(virtualDisk.getUuid());
                    Storage targetStorage = service.getStorageConfig(targetStorageName);
                    if (targetStorage == null) {
                        throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC,
                                "Empty target storage info");
                    }

                    // qcow2 is used whenever the target storage supports it, raw otherwise.
                    String diskFormat = targetStorage.isQcow2Supported() ? "qcow2" : "raw";
                    if (virtualDisk.getName().equals("efidisk0")) {
                        // A minimal EFI volume is requested here; step 4.6 grows it when it comes
                        // out smaller than the source.
                        restoreDiskConfig = targetStorageName + ":0";
                        final String format = ",format=" + diskFormat;
                        restoreDiskConfig += format;
                        if (!StringUtils.isEmpty(virtualDisk.getEfiType())) {
                            restoreDiskConfig += ",efitype=" + virtualDisk.getEfiType();
                        }
                        if (!StringUtils.isEmpty(virtualDisk.getPreEnrolledKeys())) {
                            restoreDiskConfig += ",pre-enrolled-keys=" + virtualDisk.getPreEnrolledKeys();
                        }
                        hasNewEfiDisk = true;
                        // Sizes appear to be in KB, since step 4.6 pairs 4096 with "4M". For
                        // example, a raw 540 KB source efidisk on a qcow2 target is later resized
                        // to 4M. With a 128 KB source the flag stays false, and the source's
                        // original size string is used instead.
                        if (!virtualDisk.getFormat().equalsIgnoreCase("qcow2") && virtualDisk.getSize() > 528 && virtualDisk.getSize() < 4096) {
                            // efi disk is resized to 4M only when the target storage uses qcow2
                            resizeEfiDiskWithQcowFormat = diskFormat.equalsIgnoreCase("qcow2");
                        }
                    } else if (virtualDisk.getName().equals("tpmstate0")) {
                        // The format option for the TPM state disk is sent only from API 9.1 on.
                        restoreDiskConfig = targetStorageName + ":1";
                        if (VersionComparator.isAboveOrEqual91(ticket.getApiVersion())) {
                            final String format = ",format=" + diskFormat;
                            restoreDiskConfig += format;
                        }

                        restoreDiskConfig += buildTpmStateVersionOption(virtualDisk.getVersion());
                    } else {
                        // The size is aligned for the target storage before being written in the
                        // storage:size form.
                        long sizeKb = alignSizeKbForStorage(virtualDisk.getSize(), targetStorage);
                        restoreDiskConfig = targetStorageName + ":" + formatDiskAllocSizeGb(sizeKb, targetStorage);
                        final String format = ",format=" + diskFormat;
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
                } catch (final Throwable ex) {
                    transporter.getLock().unlock();
                    throw new ProxmoxActionException(GENERIC, ex);
                }
                restoreVmJsonConfig.addProperty(virtualDisk.getName(), restoreDiskConfig);
                // Counts only disks Proxmox must create; step 4.1 waits for this many.
                sumDisksToRecover++;
            } else {
                skippedReplicatedDiskMap.put(virtualDisk.getName(), virtualDisk.getUuid());
            }
        }

        //set source vm cloudInit ipconfig
        for (CloudInitIpconfig cloudInitIpconfig : vmConfig.getCloudInitIpconfigs()) {
            final List<String> restoreCloudInitIpconfigAttributes = new ArrayList<>();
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

            final String restoreCloudInitIpconfig = String.join(",", restoreCloudInitIpconfigAttributes);
            restoreVmJsonConfig.addProperty("ipconfig" + cloudInitIpconfig.getNum(), restoreCloudInitIpconfig);
        }

        //set source vm serial ports
        for (SerialPort serialPort : vmConfig.getSerialPorts()) {
            restoreVmJsonConfig.addProperty("serial" + serialPort.getNum(), serialPort.getValue());
        }

        //set source vm usb devices
        for (USBDevice usbDevice : vmConfig.getUsbDevices()) {
            restoreVmJsonConfig.addProperty("usb" + usbDevice.getNum(), usbDevice.getValue());
        }

        //set source vm pci devices
        for (HostPCI hostPCI : vmConfig.getHostPCIs()) {
            restoreVmJsonConfig.addProperty("hostpci" + hostPCI.getNum(), hostPCI.getValue());
        }

        //attach empty protection config
        restoreVmJsonConfig.addProperty("protection", 0);

        //3. creating or updating VM
        try {
            ProxmoxHttpResponse response = null;
            if (ticket.getVm() == null) {
                response = service.createVirtualMachine(ticket.getNodeId(), restoreVmJsonConfig.toString());
            } else {
                //checking whether replica VM is locked by rollback snapshot action
                int counter = 0;
                boolean isReady = false;
                // Each poll that finds the rollback lock sleeps 5000 ms, so at most 60 polls are
                // made.
                while (!isReady && counter < 60) {// waiting no more than 5 minutes
                    final GetVirtualMachineConfigResponse getCurrentReplicaVmConfigResponse = service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(
                            ticket.getNodeId(), Long.parseLong(vmId)));
                    final VirtualMachineConfig currentReplicaVmConfig = getCurrentReplicaVmConfigResponse.getVmConfig();

                    // Only a "rollback" lock causes waiting; any other lock value goes straight to
                    // the update.
                    if (currentReplicaVmConfig.getLock() != null && currentReplicaVmConfig.getLock().equalsIgnoreCase("rollback")) {
                        Thread.sleep(5000);
                        counter++;
                    } else {
                        isReady = true;
                    }
                }

                if (!isReady) {
                    throw new ProxmoxActionException(VM_UPDATE_FAILED, "Replica VM is locked by snapshot rollback action");
                }

                response = service.updateVirtualMachine(ticket.getNodeId(), vmId, restoreVmJsonConfig.toString());
            }
            // This throw is caught by the handler at the end, which releases the lock and wraps it
            // again.
            if (service.isErrorCode(response.getStatusCode())) {
                throw new ProxmoxActionException(ticket.getVm() == null ?
                        VM_CREATION_FAILED : VM_UPDATE_FAILED, response.getReason());
            }

            //4.1 waiting for disks creation complete
            final GetVirtualMachineConfigResponse targetVm = waitForDisksCreationComplete(sumDisksToRecover, service, ticket.getNodeId(), vmId);

            //4.2. checking on empty target vm
            if (targetVm == null) {
                transporter.getLock().unlock();
                throw new ProxmoxActionException(ticket.getVm() == null ? VM_CREATION_FAILED : VM_UPDATE_FAILED, "Target VM config is empty");
            }

            //4.3. checking and removing redundant networks from target vm
            final List<VirtualNic> targetNicsToRemoval = new ArrayList<>();
            if (targetVm.getVmConfig() != null && targetVm.getVmConfig().getNetworks() != null) {
                for (final VirtualNic virtualNic : targetVm.getVmConfig().getNetworks()) {
                    // Target NICs whose names the source lacks are removed. A failed removal is
                    // only logged and does not stop replication.
                    if (!sourceNicsMap.containsKey(virtualNic.getName())) {
                        targetNicsToRemoval.add(virtualNic);
                    }
                }
            }
            if (!targetNicsToRemoval.isEmpty()) {
                for (final VirtualNic virtualNic : targetNicsToRemoval) {
                    try {
                        final NetworkRequest removeNetworkRequest = new NetworkRequest();
                        removeNetworkRequest.setNode(targetVm.getVmConfig().getNode());
                        removeNetworkRequest.setVmId(targetVm.getVmConfig().getVmId().toString());
                        removeNetworkRequest.setNetworkProtocol(virtualNic.getName());
                        final ProxmoxHttpResponse removeNetworkResponse = service.removeNetworkFromVm(removeNetworkRequest);
                        if (service.isErrorCode(removeNetworkResponse.getStatusCode())) {
                            PluginInfoService.getService().warn(PROXMOX, "Can not remove network: {0} {1} to Vm: {2}, node: {3}",
                                    virtualNic.getName(), virtualNic.getUuid(), vmId, ticket.getNodeId());
                        }

                    } catch (final Exception ex) {
                        PluginInfoService.getService().error(PROXMOX, "Can not remove network: {0} {1} to Vm: {2}, node: {3}",
                                virtualNic.getName(), virtualNic.getUuid(), vmId, ticket.getNodeId());
                        PluginInfoService.getService().error(PROXMOX, ex.toString());
                    }
                }
            }

            //4.4. checking and removing redundant disks from target vm
            final HashMap<String, String> targetDiskToRemoveMap = new HashMap<>();
            if (targetVm.getVmConfig() != null && targetVm.getVmConfig().getDisks() != null) {
                for (final VirtualDisk virtualDisk : targetVm.getVmConfig().getDisks()) {
                    // Target disks are detached when the source lacks them or they were skipped
                    // above. A failed detach only logs a warning.
                    if (!sourceDisksMap.containsKey(virtualDisk.getName())) {
                        targetDiskToRemoveMap.put(virtualDisk.getName(), virtualDisk.getUuid());
                    } else if (skippedReplicatedDiskMap.containsKey(virtualDisk.getName())) {
                        targetDiskToRemoveMap.put(virtualDisk.getName(), virtualDisk.getUuid());
                    }
                }
            }
            if (!targetDiskToRemoveMap.isEmpty()) {
                for (final Map.Entry<String, String> diskToRemove : targetDiskToRemoveMap.entrySet()) {
                    final VirtualDiskRequest detachRequest = new VirtualDiskRequest();
                    detachRequest.setNode(ticket.getNodeId());
                    detachRequest.setVmId(vmId);
                    detachRequest.setDiskProtocol(diskToRemove.getKey());
                    final ProxmoxHttpResponse detachDiskResponse = service.detachDiskFromVm(detachRequest);
                    if (service.isErrorCode(detachDiskResponse.getStatusCode())) {
                        PluginInfoService.getService().warn(PROXMOX, "Can not detach disk: {0} {1} to Vm: {2}, node: {3}",
                                diskToRemove.getKey(), diskToRemove.getValue(), vmId, ticket.getNodeId());
                    }
                }
            }

            //4.5. detaching unused disks that are absent on source and not referenced by snapshots
            if (targetVm.getVmConfig().getUnusedDisks().size() > 0) {
                // An unused target disk is removed only if the source has no unused disk of that
                // name and no target snapshot references it.
                final List<com.company.product.libs.proxmox.model.Snapshot> targetSnapshots = service.getVmSnapshots(ticket.getNodeId(), targetVm.getVmConfig().getVmId().toString());
                final List<String> sourceUnusedDisks = vmConfig.getUnusedDisks().stream().map(VirtualDisk::getName).collect(Collectors.toList());
                for (final VirtualDisk targetUnusedDisk: targetVm.getVmConfig().getUnusedDisks()) {
                    if (!sourceUnusedDisks.contains(targetUnusedDisk.getName()) &&
                            !service.isDiskSnapshotExists(ticket.getNodeId(), targetVm.getVmConfig().getVmId().toString(), null, targetSnapshots, targetUnusedDisk))
                    {
                        final VirtualDiskRequest deleteRequest = new VirtualDiskRequest();
                        deleteRequest.setNode(ticket.getNodeId());
                        deleteRequest.setVmId(vmId);
                        deleteRequest.setDiskProtocol(targetUnusedDisk.getName());
                        final ProxmoxHttpResponse detachDiskResponse = service.detachDiskFromVm(deleteRequest);
                        if (service.isErrorCode(detachDiskResponse.getStatusCode())) {
                            PluginInfoService.getService().warn(PROXMOX, "Can not delete disk: {0} {1} to Vm: {2}, node: {3}",
                                    targetUnusedDisk.getName(), targetUnusedDisk.getUuid(), vmId, ticket.getNodeId());
                        }
                    }
                }
            }

            //4.6. resize only new efidisk0
            if (hasNewEfiDisk) {
                // target vm may have no 'efidisk0', nothing to resize then
                final VirtualDisk efiTargetDisk = targetVm.getVmConfig().getDisks().stream()
                        .filter(disk -> disk.getName().equals("efidisk0"))
                        .findFirst()
                        .orElse(null);

                if (null != efiTargetDisk) {
                    // hasNewEfiDisk is set only while handling a source disk named efidisk0, so
                    // get() always finds one here.
                    final VirtualDisk efiSourceDisk = vmConfig.getDisks().stream()
                            .filter(disk -> disk.getName().equals("efidisk0"))
                            .findFirst()
                            .get();
                    // Resizes only when the target EFI disk is smaller than the source one, to
                    // either 4M or the source's original size string.
                    if (efiTargetDisk.getSize() < efiSourceDisk.getSize()) {
                        final VirtualDiskRequest resizeEfiDiskRequest = new VirtualDiskRequest();
                        resizeEfiDiskRequest.setNode(ticket.getNodeId());
                        resizeEfiDiskRequest.setVmId(targetVm.getVmConfig().getVmId().toString());
                        resizeEfiDiskRequest.setDiskProtocol("efidisk0");
                        resizeEfiDiskRequest.setSize(resizeEfiDiskWithQcowFormat ? "4M" : efiSourceDisk.getOriginalSizeStr());
                        final ProxmoxHttpResponse resizeVmDiskResponse = service.resizeVmDisk(resizeEfiDiskRequest);
                        if (service.isErrorCode(resizeVmDiskResponse.getStatusCode())) {
                            PluginInfoService.getService().error(PROXMOX, "Can not resize efidisk0: {0} for Vm: {1}, node: {2}",
                                    resizeEfiDiskRequest.getDiskProtocol(), resizeEfiDiskRequest.getVmId(), resizeEfiDiskRequest.getNode());

                            throw new ProxmoxActionException(ticket.getVm() == null ?
                                    VM_CREATION_FAILED : VM_UPDATE_FAILED, resizeVmDiskResponse.getReason());
                        }
                        // Updates the returned config in place, so callers see the new EFI size
                        // without reading the config again.
                        efiTargetDisk.setOriginalSizeStr(resizeEfiDiskWithQcowFormat ? "4M" : efiSourceDisk.getOriginalSizeStr());
                        efiTargetDisk.setSize(resizeEfiDiskWithQcowFormat ? 4096L : efiSourceDisk.getSize());
                    }
                }
            }

            //4.7. setting Vm protection mode at the end
            final int vmProtectionMode = StringUtils.isEmpty(vmConfig.getProtection()) ? 0 : Integer.parseInt(vmConfig.getProtection());
            if (vmProtectionMode > 0) {
                final ProxmoxHttpResponse setVmProtectionModeResponse = service.setVmProtectionMode(new VirtualMachineRequest(
                        ticket.getNodeId(), targetVm.getVmConfig().getVmId().toString()), vmProtectionMode);

                if (service.isErrorCode(setVmProtectionModeResponse.getStatusCode())) {
                    PluginInfoService.getService().error(PROXMOX, "Can not set protection mode: {0} to Vm: {1}, node: {2}",
                            vmProtectionMode, targetVm.getVmConfig().getVmId().toString(), targetVm.getVmConfig().getNode());

                    throw new ProxmoxActionException(ticket.getVm() == null ?
                        VM_CREATION_FAILED : VM_UPDATE_FAILED, setVmProtectionModeResponse.getReason());
                }
            }

            //5. everything is ok
            transporter.getLock().unlock();
            return targetVm;
        } catch (final Throwable ex) {
            // Catches everything from step 3 on, including interrupted sleeps, and reports it as a
            // creation or update failure.
            transporter.getLock().unlock();
            throw new ProxmoxActionException(ticket.getVm() == null ? VM_CREATION_FAILED : VM_UPDATE_FAILED, ex);
        }
    }

}
