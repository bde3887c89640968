package com.ralvidex.nbr.controller.hyperv.utils;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.hyperv.backup.remote.protocol.HypervBackup;
import com.ralvidex.nbr.controller.hyperv.execution.HypervActionException;
import intel.management.wsman.constants.HypervTypes;
import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;
import intel.management.wsman.core.model.cim.CIM_SettingData;
import intel.management.wsman.core.model.hyperv.Msvm_BootSourceSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_EthernetPortAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_StorageAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualEthernetSwitchSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualHardDiskSettingData;
import intel.management.wsman.core.model.hyperv.services.Msvm_ImageManagementService;
import intel.management.wsman.core.model.hyperv.services.Msvm_VirtualSystemManagementService;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.services.HypervService;
import intel.management.wsman.core.system.ManagedReference;
import intel.management.wsman.core.util.DeserializeContext;
import intel.management.wsman.core.util.SerializationHelper;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

public class Vm {

    /**
     * Replicates a backed-up VM's device layout onto a target VM and returns the target's instance
     * ID. It creates or reuses the VM base, then works in ordered phases: map controllers and
     * adapters, add, remove or modify drives and connections, create and attach virtual disks,
     * then patch boot order and connection feature settings. Boot-order and feature-setting
     * failures are only logged; other Hyper-V failures trigger the cleanup in the finally block.
     */
    public static String replicateVmFromBackup(
            HypervBackup.Vm backup, OperationTicket ticket, HypervService service
    ) throws ActionException {
        boolean passed = true;
        Msvm_ComputerSystem target = null;
        // Paths of virtual hard disks created by this call. Each path is recorded right after
        // creation so a later failure can delete the file again.
        ArrayList<String> disksCleanup = new ArrayList<>();
        try {
            Msvm_VirtualSystemManagementService vms = service.getVirtualSystemManagementService();

            // building device tree
            ticket.setDeviceTree(buildDeviceTreeFromBackup(backup.getDevicesList()));

            // replicating VM base
            target = replicateBaseFromBackup(vms, backup, ticket, service);

            // build topology tree for target vm
            List<? extends CIM_ResourceAllocationSettingData> targetDevices =
                    target.getAllResourceAllocationSettingData();
            Map<String, List<String>> targetTree = buildDeviceTree(targetDevices);

            // operations lists
            ArrayList<ManagedReference> removed = new ArrayList<>();
            ArrayList<CIM_ResourceAllocationSettingData> added = new ArrayList<>();
            ArrayList<CIM_ResourceAllocationSettingData> modified = new ArrayList<>();

            // map source controllers (initial set)
            int controllerTargetIndex = 3;
            // The array has one slot per backed-up device, so a type-5 address or the count of
            // type-6 controllers must stay below the total device count.
            String[] controllers = new String[backup.getDevicesCount()];
            ArrayList<String> nics = new ArrayList<>();

            // index of added target device -> source network connection
            HashMap<Integer, HypervBackup.Vm.Resource> sourceConnections = new HashMap<>();
            for (HypervBackup.Vm.Resource deviceBackup: backup.getDevicesList()) {
                // map controllers
                if (5 == deviceBackup.getResourceType()) {
                    // A non-numeric address throws NumberFormatException, which none of the catch
                    // blocks below handle.
                    Integer address = Integer.parseInt(deviceBackup.getAddress());
                    controllers[address] = deviceBackup.getInstanceId();
                } else if (1 == deviceBackup.getResourceType()
                        && "Microsoft:Hyper-V:Virtual Diskette Controller".equals(deviceBackup.getOtherResourceType())) {
                    controllers[2] = deviceBackup.getInstanceId();
                } else if (6 == deviceBackup.getResourceType()) {
                    controllers[controllerTargetIndex++] = deviceBackup.getInstanceId();
                } else if (10 == deviceBackup.getResourceType()) {
                    nics.add(deviceBackup.getInstanceId());
                }
            }

            // map controllers (target set) - find controllers mapping
            int nicTargetIndex = 0;
            // Reset to 3 so that the n-th type-6 controller on the target is paired with the n-th
            // one from the source. The pairing relies on both lists giving these controllers in
            // the same order.
            controllerTargetIndex = 3;
            // Maps a source instance ID to the instance ID and class name of the matching target
            // device. Later passes use this to set the parent reference of newly added devices.
            HashMap<String, Pair<String, String>> parentsMapping = new HashMap<>();
            for (CIM_ResourceAllocationSettingData dev : target.getAllResourceAllocationSettingData()) {
                if (5 == dev.getResourceType()) {
                    Integer address = Integer.parseInt(dev.getAddress());
                    // A target controller at an address with no source controller gets no mapping.
                    if (null != controllers[address])
                        parentsMapping.put(controllers[address], Pair.of(dev.getInstanceID(), dev.getClass().getSimpleName()));
                } else if (6 == dev.getResourceType()) {
                    parentsMapping.put(controllers[controllerTargetIndex], Pair.of(dev.getInstanceID(), dev.getClass().getSimpleName()));
                    controllerTargetIndex++;
                } else if (1 == dev.getResourceType()
                        && "Microsoft:Hyper-V:Virtual Diskette Controller".equals(dev.getOtherResourceType())) {
                    if (null != controllers[2]) {
                        parentsMapping.put(controllers[2], Pair.of(dev.getInstanceID(), dev.getClass().getSimpleName()));
                    }
                } else if (10 == dev.getResourceType()) {
                    // Adapters are paired by position. The target must not list more type-10
                    // devices than the source, or nics.get throws.
                    parentsMapping.put(nics.get(nicTargetIndex++), Pair.of(dev.getInstanceID(), dev.getClass().getSimpleName()));
                }
            }

            // add/remove devices (base)
            int nId = 0;
            for (HypervBackup.Vm.Resource deviceBackup : backup.getDevicesList()) {
                String parentInstanceId = deviceBackup.getParent();
                if (null == parentInstanceId || parentInstanceId.isEmpty()) {
                    continue;
                }

                HypervBackup.Vm.Resource deviceBackupParent = backup.getDevicesList().stream()
                        .filter(val -> parentInstanceId.equals(val.getInstanceId()))
                        .findFirst().orElse(null);
                if (null == deviceBackupParent) {
                    continue;
                }

                String parentClass = Vm.deviceKey(deviceBackupParent);
                // Position of the parent among source devices of the same class. targetTree is
                // indexed the same way, so the n-th source controller of a class maps to the n-th
                // target one.
                int parentId = ticket.findDevice(parentClass, parentInstanceId);
                Pair<String, String> parent = parentsMapping.get(deviceBackup.getParent());

                if (15 == deviceBackup.getResourceType()
                        || 16 == deviceBackup.getResourceType()) {
                    // The parent must exist on the target at the same position. Otherwise the
                    // device cannot be placed, and the whole replication fails.
                    if (false == targetTree.containsKey(parentClass) || parentId >= targetTree.get(parentClass).size()) {
                        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Missing parent device");
                    }

                    String targetParent = targetTree.get(parentClass).get(parentId);
                    CIM_ResourceAllocationSettingData target1 = Vm.findByParent(targetParent, deviceBackup.getAddressOnParent(), targetDevices);
                    // A device of a different resource type sitting at the same address is queued
                    // for removal and replaced by a new one.
                    if (null != target1 && false == target1.getResourceType().equals(deviceBackup.getResourceType())) {
                        removed.add(service.newReference(deviceBackup.getClass().getSimpleName(), target1.getInstanceID()));
                        target1 = null;
                    }

                    if (null == target1) {
                        // The device object is created reflectively from the class name stored in
                        // the backup. Class lookup and instantiation failures are caught below and
                        // start cleanup.
                        target1 = (CIM_ResourceAllocationSettingData) Class.forName(deviceBackup.getType()).newInstance();
                        Vm.restore(deviceBackup, target1, ticket);
                        target1.setParent(service.parentReference("http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/v2/", parent.getRight(), targetParent));
                        added.add(target1);
                        nId++;
                    }
                }
                else if (33 == deviceBackup.getResourceType()) {
                    // Network adapter connections
                    if (false == targetTree.containsKey(parentClass)
                            || parentId >= targetTree.get(parentClass).size()) {
                        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Missing parent device");
                    }

                    // findout connection and host resource
                    String mac = backup.getDevicesList().stream()
                            .filter(val -> deviceBackup.getParent().equals(val.getInstanceId()))
                            .map(HypervBackup.Vm.Resource::getAddress)
                            .findFirst().orElse(null);
                    // The adapter address is normalised before the NicsMap lookup. A MAC with no
                    // entry leaves targetNetworkSetting null, which disconnects the connection
                    // below.
                    mac = StringUtils.macAddress(mac);

                    Msvm_VirtualEthernetSwitchSettingData targetNetworkSetting = null;
                    if (null != ticket.getNicsMap().get(mac)) {
                        try {
                            targetNetworkSetting =
                                    SerializationHelper.deserialize(Msvm_VirtualEthernetSwitchSettingData.class,
                                            service.newReference(Msvm_VirtualEthernetSwitchSettingData.class.getSimpleName(), ticket.getNicsMap().get(mac)).get(),
                                            DeserializeContext.create(service.getConnection()));
                        } catch (Exception e) {
                            PluginInfoService.getService().warn(PluginInfoService.Component.HYPERV,
                                    "Failed to get EthernetSwitch " + ticket.getNicsMap().get(mac), e);
                            // If the switch cannot be read, this connection is skipped completely
                            // and the target keeps its current state. Only a warning is logged.
                            continue;
                        }
                    }

                    String targetParent = targetTree.get(parentClass).get(parentId);
                    CIM_ResourceAllocationSettingData target1 = Vm.findByParent(targetParent, null, targetDevices);

                    if (null != target1) {
                        // The connection is left alone only when it already points at the same
                        // switch. A missing host resource, or no mapped switch, always sends it to
                        // modify.
                        if (target1.getHostResource() == null || targetNetworkSetting == null ||
                                !targetNetworkSetting.getVirtualSystemIdentifier().equals(StringUtils.extractParentName(target1.getHostResource()[0]))) {
                            modified.add(target1);
                        } else {
                            continue;
                        }
                    } else {
                        target1 = service.getEthernetPortAllocationTemplate();
                        target1.setParent(service.parentReference("http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/v2/",
                                deviceBackupParent.getClass().getSimpleName(), targetParent));
                        for (Attribute.HypervAttributeDescriptor attribute : Attribute.RESOURCE_ATTRIBUTES) {
                            Attribute.replicateByBackupIfNeeded(attribute, deviceBackup, target1, target1, ticket);
                        }
                        added.add(target1);
                        // Remembers which added entry is a new connection, keyed by its index in
                        // the add result, so its feature settings can be copied after the devices
                        // exist.
                        sourceConnections.put(nId++, deviceBackup);
                        if (target1 instanceof Msvm_EthernetPortAllocationSettingData) {
                            ((Msvm_EthernetPortAllocationSettingData)target1).setEnabledState(2);
                        }
                    }

                    // This runs after target1 was placed in added or modified. Those lists hold
                    // the same object, so the host resource and state set here still reach the add
                    // or modify call.
                    if (targetNetworkSetting != null) {
                        target1.setHostResource(service.parentReferenceByName(HypervTypes.HYPERV_TYPE.MSVM_VIRTUAL_ETHERNET_SWITCH,
                                targetNetworkSetting.getVirtualSystemIdentifier()));
                        ((Msvm_EthernetPortAllocationSettingData)target1).setEnabledState(2);
                    }
                    else {
                        // With no mapped switch, the host resource is cleared and the other
                        // enabled state is used.
                        if (target1.getHostResource() != null) {
                            target1.clearHostResource();
                        }
                        ((Msvm_EthernetPortAllocationSettingData)target1).setEnabledState(3);
                    }
                } else if (17 == deviceBackup.getResourceType()) {
                    if (false == targetTree.containsKey(parentClass)
                            || parentId >= targetTree.get(parentClass).size()) {
                        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Missing parent device");
                    }

                    String address = deviceBackup.getAddressOnParent();
                    CIM_ResourceAllocationSettingData target1 = null;
                    String targetParent = null;

                    if (null != targetTree.get(parentClass)) {
                        targetParent = targetTree.get(parentClass).get(parentId);
                        target1 = Vm.findByParent(targetParent, address, targetDevices);
                    }

                    // DisksMap is keyed by drive label. A label without an entry means the drive
                    // and its storage are removed from the target.
                    if (false == ticket.getDisksMap().containsKey(deviceBackup.getLabel())) {
                        // Disk shouldn't exist on destination
                        if (null == target1)
                            continue;

                        // The storage resource is a child of the drive and is looked up by the
                        // drive's instance ID. It is queued ahead of the drive itself.
                        Msvm_StorageAllocationSettingData resource = (Msvm_StorageAllocationSettingData)
                                Vm.findByParent(target1.getInstanceID(), null, targetDevices);
                        if (null != resource) {
                            removed.add(service.newReference(resource.getClass().getSimpleName(), resource.getInstanceID()));
                        }

                        removed.add(service.newReference(target1.getClass().getSimpleName(), target1.getInstanceID()));
                    } else {
                        // Disk should exist on destination
                        if (null == target1) {
                            target1 = service.getDiskResourceTemplate();
                            for (Attribute.HypervAttributeDescriptor attribute : Attribute.RESOURCE_ATTRIBUTES) {
                                Attribute.replicateByBackupIfNeeded(attribute, deviceBackup, target1, target1, ticket);
                            }
                            target1.setParent(service.parentReference("http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/v2/", parent.getRight(), targetParent));
                            added.add(target1);
                            nId++;
                        } else {
                            // The backing resource is the type-31 entry whose parent is this
                            // drive. It must be present, since its disk UUID is read without a
                            // null check.
                            HypervBackup.Vm.Resource backing = backup.getDevicesList().stream()
                                    .filter(val -> 31 == val.getResourceType() && val.getParent().equals(deviceBackup.getInstanceId()))
                                    .findFirst().orElse(null);
                            DiskTicket disk = ticket.getDisksTickets().get(backing.getDiskUuid());
                            // A changed capacity or base file name discards the current storage
                            // and forces a full rebuild. The old target base file name is cleared
                            // so it will not be reused.
                            if (null != disk &&
                                    (disk.getCapacity() != backing.getDiskCapacity() || !disk.getBaseFileName().equals(backing.getDiskUuid()))) {
                                // force disk rebuild
                                Msvm_StorageAllocationSettingData resource = (Msvm_StorageAllocationSettingData)
                                        Vm.findByParent(target1.getInstanceID(), null, targetDevices);
                                if (null != resource)
                                    removed.add(service.newReference(resource.getClass().getSimpleName(), resource.getInstanceID()));
                                disk.setTargetBaseFileName(null).setForceRebuild(true);
                            }
                        }
                    }
                }
            }

            // apply device changes
            boolean refresh = false;
            ManagedReference[] addedTargetDevices = null;
            // Changes are applied in the order remove, add, modify. The removals free addresses
            // before new devices are added to them.
            if (false == removed.isEmpty()) {
                vms.removeResourceSettings(removed.toArray(new ManagedReference[0]));
                removed.clear();
                refresh = true;
            }

            if (false == added.isEmpty()) {
                addedTargetDevices = vms.addResourceSettings(target.getInstanceId().getInstanceId(),
                                        added.toArray(new CIM_ResourceAllocationSettingData[0]));
                added.clear();
                refresh = true;
            }

            if (false == modified.isEmpty()) {
                vms.modifyResourceSettings(modified.toArray(new CIM_ResourceAllocationSettingData[0]));
                modified.clear();
                refresh = true;
            }

            // The device list is re-read so the disk pass sees drives that were just added or
            // removed.
            if (refresh)
                targetDevices = target.getAllResourceAllocationSettingData();

            // Now map backup disks with target drives and create missing virtual disks
            Msvm_ImageManagementService ims = service.getImageManagementService();
            // Second pass, disks only. Every kept drive gets a storage resource and its disk
            // ticket is filled in.
            for (HypervBackup.Vm.Resource device: backup.getDevicesList()) {
                if (17 == device.getResourceType()) {
                    String parentInstanceId = device.getParent();
                    if (null == parentInstanceId || parentInstanceId.isEmpty()) {
                        continue;
                    }

                    HypervBackup.Vm.Resource parentDevice = backup.getDevicesList().stream()
                            .filter(val -> parentInstanceId.equals(val.getInstanceId()))
                            .findFirst().orElse(null);
                    if (null == parentDevice) {
                        continue;
                    }

                    String parentClass = Vm.deviceKey(parentDevice);
                    int parentId = ticket.findDevice(parentClass, parentInstanceId);

                    if (false == targetTree.containsKey(parentClass) || parentId >= targetTree.get(parentClass).size()) {
                        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Missing parent device");
                    }

                    String address = device.getAddressOnParent();
                    String targetParent = targetTree.get(parentClass).get(parentId);
                    CIM_ResourceAllocationSettingData target1 = Vm.findByParent(targetParent, address, targetDevices);

                    if (null == target1) {
                        // no drive at this address on target
                        continue;
                    }

                    // reference data to true virtual disk
                    Msvm_StorageAllocationSettingData resource = (Msvm_StorageAllocationSettingData)
                            Vm.findByParent(target1.getInstanceID(), null, targetDevices);

                    HypervBackup.Vm.Resource dd = backup.getDevicesList().stream()
                            .filter(val -> 31 == val.getResourceType() && val.getParent().equals(device.getInstanceId()))
                            .findFirst().orElse(null);

                    // A disk ticket is normally keyed by the backed-up disk UUID.
                    DiskTicket disk = ticket.getDisksTickets().get(dd.getDiskUuid());
                    // With no ticket under that UUID, a single ticket whose base file UUID matches
                    // is moved under the new UUID. Zero or several matches fall through to a fresh
                    // ticket.
                    if (null == disk && null != dd.getDiskUuid()) {
                        // remap disk ticket found by its base file uuid
                        List<DiskTicket> find1 = ticket.getDisksTickets().values().stream()
                                .filter(val -> dd.getDiskUuid().equals(val.getBaseFileUuid()))
                                .collect(Collectors.toList());
                        if (find1.size() == 1) {
                            PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "{0}: Remapping disk {0} -> {1}", find1.get(0).getBaseFileName(), dd.getDiskUuid());
                            disk = find1.get(0);

                            ticket.getDisksTickets().remove(disk.getBaseFileUuid());
                            disk.setBaseFileName(dd.getDiskUuid());
                            disk.setUuid(dd.getDiskUuid());
                            ticket.getDisksTickets().put(dd.getDiskUuid(), disk);
                        }
                    }

                    if (null == disk) {
                        disk = new DiskTicket().setUuid(dd.getDiskUuid()).setBaseFileName(dd.getDiskUuid());
                        ticket.getDisksTickets().put(dd.getDiskUuid(), disk);
                    }
                    // Capacity always comes from the backup, so the size check below compares
                    // against the backed-up disk.
                    disk.setCapacity(dd.getDiskCapacity());

                    if (null != resource) {
                        Msvm_VirtualHardDiskSettingData root = Vm.extractBaseDisk(target, resource);
                        long size = Vm.extractDiskSize(target, resource);
                        // A size mismatch drops the existing storage so a new disk of the right
                        // size is created below. A matching size keeps the existing base disk path
                        // as the target.
                        if (size != disk.getCapacity()) {
                            // size differs: drop the storage and rebuild the disk
                            removed.add(service.newReference(resource.getClass().getSimpleName(), resource.getInstanceID()));
                            resource = null;
                            disk.setTargetBaseFileName(null).setForceRebuild(true);
                        } else {
                            disk.setTargetBaseFileName(root.getPath());
                        }
                    }

                    if (null == resource) {
                        String diskDestination = ticket.getDisksMap().get(device.getLabel());

                        Msvm_VirtualHardDiskSettingData vhd = new Msvm_VirtualHardDiskSettingData();
                        // The file name is built from a random UUID so repeated runs do not
                        // collide. For a destination of "D:\VMs" the path becomes "D:\VMs\"
                        // followed by the generated name.
                        vhd.setElementName(StringUtils.buildDiskName(UUID.randomUUID().toString(), 2 == dd.getDiskFormat()))
                                .setPath(diskDestination + "\\" + vhd.getElementName())
                                .setFormat(dd.getDiskFormat())
                                .setType(dd.getDiskType())
                                .setMaxInternalSize(BigInteger.valueOf(dd.getDiskCapacity()));

                        if (dd.hasLogicalSectorSize()) {
                            vhd.setLogicalSectorSize(dd.getLogicalSectorSize());
                        }
                        if (dd.hasPhysicalSectorSize()) {
                            vhd.setPhysicalSectorSize(dd.getPhysicalSectorSize());
                        }

                        // forceThinDisks overrides the disk type taken from the backup.
                        if (ticket.forceThinDisks()) {
                            vhd.setType(3);
                        }

                        // The stop flag is passed as a supplier so disk creation can be
                        // interrupted. With no stop token, null is passed.
                        ims.createVirtualHardDisk(vhd, ticket.getStopToken() == null ? null : ticket.getStopToken()::getStopFlag);
                        disksCleanup.add(vhd.getPath());

                        resource = service.getDiskStorageTemplate();
                        resource.setHostResource(vhd.getPath())
                                .setParent(service.parentReference(
                                        HypervTypes.HYPERV_TYPE.MSVM_RESOURCE_ALLOCATION_SETTING_DATA, target1.getInstanceID()));

                        added.add(resource);
                        disk.setTargetBaseFileName(vhd.getPath());
                    }

                    // The latest file name is always the storage's first host resource, whether it
                    // was reused or just created.
                    disk.setLatestFileName(resource.getHostResource()[0]).setParent(targetParent).setAddressOnParent(address)
                            .setBaseFileUuid(dd.getDiskUuid());
                    disk.setTargetLatestFileName(resource.getHostResource()[0]);
                }
            }

            // The second removal runs before the second add, so storage being replaced is detached
            // before new storage goes onto the same drive.
            if (false == removed.isEmpty()) {
                vms.removeResourceSettings(removed.toArray(new ManagedReference[0]));
            }

            if (false == added.isEmpty()) {
                vms.addResourceSettings(target.getInstanceId().getInstanceId(),
                                        added.toArray(new CIM_ResourceAllocationSettingData[0]));
            }
            added.clear(); removed.clear();

            // Boot order problems only log an error. The HypervException rethrown below also lands
            // in the catch that follows.
            try {
                // patch boot order
                if (backup.getConfig().getBootSourceOrderCount() > 0) {
                    List<HypervBackup.Vm.Setting> nBootSequence = new ArrayList<>(backup.getConfig().getBootSourceOrderList());
                    List<Msvm_BootSourceSettingData> boss = target.getBootSourceSettingData();

                    ArrayList<String> order = new ArrayList<>(nBootSequence.size());
                    ArrayList<Msvm_BootSourceSettingData> nBootSet = new ArrayList<>();
                    for (HypervBackup.Vm.Setting boot : backup.getConfig().getBootSourceOrderList()) {
                        // The firmware path is split on both '/' and '\'. Only its last segment is
                        // used to match source entries to target entries. For "a/b\c" the match
                        // key is "c".
                        String[] pp = boot.getFirmwareDevicePath().split("/|\\\\");
                        HypervBackup.Vm.Setting local = nBootSequence.stream()
                                .filter(val -> val.getBootSourceType() == boot.getBootSourceType() &&
                                        val.getFirmwareDevicePath().endsWith(pp[pp.length - 1]))
                                .findFirst().orElse(null);
                        Msvm_BootSourceSettingData remote = boss.stream()
                                .filter(val -> val.getBootSourceType().equals(boot.getBootSourceType()) &&
                                        val.getFirmwareDevicePath().endsWith(pp[pp.length - 1]))
                                .findFirst().orElse(null);
                        if (null != remote) {
                            if (false == order.contains(remote.getInstanceID())) {
                                order.add(remote.getInstanceID());
                            }
                            nBootSequence.remove(local);
                        } else if (3 == local.getBootSourceType()) {
                            Msvm_BootSourceSettingData target1 = new Msvm_BootSourceSettingData();
                            for (Attribute.HypervAttributeDescriptor attribute: Attribute.SETTING_ATTRIBUTES) {
                                Attribute.replicateByBackupIfNeeded(attribute, local, target1, target1, ticket);
                            }
                            nBootSet.add(target1);
                            order.add(null);
                        }
                    }

                    ManagedReference[] addedSources = null;
                    String vmGeneration = backup.getConfig().getVirtualSystemSubType();
                    if (false == nBootSet.isEmpty()) {
                        try {
                            addedSources = vms.addBootSourceSettings(target.getInstanceId().getInstanceId(),
                                    nBootSet.toArray(new Msvm_BootSourceSettingData[0]));
                        } catch (intel.management.wsman.core.exception.HypervException e) {
                            String hyperVersion = service.getHypervHostService().getHypervVersion().getVersionString();
                            PluginInfoService.getService().error(PluginInfoService.Component.HYPERV,
                                    "Add boot source setting method is not suppported for Hyperv server version : " + hyperVersion, e);
                            warnIfFailedPatchBootOrder(ticket.getEventListener(), hyperVersion, vmGeneration);
                            throw new intel.management.wsman.core.exception.HypervException(e);
                        }
                        // Fills the null placeholders in order of appearance. This assumes
                        // addBootSourceSettings returns references in the same order as nBootSet.
                        for (int i = 0; i < addedSources.length; i++) {
                            for (int j = 0; j < order.size(); j++) {
                                if (null == order.get(j)) {
                                    order.set(j, (String) addedSources[i].getSelectorValue("InstanceID"));
                                    break;
                                }
                            }
                        }
                    }

                    String[] sequence = target.getVirtualSystemSettingData().getBootSourceOrder();

                    // The new sequence has the same length as the current one and follows the
                    // order list. A missing ID throws ActionException, which is not caught here
                    // and leaves the method.
                    String[] nSequence = new String[sequence.length];
                    int index = 0;
                    for (String id : order) {
                        for (int i = 0; i < sequence.length; i++) {
                            if (StringUtils.extractReferenceId(sequence[i]).equals(id)) {
                                nSequence[index] = sequence[i];
                                break;
                            }
                        }
                        if (null == nSequence[index]) {
                            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
                        }
                        index++;
                    }

                    modifyBootSourceOrderIfNeeded(target, vms, sequence, nSequence);
                }
            } catch (HypervException e) {
                PluginInfoService.getService().error(PluginInfoService.Component.HYPERV,
                        "Failed to patch boot source order", e);
            }

            try {
                ArrayList<CIM_SettingData> nSettingDatas = new ArrayList<>();
                ArrayList<CIM_SettingData> mSettingDatas = new ArrayList<>();

                // Only newly added connections are handled. Keys are indexes into
                // addedTargetDevices, which is set whenever sourceConnections is not empty.
                for (int id : sourceConnections.keySet()) {
                    HypervBackup.Vm.Resource connection = sourceConnections.get(id);
                    String allocationData = (String) addedTargetDevices[id].getSelectorValue("InstanceID");

                    List<? extends CIM_SettingData> settings = target.getAdditionalSettingData(allocationData);
                    for (int i = 0; i < connection.getSettingsCount(); i++) {
                        HypervBackup.Vm.Setting setting = connection.getSettings(i);
                        // An existing feature setting is matched by fully qualified class name.
                        // Otherwise a new instance of that class is created and added.
                        CIM_SettingData local = settings.stream()
                                .filter(val -> val.getClass().getName().equals(setting.getType()))
                                .findFirst().orElse(null);
                        if (null != local)
                            mSettingDatas.add(local);
                        else {
                            local = (CIM_SettingData) Class.forName(setting.getType()).newInstance();
                            nSettingDatas.add(local);
                        }
                        for (Attribute.HypervAttributeDescriptor attribute: Attribute.SETTING_ATTRIBUTES) {
                            Attribute.replicateByBackupIfNeeded(attribute, setting, local, local, ticket);
                        }
                    }
                    // Both lists are cleared after each connection, so each call carries only that
                    // connection's settings.
                    if (false == mSettingDatas.isEmpty())
                        vms.modifyFeatureSettings(mSettingDatas.toArray(new CIM_SettingData[0]));
                    mSettingDatas.clear();

                    if (false == nSettingDatas.isEmpty())
                        vms.addFeatureSettings(InstanceId.fromInstanceId(allocationData),
                                nSettingDatas.toArray(new CIM_SettingData[0]));
                    nSettingDatas.clear();
                }
            } catch (HypervException e) {
                PluginInfoService.getService().error(PluginInfoService.Component.HYPERV,
                        "Failed to patch ethernet settings", e);
            }

            return target.getInstanceId().getInstanceId();
        } catch (intel.management.wsman.core.exception.HypervException e) {
            passed = false;
            throw HypervActionException.translateHypervException(e);
        } catch (IllegalAccessException | InstantiationException | ClassNotFoundException e) {
            passed = false;
            throw HypervActionException.translateHypervException(e);
        } finally {
            // Only the two caught exception kinds set passed to false. An ActionException thrown
            // in the body leaves it true, and no cleanup runs.
            if (false == passed) {
                // When the ticket had no existing VM, the target was created here, so the whole VM
                // is deleted along with the new disks. Otherwise only the disk files created here
                // are removed.
                if (null != target && null == ticket.getVm()) {
                    try {
                        delete(target.getInstanceId().getInstanceId(), disksCleanup, service);
                    } catch (ActionException ignore) { PluginInfoService.getService().warn(PluginInfoService.Component.HYPERV, ignore); }
                } else {
                    for (String path : disksCleanup) {
                        try {
                            Msvm_ImageManagementService.deleteVirtualHardDisk(service.getConnection(), path);
                        } catch (intel.management.wsman.core.exception.HypervException ignore) {PluginInfoService.getService().error(PluginInfoService.Component.HYPERV, ignore); }
                    }
                }
            }
        }
    }

}
