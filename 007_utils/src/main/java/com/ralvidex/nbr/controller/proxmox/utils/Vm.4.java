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
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.libs.proxmox.service.connection.ProxmoxHttpResponse;
import com.google.gson.JsonObject;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Vm {

  /**
   * Builds a Proxmox VM config from the source config and either creates a new VM (ticket has no
   * VM) or updates the existing replica. The transporter lock is held from the start of the build
   * until return. Every exit after the lock is taken must unlock before it throws, and the success
   * path unlocks just before returning.
   */
  public static GetVirtualMachineConfigResponse replicate(OperationTicket ticket,
                                                          VirtualMachineConfig vmConfig,
                                                          ProxmoxService service,
                                                          ProxmoxTransporterHostInfo transporter)
          throws ProxmoxActionException {
    try {
      // The API version is stored on the ticket before anything else because later steps read it:
      // the CPU string, the intel-tdx/amd-sev gate and the tpmstate0 format. It runs before the
      // lock is taken, so a failure here has nothing to release.
      ticket.setApiVersion(service.getVersion().getRelease());
    } catch (Exception ex) {
      throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC, ex);
    }

    try {
      transporter.getLock().lock();
    } catch (LockException ex) {
      throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.TRANSPORTER_LOCK, ex);
    }

    JsonObject restoreVmJsonConfig = new JsonObject();
    restoreVmJsonConfig.addProperty("node", ticket.getNodeId());

    String vmId = null;
    GetVirtualMachineConfigResponse getVirtualMachineConfigResponse = null;
    VirtualMachineConfig currentTargetVmConfig = null;
    if (ticket.getVm() == null) {
      try {
        vmId = service.getNextId();
        // This exception is caught by the handler below, so the lock is released and it becomes
        // the cause of the VM_CREATION_FAILED exception.
        if (StringUtils.isEmpty(vmId)) {
          throw new ProxmoxActionException(
                  ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED, "Cannot get next VM ID");
        }
      } catch (Throwable ex) {
        transporter.getLock().unlock();
        throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED, ex);
      }
      restoreVmJsonConfig.addProperty("vmid", vmId);
    } else {
      vmId = ticket.getVm().getVmId().toString();
      try {
        getVirtualMachineConfigResponse = service.getVirtualMachineConfig(
                new GetVirtualMachineConfigRequest(ticket.getNodeId(), Long.parseLong(vmId)));
        currentTargetVmConfig = getVirtualMachineConfigResponse.getVmConfig();
        if (currentTargetVmConfig == null)
          throw new ProxmoxActionException(
                  ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, "Cannot get current config of replica VM");

      } catch (Throwable ex) {
        transporter.getLock().unlock();
        throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, ex);
      }
    }

    //add vcpus and memory
    restoreVmJsonConfig.addProperty("cores", vmConfig.getCores() == 0 ? 1 : vmConfig.getCores());
    restoreVmJsonConfig.addProperty("memory", vmConfig.getMemory());

    // vm name must not contain any blank space
    if (ticket.getName().contains(" ")) {
      PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX, "Vm name: {0} contains blank space, it will be replaced with dash on Proxmox", new Object[]{ticket.getName()});
    }
    // Spaces become dashes, e.g. "web vm 1" becomes "web-vm-1". Other characters are passed
    // through unchanged.
    restoreVmJsonConfig.addProperty("name", ticket.getName().replace(" ", "-"));

    // boot disk
    if (!StringUtils.isEmpty(vmConfig.getBootdisk())) {
      restoreVmJsonConfig.addProperty("bootdisk", vmConfig.getBootdisk());
    } else {
      String boot = updateBootDisks(vmConfig);
      restoreVmJsonConfig.addProperty("boot", boot);
    }

    // ostype
    if (!StringUtils.isEmpty(vmConfig.getOsType())) {
      restoreVmJsonConfig.addProperty("ostype", vmConfig.getOsType());
    }


    if (!StringUtils.isEmpty(vmConfig.getScsihw())) {
      restoreVmJsonConfig.addProperty("scsihw", vmConfig.getScsihw());
    }

    // pool
    if (!StringUtils.isEmpty(ticket.getPoolId())
        && ticket.getVm() == null) {
      try {
        // This acts only as an existence check. If the pool cannot be fetched it is logged and the
        // VM is created without a pool.
        service.getPool(new GetPoolRequest(ticket.getPoolId()));
        restoreVmJsonConfig.addProperty("pool", ticket.getPoolId());
      } catch (Throwable e) {
        PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX, "Pool: {0} does not exist, exception: {1}", new Object[]{ticket.getPoolId(), e.getMessage()});
      }
    }

    // agent
    if (!StringUtils.isEmpty(vmConfig.getAgent())) {
      restoreVmJsonConfig.addProperty("agent", vmConfig.getAgent());
    }
    // bios
    if (!StringUtils.isEmpty(vmConfig.getBios())) {
      restoreVmJsonConfig.addProperty("bios", vmConfig.getBios());
    }
    // cpu
    if (!StringUtils.isEmpty(vmConfig.getCpu())) {
      // The emptiness of getCpu only gates this. The value sent is built from getVmCpuInfo and the
      // API version.
      String cpu = buildVmCpuInfo(vmConfig.getVmCpuInfo(), ticket.getApiVersion());
      restoreVmJsonConfig.addProperty("cpu", cpu);
    }

    // vga
    if (!StringUtils.isEmpty(vmConfig.getVga())) {
      restoreVmJsonConfig.addProperty("vga", vmConfig.getVga());
    }

    // cpulimit
    if (!StringUtils.isEmpty(vmConfig.getCpulimit())) {
      restoreVmJsonConfig.addProperty("cpulimit", vmConfig.getCpulimit());
    }

    // affinity
    if (!StringUtils.isEmpty(vmConfig.getAffinity())) {
      restoreVmJsonConfig.addProperty("affinity", vmConfig.getAffinity());
    }

    // machine
    if (!StringUtils.isEmpty(vmConfig.getMachine())) {
      // The machine type is sent only when getRecoverMachineType returns a value. Otherwise the
      // target default applies.
      String recoverMachineType = getRecoverMachineType(service, ticket.getNodeId(), vmConfig);
      if (recoverMachineType != null) {
        restoreVmJsonConfig.addProperty("machine", recoverMachineType);
      }
    }

    // spice enhancements
    if (!StringUtils.isEmpty(vmConfig.getSpiceEnhancements())) {
      restoreVmJsonConfig.addProperty("spice_enhancements", vmConfig.getSpiceEnhancements());
    }

    // vmstatestorage
    if (!StringUtils.isEmpty(vmConfig.getVmstatestorage())) {
      restoreVmJsonConfig.addProperty("vmstatestorage", vmConfig.getVmstatestorage());
    }

    // rng0
    if (!StringUtils.isEmpty(vmConfig.getRng0())) {
      restoreVmJsonConfig.addProperty("rng0", vmConfig.getRng0());
    }

    //audio0
    if (!StringUtils.isEmpty(vmConfig.getAudio0())) {
      restoreVmJsonConfig.addProperty("audio0", vmConfig.getAudio0());
    }

    //hotplug
    if (!StringUtils.isEmpty(vmConfig.getHotplug())) {
      restoreVmJsonConfig.addProperty("hotplug", vmConfig.getHotplug());
    }

    //tags
    if (!StringUtils.isEmpty(vmConfig.getTags())) {
      restoreVmJsonConfig.addProperty("tags", vmConfig.getTags());
    }

    //ciuser
    if (!StringUtils.isEmpty(vmConfig.getCiuser())) {
      restoreVmJsonConfig.addProperty("ciuser", vmConfig.getCiuser());
    }

    //cipassword
    if (!StringUtils.isEmpty(vmConfig.getCipassword())) {
      restoreVmJsonConfig.addProperty("cipassword", vmConfig.getCipassword());
    }

    //searchdomain
    if (!StringUtils.isEmpty(vmConfig.getSearchdomain())) {
      restoreVmJsonConfig.addProperty("searchdomain", vmConfig.getSearchdomain());
    }

    //nameserver
    if (!StringUtils.isEmpty(vmConfig.getNameserver())) {
      restoreVmJsonConfig.addProperty("nameserver", vmConfig.getNameserver());
    }

    //sshkeys
    if (!StringUtils.isEmpty(vmConfig.getSshkeys())) {
      restoreVmJsonConfig.addProperty("sshkeys", vmConfig.getSshkeys());
    }

    //ciupgrade
    if (!StringUtils.isEmpty(vmConfig.getCiupgrade())) {
      restoreVmJsonConfig.addProperty("ciupgrade", vmConfig.getCiupgrade());
    }

    //startup
    if (!StringUtils.isEmpty(vmConfig.getStartup())) {
      restoreVmJsonConfig.addProperty("startup", vmConfig.getStartup());
    }

    // startdate
    if (!StringUtils.isEmpty(vmConfig.getStartdate())) {
      restoreVmJsonConfig.addProperty("startdate", vmConfig.getStartdate());
    }

    // The last argument is true only when a new VM is being created.
    applyRestoreSmbios1(restoreVmJsonConfig, vmConfig.getSmbios1(), null == ticket.getVm());

    // These steps can throw NumberFormatException from Integer.parseInt on tablet, acpi, kvm,
    // localtime or numa. The catch releases the lock before wrapping the error as GENERIC.
    try {
      //sockets
      if (vmConfig.getSockets() > 0) {
        restoreVmJsonConfig.addProperty("sockets", vmConfig.getSockets());
      }

      //vcpus
      if (vmConfig.getVcpus() > 0) {
        restoreVmJsonConfig.addProperty("vcpus", vmConfig.getVcpus());
      }

      //cpuunits
      if (vmConfig.getCpuunits() > 0) {
        restoreVmJsonConfig.addProperty("cpuunits", vmConfig.getCpuunits());
      }

      //balloon
      if (vmConfig.getBalloon() != null && vmConfig.getBalloon() > -1) {
        restoreVmJsonConfig.addProperty("balloon", vmConfig.getBalloon());
      }

      //shares
      if (vmConfig.getShares() != null && vmConfig.getShares() > 0) {
        restoreVmJsonConfig.addProperty("shares", vmConfig.getShares());
      }

      if (ticket.sourceIsFrozenByManually()) {
        restoreVmJsonConfig.addProperty("freeze", 1);
      } else {
        restoreVmJsonConfig.addProperty("freeze", 0);
      }

      //tablet
      if (!StringUtils.isEmpty(vmConfig.getTablet())) {
        restoreVmJsonConfig.addProperty("tablet", Integer.parseInt(vmConfig.getTablet()));
      }

      //acpi
      if (!StringUtils.isEmpty(vmConfig.getAcpi())) {
        restoreVmJsonConfig.addProperty("acpi", Integer.parseInt(vmConfig.getAcpi()));
      }

      //kvm
      if (!StringUtils.isEmpty(vmConfig.getKvm())) {
        restoreVmJsonConfig.addProperty("kvm", Integer.parseInt(vmConfig.getKvm()));
      }

      //local time
      if (!StringUtils.isEmpty(vmConfig.getLocaltime())) {
        restoreVmJsonConfig.addProperty("localtime", Integer.parseInt(vmConfig.getLocaltime()));
      }

      //numa
      if (!StringUtils.isEmpty(vmConfig.getNuma())) {
        restoreVmJsonConfig.addProperty("numa", Integer.parseInt(vmConfig.getNuma()));
      }

      // Both options are added only when VersionComparator.isAboveOrEqual91 accepts the API
      // version stored on the ticket.
      if (VersionComparator.isAboveOrEqual91(ticket.getApiVersion())) {
        if (!StringUtils.isEmpty(vmConfig.getIntelTdx())) {
          restoreVmJsonConfig.addProperty("intel-tdx", vmConfig.getIntelTdx());
        }

        if (!StringUtils.isEmpty(vmConfig.getAmdSev())) {
          restoreVmJsonConfig.addProperty("amd-sev", vmConfig.getAmdSev());
        }
      }

      // The replica is always configured not to start on boot, whatever the source setting.
      restoreVmJsonConfig.addProperty("onboot", 0);

    } catch (Exception ex) {
      transporter.getLock().unlock();
      throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC, ex);
    }

    // Collectors.toMap throws IllegalStateException on duplicate NIC names and
    // NullPointerException on a null MAC.
    Map<String, String> sourceNicsMap = vmConfig.getNetworks().stream().collect(Collectors.toMap(item -> item.getName(), item -> item.getMac()));
    for (VirtualNic virtualNic : vmConfig.getNetworks()) {
      // The lookup is by the source NIC's MAC. A miss leaves the bridge option out of the NIC
      // string.
      String restoreNicUuid = ticket.getNicsMap().get(virtualNic.getMac());

      boolean isSameNic = false;
      if (currentTargetVmConfig != null && currentTargetVmConfig.getNetworks() != null) {
        for (VirtualNic currentNic : currentTargetVmConfig.getNetworks()) {
          // Short-circuit order means resolveVlanTagOrFail is called only after name, MAC and
          // bridge already match. A NIC that matches on all four is kept as it is on the target
          // and is not written into the config.
          if (currentNic.getName().equals(virtualNic.getName())
                  && currentNic.getMac().equals(virtualNic.getMac())
                  && isSameBridge(currentNic.getBridge(), restoreNicUuid)
                  && isSameTag(currentNic.getTag(), resolveVlanTagOrFail(ticket, transporter, virtualNic))) {
            isSameNic = true;
            break;
          }
        }
      }

      if (isSameNic) {
        continue;
      }

      // With MAC generation, only the model is sent, so the NIC gets a fresh MAC. Otherwise the
      // NIC's uuid string is the base and options are appended as ",key=value".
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

      restoreVmJsonConfig.addProperty(virtualNic.getName(), restoreNicConfig);
    }

    /**
     * count disks to recovery
     * to wait till disks to recover will not be appeared in Vm config on Proxmox
     */
    int sumDisksToRecover = 0;
    boolean hasNewEfiDisk = false;
    boolean resizeEfiDiskWithQcowFormat = false;
    HashMap<String, String> skippedReplicatedDiskMap = new HashMap<String, String>();
    // Keyed by disk name. A duplicate name makes toMap throw IllegalStateException.
    HashMap<String, String> sourceDisksMap = (HashMap<String, String>) vmConfig.getDisks()
            .stream()
            .collect(Collectors.toMap(item -> item.getName(), item -> item.getUuid()));
    for (VirtualDisk virtualDisk : vmConfig.getDisks()) {
      // Disks with no storage are ignored completely: they are neither configured, counted nor
      // marked for detaching.
      if (virtualDisk.getStorage() == null || virtualDisk.getStorage().isEmpty()) {
        continue;
      }
      // skip disks not selected for recovery and add their names to the map for removal

      if (!ticket.getDisksMap().containsKey(virtualDisk.getUuid()) && StringUtils.isEmpty(virtualDisk.getMedia())) {
        skippedReplicatedDiskMap.put(virtualDisk.getName(), virtualDisk.getUuid());
        continue;
      }
      String restoreDiskConfig = "";

      boolean isSameDisk = false;
      try {
        // looking for disk on target vm with the same name
        if (currentTargetVmConfig != null && currentTargetVmConfig.getDisks() != null) {
          for (VirtualDisk currentDisk : currentTargetVmConfig.getDisks()) {
            // Any CD-ROM already on the target counts as a match, whatever its name. efidisk0 and
            // tpmstate0 match on name plus target storage alone. Other disks must also have the
            // same size, so a resized source disk is sent again.
            if (!StringUtils.isEmpty(virtualDisk.getMedia()) && virtualDisk.getMedia().equals("cdrom")) {
              if (!StringUtils.isEmpty(currentDisk.getMedia()) && currentDisk.getMedia().equals("cdrom")) {
                isSameDisk = true;
                break;
              }
            } else if (currentDisk.getName().equals(virtualDisk.getName())
                    && ticket.getDisksMap().get(virtualDisk.getUuid()) != null
                    && currentDisk.getStorage().contains(ticket.getDisksMap().get(virtualDisk.getUuid()))) {
              if (currentDisk.getName().equals("efidisk0") || currentDisk.getName().equals("tpmstate0")) {
                isSameDisk = true;
                break;
              } else if (currentDisk.getSize().equals(virtualDisk.getSize())) {
                isSameDisk = true;
                break;
              }
            }
          }
        }

        // A matching disk is left untouched on the target and is not counted toward the disks the
        // later wait expects.
        if (isSameDisk) {
          continue;
        }

        String cdromConfig = "";
        if (!StringUtils.isEmpty(virtualDisk.getMedia()) && virtualDisk.getMedia().equals("cdrom")) {
          if (virtualDisk.getUuid().toLowerCase().contains("cloudinit")) {
            // Cloud-init is attached on the storage of whichever disksMap entry the iterator
            // returns first, giving "<storage>:cloudinit,media=cdrom". An empty disksMap throws
            // NoSuchElementException, which the catch turns into a GENERIC failure. CD-ROMs are
            // never added to sumDisksToRecover.
            cdromConfig = ticket.getDisksMap().entrySet().iterator().next().getValue() + ":cloudinit,media=cdrom";
          } else {
            cdromConfig = "none,media=cdrom";
          }

          restoreVmJsonConfig.addProperty(virtualDisk.getName(), cdromConfig);
          continue;
        }
        // On an update, a non-CD-ROM cloud-init disk is never re-sent.
        if (null != ticket.getVm() && virtualDisk.getUuid().toLowerCase().contains("cloudinit")) {
          continue;
        }

        String targetStorageName = ticket.getDisksMap().get(virtualDisk.getUuid());
        Storage targetStorage = service.getStorageConfig(targetStorageName);
        if (targetStorage == null)
          throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC, "Empty target storage info");
        String diskFormat = targetStorage.isQcow2Supported() ? "qcow2" : "raw";

        if (virtualDisk.getName().equals("efidisk0")) {
          // EFI disks are allocated as "<storage>:0" with the target format, not sized from the
          // source.
          restoreDiskConfig = targetStorageName + ":0";
          String format = ",format=" + diskFormat;
          restoreDiskConfig += format;
          if (!StringUtils.isEmpty(virtualDisk.getEfiType())) {
            restoreDiskConfig += ",efitype=" + virtualDisk.getEfiType();
          }
          if (!StringUtils.isEmpty(virtualDisk.getPreEnrolledKeys())){
            restoreDiskConfig += ",pre-enrolled-keys=" + virtualDisk.getPreEnrolledKeys();
          }
          hasNewEfiDisk = true;
          // The flag is set only for a non-qcow2 source EFI disk whose size is strictly between
          // 528 and 4096 (KB, matching the bytes / 1024 stored later), going to a qcow2 target. It
          // makes the later resize at least 4194304 bytes, which is 4 MiB.
          if (!virtualDisk.getFormat().equalsIgnoreCase("qcow2") && virtualDisk.getSize() > 528L &&
                  virtualDisk.getSize() < 4096L)  {
            resizeEfiDiskWithQcowFormat = diskFormat.equalsIgnoreCase("qcow2");
          }
        } else if (virtualDisk.getName().equals("tpmstate0")) {
          restoreDiskConfig = targetStorageName + ":1";
          // The tpmstate0 format option is added only under the same version check. The allocation
          // is always "<storage>:1".
          if (VersionComparator.isAboveOrEqual91(ticket.getApiVersion())) {
            String format = ",format=" + diskFormat;
            restoreDiskConfig += format;
          }
          restoreDiskConfig += buildTpmStateVersionOption(virtualDisk.getVersion());
        } else {
          // The size is aligned for the target storage before it is turned into the allocation
          // size.
          long sizeKb = alignSizeKbForStorage(virtualDisk.getSize(), targetStorage);
          restoreDiskConfig = targetStorageName + ":" + formatDiskAllocSizeGb(sizeKb, targetStorage);
          String format = ",format=" + diskFormat;
          restoreDiskConfig += format;
          // add the other disk properties that are not empty
          if (!StringUtils.isEmpty(virtualDisk.getCache())) restoreDiskConfig += ",cache=" + virtualDisk.getCache();
          if (!StringUtils.isEmpty(virtualDisk.getAio())) restoreDiskConfig += ",aio=" + virtualDisk.getAio();
          if (!StringUtils.isEmpty(virtualDisk.getDiscard()))
            restoreDiskConfig += ",discard=" + virtualDisk.getDiscard();
          if (!StringUtils.isEmpty(virtualDisk.getIopsRd())) restoreDiskConfig += ",iops_rd=" + virtualDisk.getIopsRd();
          if (!StringUtils.isEmpty(virtualDisk.getIopsRdMax())) restoreDiskConfig += ",iops_rd_max=" + virtualDisk.getIopsRdMax();
          if (!StringUtils.isEmpty(virtualDisk.getIopsWr())) restoreDiskConfig += ",iops_wr=" + virtualDisk.getIopsWr();
          if (!StringUtils.isEmpty(virtualDisk.getIopsWrMax())) restoreDiskConfig += ",iops_wr_max=" + virtualDisk.getIopsWrMax();
          if (!StringUtils.isEmpty(virtualDisk.getIoThread())) restoreDiskConfig += ",iothread=" + virtualDisk.getIoThread();
          if (!StringUtils.isEmpty(virtualDisk.getMbpsRd())) restoreDiskConfig += ",mbps_rd=" + virtualDisk.getMbpsRd();
          if (!StringUtils.isEmpty(virtualDisk.getMbpsRdMax()))
            restoreDiskConfig += ",mbps_rd_max=" + virtualDisk.getMbpsRdMax();
          if (!StringUtils.isEmpty(virtualDisk.getMbpsWr())) restoreDiskConfig += ",mbps_wr=" + virtualDisk.getMbpsWr();
          if (!StringUtils.isEmpty(virtualDisk.getMbpsWrMax()))
            restoreDiskConfig += ",mbps_wr_max=" + virtualDisk.getMbpsWrMax();
          if (!StringUtils.isEmpty(virtualDisk.getReplicate()))
            restoreDiskConfig += ",replicate=" + virtualDisk.getReplicate();
          if (!StringUtils.isEmpty(virtualDisk.getRo())) restoreDiskConfig += ",ro=" + virtualDisk.getRo();
          if (!StringUtils.isEmpty(virtualDisk.getSsd())) restoreDiskConfig += ",ssd=" + virtualDisk.getSsd();
        }
      } catch (Throwable ex) {
        transporter.getLock().unlock();
        throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC, ex);
      }

      restoreVmJsonConfig.addProperty(virtualDisk.getName(), restoreDiskConfig);
      // Only disks actually added to the config are counted. waitForDisksCreationComplete waits
      // for this number, so counting skipped or CD-ROM entries would make it wait for disks that
      // never appear.
      ++sumDisksToRecover;
    }

    // cloud-init ip configs
    for (CloudInitIpconfig cloudInitIpconfig : vmConfig.getCloudInitIpconfigs()) {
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
      // For example "ip=dhcp,gw=…". If every field is empty, an empty string is still sent for
      // that ipconfig key.
      String restoreCloudInitIpconfig = String.join(",", restoreCloudInitIpconfigAttributes);
      restoreVmJsonConfig.addProperty("ipconfig" + cloudInitIpconfig.getNum(), restoreCloudInitIpconfig);
    }

    // serial ports, usb and hostpci devices
    for (SerialPort serialPort : vmConfig.getSerialPorts()) {
      restoreVmJsonConfig.addProperty("serial" + serialPort.getNum(), serialPort.getValue());
    }
    for (USBDevice usbDevice : vmConfig.getUsbDevices()) {
      restoreVmJsonConfig.addProperty("usb" + usbDevice.getNum(), usbDevice.getValue());
    }
    for (HostPCI hostPCI : vmConfig.getHostPCIs()) {
      restoreVmJsonConfig.addProperty("hostpci" + hostPCI.getNum(), hostPCI.getValue());
    }
    // no protection while the VM is being configured
    restoreVmJsonConfig.addProperty("protection", 0);

    try {
      ProxmoxHttpResponse response = null;

      if (ticket.getVm() == null) {
        response = service.createVirtualMachine(ticket.getNodeId(), restoreVmJsonConfig.toString());
      } else {
        int counter = 0;
        boolean isReady = false;
        // Polls 60 times with 5000 ms between checks, so it waits at most 60 × 5 s = 300 s. Only a
        // "rollback" lock causes a wait; any other lock value counts as ready and the update goes
        // ahead.
        while (!isReady && counter < 60) { // wait up to 5 minutes for target unlock
          GetVirtualMachineConfigResponse getCurrentReplicaVmConfigResponse = service.getVirtualMachineConfig(
                  new GetVirtualMachineConfigRequest(ticket.getNodeId(), Long.parseLong(vmId)));
          VirtualMachineConfig currentReplicaVmConfig = getCurrentReplicaVmConfigResponse.getVmConfig();
          if (currentReplicaVmConfig.getLock() != null && currentReplicaVmConfig.getLock().equalsIgnoreCase("rollback")) {
            // An InterruptedException from the sleep is caught by the Throwable handler at the
            // end, which releases the lock.
            Thread.sleep(5000);
            ++counter;
          } else {
            isReady = true;
          }
        }

        if (!isReady) {
          throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED,
                  "Replica VM is locked by snapshot rollback action");
        }

        response = service.updateVirtualMachine(ticket.getNodeId(), vmId, restoreVmJsonConfig.toString());
      }

      // An error status from create or update aborts the run before any cleanup, disk wait or
      // resize.
      if (service.isErrorCode(response.getStatusCode())) {
        throw new ProxmoxActionException(ticket.getVm() == null ?
                ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED :
                ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, response.getReason());
      }

      /**
       * wait till all disk recovered
       */
      GetVirtualMachineConfigResponse targetVm = waitForDisksCreationComplete(sumDisksToRecover, service, ticket.getNodeId(), vmId);
      // A null config after the disk wait is treated as a failed create or update.
      if (targetVm == null) {
        transporter.getLock().unlock();
        throw new ProxmoxActionException(ticket.getVm() == null ?
                ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED :
                ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, "Target VM config is empty");
      }

      /*
       * remove not used nic from VM
       */
      List<VirtualNic> targetNicsToRemoval = new ArrayList<VirtualNic>();
      if (targetVm.getVmConfig() != null && targetVm.getVmConfig().getNetworks() != null) {
        for (VirtualNic virtualNic : targetVm.getVmConfig().getNetworks()) {
          // Target NICs whose names are absent from the source are removed. A failed removal is
          // only logged and does not fail the replication.
          if (!sourceNicsMap.containsKey(virtualNic.getName())) {
            targetNicsToRemoval.add(virtualNic);
          }
        }
      }
      if (!targetNicsToRemoval.isEmpty()) {
        for (VirtualNic virtualNic : targetNicsToRemoval) {
          try {
            NetworkRequest removeNetworkRequest = new NetworkRequest();
            removeNetworkRequest.setNode(targetVm.getVmConfig().getNode());
            removeNetworkRequest.setVmId(targetVm.getVmConfig().getVmId().toString());
            removeNetworkRequest.setNetworkProtocol(virtualNic.getName());

            ProxmoxHttpResponse removeNetworkResponse = service.removeNetworkFromVm(removeNetworkRequest);

            if (service.isErrorCode(removeNetworkResponse.getStatusCode())) {
              PluginInfoService.getService().
                      warn(PluginInfoService.Component.PROXMOX,
                              "Can not remove network: {0} {1} to Vm: {2}, node: {3}",
                              new Object[]{virtualNic.getName(), virtualNic.getUuid(), vmId, ticket.getNodeId()});
            }
          } catch (Exception ex) {
            PluginInfoService.getService().
                    error(PluginInfoService.Component.PROXMOX,
                            "Can not remove network: {0} {1} to Vm: {2}, node: {3}",
                            new Object[]{virtualNic.getName(), virtualNic.getUuid(), vmId, ticket.getNodeId()});
            PluginInfoService.getService().
                    error(PluginInfoService.Component.PROXMOX, ex.toString(), new Object[0]);
          }
        }
      }

      /**
       * remove not used or non recovered for a job disks from VM
       */
      HashMap<String, String> targetDiskToRemoveMap = new HashMap<String, String>();
      // On failback nothing is detached. Otherwise, target disks whose names are absent from the
      // source, or whose disks were deselected, are detached. Failures are only logged.
      if (!ticket.isFailback() && targetVm.getVmConfig() != null
              && targetVm.getVmConfig().getDisks() != null) {
        for (VirtualDisk virtualDisk : targetVm.getVmConfig().getDisks()) {
          if (!sourceDisksMap.containsKey(virtualDisk.getName())) {
            targetDiskToRemoveMap.put(virtualDisk.getName(), virtualDisk.getUuid());
          } else {
            if (skippedReplicatedDiskMap.containsKey(virtualDisk.getName())) {
              targetDiskToRemoveMap.put(virtualDisk.getName(), virtualDisk.getUuid());
            }
          }
        }
      }
      if (!targetDiskToRemoveMap.isEmpty()) {
        for (Map.Entry<String, String> diskToRemove : targetDiskToRemoveMap.entrySet()) {
          VirtualDiskRequest detachRequest = new VirtualDiskRequest();
          detachRequest.setNode(ticket.getNodeId());
          detachRequest.setVmId(vmId);
          detachRequest.setDiskProtocol(diskToRemove.getKey());

          ProxmoxHttpResponse detachDiskResponse = service.detachDiskFromVm(detachRequest);

          if (service.isErrorCode(detachDiskResponse.getStatusCode())) {
            PluginInfoService.getService().
                    warn(PluginInfoService.Component.PROXMOX,
                            "Can not detach disk: {0} {1} to Vm: {2}, node: {3}",
                            new Object[]{diskToRemove.getKey(), diskToRemove.getValue(), vmId, ticket.getNodeId()});
          }
        }
      }

      /*
       * remove target VM unused disks that exist neither on the source VM nor in any target VM snapshot,
       * except on failback
       */
      if (!ticket.isFailback() && targetVm.getVmConfig().getUnusedDisks().size() > 0) {
        List<com.company.product.libs.proxmox.model.Snapshot> targetSnapshots = service.getVmSnapshots(ticket.getNodeId(), targetVm.getVmConfig().getVmId().toString());
        List<String> sourceUnusedDisks = vmConfig.getUnusedDisks().stream().map(VirtualDisk::getName).collect(Collectors.toList());
        for (VirtualDisk targetUnusedDisk : targetVm.getVmConfig().getUnusedDisks()) {
          if (!sourceUnusedDisks.contains(targetUnusedDisk.getName()) &&
                  !service.isDiskSnapshotExists(ticket.getNodeId(), targetVm.getVmConfig().getVmId().toString(),
                          null, targetSnapshots, targetUnusedDisk)) {
            VirtualDiskRequest deleteRequest = new VirtualDiskRequest();
            deleteRequest.setNode(ticket.getNodeId());
            deleteRequest.setVmId(vmId);
            deleteRequest.setDiskProtocol(targetUnusedDisk.getName());

            ProxmoxHttpResponse detachDiskResponse = service.detachDiskFromVm(deleteRequest);

            if (service.isErrorCode(detachDiskResponse.getStatusCode())) {
              PluginInfoService.getService().
                      warn(PluginInfoService.Component.PROXMOX,
                              "Can not delete disk: {0} {1} to Vm: {2}, node: {3}",
                              new Object[]{targetUnusedDisk.getName(), targetUnusedDisk.getUuid(), vmId, ticket.getNodeId()});
            }
          }
        }
      }

      if (hasNewEfiDisk) {
        final VirtualDisk efiTargetDisk = targetVm.getVmConfig().getDisks()
                .stream().filter(disk -> disk.getName().equals("efidisk0")).findFirst().orElse(null);

        if (null != efiTargetDisk) {
          // get() cannot fail here, because hasNewEfiDisk is set only while iterating source disks
          // named efidisk0.
          final VirtualDisk efiSourceDisk = vmConfig.getDisks()
                  .stream().filter(disk -> disk.getName().equals("efidisk0")).findFirst().get();

          long efiCopyBytes = resolveEfiCopyCapacityBytes(ticket, efiSourceDisk);
          long efiTargetBytes = resolveEfiTargetCapacityBytes(service, ticket.getNodeId(), efiTargetDisk);

          // The EFI disk is only ever grown, never shrunk. Example: copy 540672 bytes, target
          // 131072 bytes, flag set gives max(540672, 4194304) = 4194304.
          if (efiTargetBytes < efiCopyBytes) {
            long resizeToBytes = resizeEfiDiskWithQcowFormat ?
                    Math.max(efiCopyBytes, 4194304L) : efiCopyBytes;
            String resizeToStr = formatEfiResizeSize(resizeToBytes);

            PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX,
                    "Resizing replica efidisk0 of Vm {0} from {1} to {2} bytes (copy capacity {3})",
                    new Object[]{targetVm.getVmConfig().getVmId().toString(), efiTargetBytes, resizeToBytes, efiCopyBytes});

            VirtualDiskRequest resizeEfiDiskRequest = new VirtualDiskRequest();
            resizeEfiDiskRequest.setNode(ticket.getNodeId());
            resizeEfiDiskRequest.setVmId(targetVm.getVmConfig().getVmId().toString());
            resizeEfiDiskRequest.setDiskProtocol("efidisk0");
            resizeEfiDiskRequest.setSize(resizeToStr);

            ProxmoxHttpResponse resizeVmDiskResponse = service.resizeVmDisk(resizeEfiDiskRequest);

            if (service.isErrorCode(resizeVmDiskResponse.getStatusCode())) {
              PluginInfoService.getService().
                      error(PluginInfoService.Component.PROXMOX,
                              "Can not resize efidisk0: {0} for Vm: {1}, node: {2}",
                              new Object[]{resizeEfiDiskRequest.getDiskProtocol(), resizeEfiDiskRequest.getVmId(), resizeEfiDiskRequest.getNode()});
              throw new ProxmoxActionException(ticket.getVm() == null ?
                      ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED :
                      ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, resizeVmDiskResponse.getReason());
            }

            efiTargetDisk.setOriginalSizeStr(resizeToStr);
            // Updates the returned target config so the caller sees the new size. The size is kept
            // in KB, so 4194304 / 1024 = 4096.
            efiTargetDisk.setSize(resizeToBytes / 1024);
          }
        }
      }
      /*
       * protect it, if it was protected
       */
      int vmProtectionMode = StringUtils.isEmpty(vmConfig.getProtection()) ? 0 : Integer.parseInt(vmConfig.getProtection());
      if (vmProtectionMode > 0) {

        ProxmoxHttpResponse setVmProtectionModeResponse = service.setVmProtectionMode(
                new VirtualMachineRequest(ticket.getNodeId(), targetVm.getVmConfig().getVmId().toString()), vmProtectionMode);

        if (service.isErrorCode(setVmProtectionModeResponse.getStatusCode())) {
          PluginInfoService.getService().
                  error(PluginInfoService.Component.PROXMOX,
                          "Can not set protection mode: {0} to Vm: {1}, node: {2}",
                          new Object[]{vmProtectionMode, targetVm.getVmConfig().getVmId().toString(),
                                  targetVm.getVmConfig().getNode()});
          throw new ProxmoxActionException(
                  ticket.getVm() == null ? ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED :
                          ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, setVmProtectionModeResponse.getReason());
        }
      }

      transporter.getLock().unlock();
      return targetVm;

    } catch (Throwable ex) {
      transporter.getLock().unlock();
      throw new ProxmoxActionException(ticket.getVm() == null ?
              ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED :
              ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, ex);
    }
  }
}
