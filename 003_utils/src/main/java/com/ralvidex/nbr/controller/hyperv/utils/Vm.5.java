package com.ralvidex.nbr.controller.hyperv.utils;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.hyperv.execution.HypervActionException;
import intel.management.wsman.constants.HypervTypes;
import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;
import intel.management.wsman.core.model.cim.CIM_SettingData;
import intel.management.wsman.core.model.hyperv.Msvm_BootSourceSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_EthernetPortAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_EthernetSwitchPortOffloadSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_EthernetSwitchPortVlanSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_ResourceAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_StorageAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualEthernetSwitchSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualHardDiskSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;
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

public class Vm {

    /*
     * Copies the devices, disks, boot order and ethernet port settings of a snapshot
     * onto the target machine and returns the target's instance id.
     */
    public static String replicate(Msvm_ComputerSystem vm, Msvm_VirtualSystemSettingData snapshot,
                                   OperationTicket ticket, HypervService service) throws ActionException {
        // The API version is stored on the ticket before any device work.
        ticket.setApiVersion(service.extractVersion());
        Msvm_ComputerSystem target = null;
        ArrayList<String> disksCleanup = new ArrayList<>();
        try {
            Msvm_VirtualSystemManagementService vms = service.getVirtualSystemManagementService();
            List<? extends CIM_ResourceAllocationSettingData> devices = snapshot.getAllResourceAllocationSettingData();
            // The source device tree is stored on the ticket before the base machine is
            // replicated, and findDevice later resolves parent indices against it.
            ticket.setDeviceTree(buildDeviceTree(devices));
            target = replicateBase(vms, vm, snapshot, devices, ticket, service);
            List<? extends CIM_ResourceAllocationSettingData> targetDevices = target.getAllResourceAllocationSettingData();
            Map<String, List<String>> targetTree = buildDeviceTree(targetDevices);
            ArrayList<DiskTicket> active = new ArrayList<>();
            ArrayList<ManagedReference> removed = new ArrayList<>();
            ArrayList<CIM_ResourceAllocationSettingData> added = new ArrayList<>();
            ArrayList<CIM_ResourceAllocationSettingData> modified = new ArrayList<>();
            HashMap<Integer, CIM_ResourceAllocationSettingData> sourceConnections = new HashMap<>();
            // controllerIndex tracks the position each first-pass entry takes in added, because
            // addResourceSettings returns one reference per entry. Every append to added before
            // the first add call must increment it, or the keys stored in sourceConnections will
            // point at the wrong entry of addedTargetDevices when VLAN and offload settings are
            // copied.
            int controllerIndex = 0;
            for (CIM_ResourceAllocationSettingData device : devices) {
                String parent = StringUtils.extractParentId(device.getParent());
                // Only devices with a parent are processed. Root devices are handled in the base
                // replication.
                if (null == parent) {
                    continue;
                }
                CIM_ResourceAllocationSettingData parentDevice = devices.stream().filter((val) -> parent.equals(val.getInstanceID())).findFirst().orElse(null);
                if (null == parentDevice) {
                    continue;
                }
                String key = deviceKey(parentDevice);
                // The parent's index among source devices of the same key is used to pick the
                // matching parent on the target. This relies on both device trees listing parents
                // of each key in the same order. An index beyond the target list fails with
                // "Missing parent device".
                int parentIndex = ticket.findDevice(key, parent);
                // 15, 16: CD / DVD drives
                if (15 == device.getResourceType().intValue() || 16 == device.getResourceType().intValue()) {
                    if (false == targetTree.containsKey(key) || parentIndex >= targetTree.get(key).size()) {
                        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Missing parent device");
                    }
                    String targetParent = targetTree.get(key).get(parentIndex);
                    CIM_ResourceAllocationSettingData targetDrive = findByParent(targetParent, ((Msvm_ResourceAllocationSettingData) device).getAddressOnParent(), targetDevices);
                    // A drive at the same address but of the other CD/DVD type is removed and a
                    // fresh one is added. A drive of the same type is kept as is.
                    if (null != targetDrive && false == targetDrive.getResourceType().equals(device.getResourceType())) {
                        removed.add(service.newReference(device.getClass().getSimpleName(), targetDrive.getInstanceID()));
                        targetDrive = null;
                    }
                    if (null == targetDrive) {
                        try {
                            targetDrive = (Msvm_ResourceAllocationSettingData) device.getClass().newInstance();
                        } catch (IllegalAccessException | InstantiationException ex) {
                            throw new HypervActionException(HypervActionException.HypervFailureReason.API, ex);
                        }
                        for (Attribute.HypervAttributeDescriptor attribute : Attribute.RESOURCE_ATTRIBUTES) {
                            Attribute.replicateIfNeeded(attribute, device, targetDrive, targetDrive, ticket);
                        }
                        targetDrive.setParent(service.parentReference("http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/v2/", parentDevice.getClass().getSimpleName(), targetParent));
                        added.add(targetDrive);
                        ++controllerIndex;
                    }
                // 33: ethernet connection
                } else if (33 == device.getResourceType().intValue()) {
                    if (false == targetTree.containsKey(key) || parentIndex >= targetTree.get(key).size()) {
                        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Missing parent device");
                    }
                    String macAddress = parentDevice.getAddress();
                    Msvm_VirtualEthernetSwitchSettingData targetNetwork = null;
                    // The MAC address of the parent adapter selects the target switch from the NIC
                    // map. If that switch cannot be read, the connection is skipped and left
                    // unchanged, with a warning.
                    if (null != ticket.getNicsMap().get(macAddress)) {
                        try {
                            targetNetwork = SerializationHelper.deserialize(Msvm_VirtualEthernetSwitchSettingData.class, service.newReference(
                                    Msvm_VirtualEthernetSwitchSettingData.class.getSimpleName(),
                                    ticket.getNicsMap().get(macAddress)
                            ).get(), DeserializeContext.create(service.getConnection()));
                        } catch (Exception ex) {
                            PluginInfoService.getService().warn(PluginInfoService.Component.HYPERV, "Failed to get EthernetSwitch " + ticket.getNicsMap().get(macAddress), ex);
                            continue;
                        }
                    }
                    String targetParent = targetTree.get(key).get(parentIndex);
                    CIM_ResourceAllocationSettingData targetConnection = findByParent(targetParent, null, targetDevices);
                    // An existing connection already on the same switch is left alone. Otherwise
                    // it is modified, and only newly added connections are recorded for the VLAN
                    // and offload copy further down.
                    if (null != targetConnection) {
                        if (targetConnection.getHostResource() != null && targetNetwork != null && targetNetwork.getVirtualSystemIdentifier()
                                .equals(StringUtils.extractParentName(targetConnection.getHostResource()[0]))) {
                            continue;
                        }
                        modified.add(targetConnection);
                    } else {
                        targetConnection = service.getEthernetPortAllocationTemplate();
                        for (Attribute.HypervAttributeDescriptor attribute : Attribute.RESOURCE_ATTRIBUTES) {
                            Attribute.replicateIfNeeded(attribute, device, targetConnection, targetConnection, ticket);
                        }
                        targetConnection.setParent(service.parentReference("http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/v2/", parentDevice.getClass().getSimpleName(), targetParent));
                        added.add(targetConnection);
                        sourceConnections.put(controllerIndex++, device);
                    }
                    // A connection with no mapped switch loses its host resource and is disabled
                    // rather than removed.
                    if (targetNetwork != null) {
                        targetConnection.setHostResource(
                                service.parentReferenceByName(HypervTypes.HYPERV_TYPE.MSVM_VIRTUAL_ETHERNET_SWITCH, targetNetwork.getVirtualSystemIdentifier()));
                        // 2: enabled
                        ((Msvm_EthernetPortAllocationSettingData) targetConnection).setEnabledState(2);
                    } else {
                        if (targetConnection.getHostResource() != null) {
                            targetConnection.clearHostResource();
                        }
                        // 3: disabled
                        ((Msvm_EthernetPortAllocationSettingData) targetConnection).setEnabledState(3);
                    }
                // 17: disk drive
                } else if (17 == device.getResourceType().intValue()) {
                    if (false == targetTree.containsKey(key) || parentIndex >= targetTree.get(key).size()) {
                        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Missing parent device");
                    }
                    // The backing is the storage setting whose parent is this drive.
                    Msvm_StorageAllocationSettingData backing = (Msvm_StorageAllocationSettingData) findByParent(device.getInstanceID(), null, devices);
                    // Drives with no backing file are skipped, and so are drives whose backing has
                    // no host resource.
                    if (null != backing && null != backing.getHostResource() && 0 != backing.getHostResource().length) {
                        Msvm_VirtualHardDiskSettingData root = extractBaseDisk(snapshot, backing);
                        long diskSize = extractDiskSize(snapshot, backing);
                        String address = ((Msvm_ResourceAllocationSettingData) device).getAddressOnParent();
                        String targetParent = targetTree.get(key).get(parentIndex);
                        CIM_ResourceAllocationSettingData targetDrive = findByParent(targetParent, address, targetDevices);
                        // A disk whose base path has no entry in the disks map is not replicated.
                        // Any drive at that address on the target is removed together with its
                        // backing, so no stale disk stays attached.
                        if (false == ticket.getDisksMap().containsKey(root.getPath())) {
                            if (null != targetDrive) {
                                Msvm_StorageAllocationSettingData backingTargetDrive = (Msvm_StorageAllocationSettingData) findByParent(targetDrive.getInstanceID(), null, targetDevices);
                                if (null != backingTargetDrive) {
                                    removed.add(service.newReference(
                                            backingTargetDrive.getClass().getSimpleName(),
                                            backingTargetDrive.getInstanceID()
                                    ));
                                }
                                removed.add(service.newReference(targetDrive.getClass().getSimpleName(), targetDrive.getInstanceID()));
                            }
                            continue;
                        }
                        // Disk tickets created below are keyed by the lower-cased base path.
                        String diskKey = root.getPath().toLowerCase();
                        if (null == targetDrive) {
                            targetDrive = service.getDiskResourceTemplate();
                            for (Attribute.HypervAttributeDescriptor attribute : Attribute.RESOURCE_ATTRIBUTES) {
                                Attribute.replicateIfNeeded(attribute, device, targetDrive, targetDrive, ticket);
                            }
                            targetDrive.setParent(service.parentReference("http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/v2/", parentDevice.getClass().getSimpleName(), targetParent));
                            added.add(targetDrive);
                            ++controllerIndex;
                        } else {
                            DiskTicket disk = ticket.getDisksTickets().get(diskKey);
                            // If capacity or disk format changed since the ticket was written, the
                            // old target backing is removed and the disk is marked for a forced
                            // rebuild with no target base file.
                            if (null != disk &&
                                    (
                                            disk.getCapacity() != diskSize || false == StringUtils
                                                    .isSameDiskFormat(disk.getBaseFileName(), root.getPath())
                                    )
                            ) {
                                Msvm_StorageAllocationSettingData backingTargetDrive = (Msvm_StorageAllocationSettingData) findByParent(targetDrive.getInstanceID(), null, targetDevices);
                                if (null != backingTargetDrive) {
                                    removed.add(service.newReference(
                                            backingTargetDrive.getClass().getSimpleName(),
                                            backingTargetDrive.getInstanceID()
                                    ));
                                }
                                disk.setTargetBaseFileName(null).setForceRebuild(true);
                            }
                        }
                        String diskUuid = root.getVirtualDiskId();
                        DiskTicket disk = ticket.getDisksTickets().get(diskKey);
                        // With no ticket under this path, a ticket whose base file uuid equals the
                        // disk's virtual disk id is taken over. It is re-keyed under the new path
                        // and renamed to it. This happens only when exactly one ticket matches and
                        // remapping is not disabled. With zero or several matches, a fresh ticket
                        // with a random uuid is created.
                        if (null == disk && null != diskUuid && false == ticket.skipRemapping()) {
                            List<DiskTicket> match = ticket.getDisksTickets().values().stream().filter(val -> diskUuid.equals(val.getBaseFileUuid())).collect(Collectors.toList());
                            if (match.size() == 1) {
                                PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Remapping disk {0} -> {1}", new Object[]{match.get(0).getBaseFileName(), root.getPath()});
                                disk = match.get(0);
                                ticket.getDisksTickets().remove(disk.getBaseFileName());
                                disk.setBaseFileName(root.getPath());
                                ticket.getDisksTickets().put(root.getPath(), disk);
                            }
                        }
                        if (null == disk) {
                            disk = new DiskTicket().setUuid(UUID.randomUUID().toString()).setBaseFileName(root.getPath());
                            ticket.getDisksTickets().put(diskKey, disk);
                        }
                        // The ticket is refreshed with the snapshot's latest file, the size and
                        // the target location. The second pass finds the target drive by this
                        // parent and address.
                        disk.setLatestFileName(backing.getHostResource()[0])
                                .setCapacity(diskSize)
                                .setParent(targetParent)
                                .setAddressOnParent(address)
                                .setBaseFileUuid(diskUuid);
                        active.add(disk);
                    }
                }
            }
            boolean refresh = false;
            ManagedReference[] addedTargetDevices = null;
            // The order is removals, then additions, then modifications. A drive of the wrong
            // type, or a stale disk backing, has to leave its address before a replacement is
            // attached to the same parent and address.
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
            // The target device list is reloaded after any change, so the second pass sees the
            // drives just added. New disk storage needs the instance id of its drive as its
            // parent, and that id exists only after the first addResourceSettings call.
            if (refresh) {
                targetDevices = target.getAllResourceAllocationSettingData();
            }
            Msvm_ImageManagementService ims = service.getImageManagementService();
            // Second pass: each active disk's drive is found again by parent and address on the
            // refreshed target. An existing backing is kept only if its size equals the ticket
            // capacity; otherwise it is removed, the disk is flagged for rebuild, and a new
            // virtual hard disk is created.
            for (DiskTicket disk : active) {
                CIM_ResourceAllocationSettingData targetDrive = findByParent(disk.getParent(), disk.getAddressOnParent(), targetDevices);
                if (null == targetDrive) {
                    throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Missing hdd device");
                }
                Msvm_StorageAllocationSettingData storage = (Msvm_StorageAllocationSettingData) findByParent(targetDrive.getInstanceID(), null, targetDevices);
                if (null != storage) {
                    Msvm_VirtualHardDiskSettingData root = extractBaseDisk(target, storage);
                    long diskSize = extractDiskSize(target, storage);
                    if (diskSize != disk.getCapacity()) {
                        removed.add(service.newReference(storage.getClass().getSimpleName(), storage.getInstanceID()));
                        storage = null;
                        disk.setTargetBaseFileName(null).setForceRebuild(true);
                    } else {
                        disk.setTargetBaseFileName(root.getPath());
                    }
                }
                if (null == storage) {
                    Msvm_VirtualHardDiskSettingData settings = snapshot.getVirtualHardDiskSettingData(disk.getBaseFileName()).getSettingData();
                    Msvm_VirtualHardDiskSettingData create = new Msvm_VirtualHardDiskSettingData();
                    // The new disk takes format, sector sizes and type from the snapshot's base
                    // disk settings, and its size from the ticket capacity. It is placed in the
                    // folder mapped for the base file, with a random name.
                    create.setElementName(StringUtils.buildDiskName(UUID.randomUUID().toString(), 2 == settings.getFormat()))
                            .setPath(ticket.getDisksMap().get(disk.getBaseFileName()) + "\\" + create.getElementName())
                            .setFormat(settings.getFormat()).setLogicalSectorSize(settings.getLogicalSectorSize())
                            .setPhysicalSectorSize(settings.getPhysicalSectorSize())
                            .setType(settings.getType())
                            .setMaxInternalSize(BigInteger.valueOf(disk.getCapacity()));
                    // When thin disks are forced, the copied type is overridden with 3.
                    if (ticket.forceThinDisks()) {
                        create.setType(3);
                    }
                    ims.createVirtualHardDisk(
                            create,
                            ticket.getStopToken() == null ? null : ticket.getStopToken()::getStopFlag);
                    // Every created disk file is recorded at once, so a later HypervException can
                    // delete it.
                    disksCleanup.add(create.getPath());
                    storage = service.getDiskStorageTemplate();
                    storage.setHostResource(create.getPath())
                            .setParent(service.parentReference(HypervTypes.HYPERV_TYPE.MSVM_RESOURCE_ALLOCATION_SETTING_DATA, targetDrive.getInstanceID()));
                    added.add(storage);
                    ++controllerIndex;
                    disk.setTargetBaseFileName(create.getPath());
                }
                // The target's latest file is the first host resource of the kept or new backing.
                disk.setTargetLatestFileName(storage.getHostResource()[0]);
            }
            if (false == removed.isEmpty()) {
                vms.removeResourceSettings(removed.toArray(new ManagedReference[0]));
            }
            if (false == added.isEmpty()) {
                vms.addResourceSettings(target.getInstanceId().getInstanceId(),
                        added.toArray(new CIM_ResourceAllocationSettingData[0]));
            }
            // Boot order problems are not fatal. Any HypervException here is logged and
            // replication continues, but an ActionException from a missing boot entry still
            // propagates.
            try {
                if (null != snapshot.getBootSourceOrder() && snapshot.getBootSourceOrder().length > 0) {
                    List<Msvm_BootSourceSettingData> original = snapshot.getBootSourceSettingData();
                    List<Msvm_BootSourceSettingData> current = target.getBootSourceSettingData();
                    ArrayList<String> expectedOrder = new ArrayList<>(original.size());
                    ArrayList<Msvm_BootSourceSettingData> settings = new ArrayList<>();
                    for (String bootSourceRef : snapshot.getBootSourceOrder()) {
                        String bootSourceId = StringUtils.extractReferenceId(bootSourceRef);
                        Msvm_BootSourceSettingData originalSource = original.stream().filter(val -> val.getInstanceID().equals(bootSourceId)).findFirst().orElse(null);
                        // Source and target boot entries are matched by boot source type and by
                        // the last segment of the firmware device path. Each target entry appears
                        // in the expected order at most once.
                        String suffix = originalSource.getFirmwareDevicePath().substring(originalSource.getFirmwareDevicePath().lastIndexOf('/') + 1);
                        Msvm_BootSourceSettingData currentSource = current.stream().filter(val -> val.getBootSourceType().equals(originalSource.getBootSourceType()) &&
                                val.getFirmwareDevicePath().endsWith(suffix)).findFirst().orElse(null);
                        if (null != currentSource) {
                            if (false == expectedOrder.contains(currentSource.getInstanceID())) {
                                expectedOrder.add(currentSource.getInstanceID());
                            }
                            original.remove(originalSource);
                        } else if (originalSource.getBootSourceType().longValue() == 3L) {
                            Msvm_BootSourceSettingData setting = new Msvm_BootSourceSettingData();
                            for (Attribute.HypervAttributeDescriptor attribute : Attribute.SETTING_ATTRIBUTES) {
                                Attribute.replicateIfNeeded(attribute, originalSource, null, setting, ticket);
                            }
                            settings.add(setting);
                            expectedOrder.add(null);
                        }
                    }
                    ManagedReference[] addedSources = null;
                    String vmGeneration = snapshot.getVirtualSystemSubType();
                    if (false == settings.isEmpty()) {
                        try {
                            addedSources = vms.addBootSourceSettings(
                                    target.getInstanceId().getInstanceId(),
                                    settings.toArray(new Msvm_BootSourceSettingData[0])
                            );
                        } catch (HypervException ex) {
                            String hypervVersion = service.getHypervHostService().getHypervVersion().getVersionString();
                            PluginInfoService.getService().error(PluginInfoService.Component.HYPERV,
                                    "Add boot source setting method is not suppported for Hyperv server version: " + hypervVersion,
                                    ex);
                            // The listener is warned before the exception is rethrown. The outer
                            // catch then logs it and skips the boot order patch.
                            warnIfFailedPatchBootOrder(ticket.getEventListener(), hypervVersion, vmGeneration);
                            throw new HypervException(ex);
                        }
                        // Returned instance ids fill the null placeholders in order, so the nth
                        // added source takes the nth placeholder.
                        for (int i = 0; i < addedSources.length; ++i) {
                            for (int j = 0; j < expectedOrder.size(); ++j) {
                                if (null == expectedOrder.get(j)) {
                                    expectedOrder.set(j, (String) addedSources[i].getSelectorValue("InstanceID"));
                                    break;
                                }
                            }
                        }
                    }
                    {
                        // The new order is built from the target's active references, in expected
                        // order. Every expected id must be present in the active order, or an
                        // internal error is raised.
                        String[] activeBootOrder = target.getVirtualSystemSettingData().getBootSourceOrder();
                        String[] patchedBootOrder = new String[activeBootOrder.length];
                        int i = 0;
                        for (String expected : expectedOrder) {
                            for (int j = 0; j < activeBootOrder.length; ++j) {
                                if (StringUtils.extractReferenceId(activeBootOrder[j]).equals(expected)) {
                                    patchedBootOrder[i] = activeBootOrder[j];
                                    break;
                                }
                            }
                            if (null == patchedBootOrder[i]) {
                                throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
                            }
                            ++i;
                        }
                        modifyBootSourceOrderIfNeeded(target, vms, activeBootOrder, patchedBootOrder);
                    }
                }
            } catch (HypervException ex) {
                PluginInfoService.getService().error(PluginInfoService.Component.HYPERV, "Failed to patch boot source order", ex);
            }
            try {
                ArrayList<CIM_SettingData> addedSettings = new ArrayList<>();
                ArrayList<CIM_SettingData> modifiedSettings = new ArrayList<>();
                // VLAN and offload settings are copied only onto connections added in the first
                // pass, using the instance id returned for each. Failures are logged and do not
                // abort replication.
                for (int connectionIndex : sourceConnections.keySet()) {
                    CIM_ResourceAllocationSettingData sourceConnection = sourceConnections.get(connectionIndex);
                    String connectionId = (String) addedTargetDevices[connectionIndex].getSelectorValue("InstanceID");
                    Msvm_EthernetSwitchPortVlanSettingData sourcePortVlan =
                            (Msvm_EthernetSwitchPortVlanSettingData) vm.getAdditionalSettingData(sourceConnection.getInstanceID()).stream()
                                    .filter(val -> val instanceof Msvm_EthernetSwitchPortVlanSettingData).findFirst().orElse(null);
                    Msvm_EthernetSwitchPortVlanSettingData targetPortVlan =
                            (Msvm_EthernetSwitchPortVlanSettingData) target.getAdditionalSettingData(connectionId).stream()
                                    .filter(val -> val instanceof Msvm_EthernetSwitchPortVlanSettingData).findFirst().orElse(null);
                    if (sourcePortVlan != null) {
                        if (targetPortVlan == null) {
                            targetPortVlan = new Msvm_EthernetSwitchPortVlanSettingData();
                            addedSettings.add(targetPortVlan);
                        } else {
                            modifiedSettings.add(targetPortVlan);
                        }
                        for (Attribute.HypervAttributeDescriptor attribute : Attribute.SETTING_ATTRIBUTES) {
                            Attribute.replicateIfNeeded(attribute, sourcePortVlan, null, targetPortVlan, ticket);
                        }
                    }
                    Msvm_EthernetSwitchPortOffloadSettingData sourcePortOffload =
                            (Msvm_EthernetSwitchPortOffloadSettingData) vm.getAdditionalSettingData(sourceConnection.getInstanceID()).stream()
                                    .filter(val -> val instanceof Msvm_EthernetSwitchPortOffloadSettingData).findFirst().orElse(null);
                    Msvm_EthernetSwitchPortOffloadSettingData targetPortOffload =
                            (Msvm_EthernetSwitchPortOffloadSettingData) target.getAdditionalSettingData(connectionId).stream()
                                    .filter(val -> val instanceof Msvm_EthernetSwitchPortOffloadSettingData).findFirst().orElse(null);
                    if (sourcePortOffload != null) {
                        if (targetPortOffload == null) {
                            targetPortOffload = new Msvm_EthernetSwitchPortOffloadSettingData();
                            addedSettings.add(targetPortOffload);
                        } else {
                            modifiedSettings.add(targetPortOffload);
                        }
                        for (Attribute.HypervAttributeDescriptor attribute : Attribute.SETTING_ATTRIBUTES) {
                            Attribute.replicateIfNeeded(attribute, sourcePortOffload, null, targetPortOffload, ticket);
                        }
                    }
                    // Feature settings are sent and the lists cleared for each connection, because
                    // additions are bound to that single connection id.
                    if (!modifiedSettings.isEmpty()) {
                        vms.modifyFeatureSettings(modifiedSettings.toArray(new CIM_SettingData[0]));
                    }
                    modifiedSettings.clear();
                    if (!addedSettings.isEmpty()) {
                        vms.addFeatureSettings(InstanceId.fromInstanceId(connectionId), addedSettings.toArray(new CIM_SettingData[0]));
                    }
                    addedSettings.clear();
                }
            } catch (HypervException ex) {
                PluginInfoService.getService().error(PluginInfoService.Component.HYPERV, "Failed to patch ethernet connection", ex);
            }
            return target.getInstanceId().getInstanceId();
        } catch (HypervException ex) {
            if (null != target && null == ticket.getVm()) {
                try {
                    delete(target.getInstanceId().getInstanceId(), disksCleanup, service);
                } catch (ActionException ignore) {
                    PluginInfoService.getService().warn(PluginInfoService.Component.HYPERV, ignore);
                }
            } else {
                for (String disk : disksCleanup) {
                    try {
                        Msvm_ImageManagementService.deleteVirtualHardDisk(service.getConnection(), disk);
                    } catch (HypervException ignore) {
                        PluginInfoService.getService().error(PluginInfoService.Component.HYPERV, ignore);
                    }
                }
            }
            throw HypervActionException.translateHypervException(ex);
        }
    }

}
