package com.ralvidex.nbr.controller.hyperv.utils;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.hyperv.backup.remote.protocol.HypervBackup;
import com.ralvidex.nbr.controller.hyperv.execution.HypervActionException;

import intel.management.wsman.constants.HypervJavaConstants;
import intel.management.wsman.constants.HypervTypes;
import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.cim.CIM_EthernetPortAllocationSettingData;
import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_EmulatedEthernetPortSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_MemorySettingData;
import intel.management.wsman.core.model.hyperv.Msvm_ProcessorSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_StorageAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_SyntheticEthernetPortSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;
import intel.management.wsman.core.model.hyperv.services.Msvm_VirtualSystemManagementService;
import intel.management.wsman.core.services.HypervService;
import intel.management.wsman.core.system.ManagedReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Static helpers that build or update a Hyper-V target VM from a source VM and a ticket's device
 * mapping.
 */
public class Vm {

    // Resource types of IDE and SCSI disk controllers.
    private static final int[] DISK_CONTROLELRS = new int[] {5, 6};

    /**
     * Replicates the settings and devices of vm onto the ticket's target VM,
     * defining a new target VM when the ticket has none.
     */
    private static Msvm_ComputerSystem replicateBase(
            final Msvm_VirtualSystemManagementService vms,
            final Msvm_ComputerSystem vm,
            final Msvm_VirtualSystemSettingData snapshot,
            final List<? extends CIM_ResourceAllocationSettingData> devices,
            final OperationTicket ticket,
            final HypervService service) throws HypervException, ActionException {
        // This check runs before any VM is defined, so rejecting here leaves nothing to roll back.
        if (ticket.getName().length() >= 100) {
            // Names of 100 characters or more are rejected.
            throw new HypervActionException(HypervActionException.HypervFailureReason.NAME_TOO_LONG);
        }
        Msvm_ComputerSystem target = ticket.getVm();
        try {
            Msvm_VirtualSystemSettingData vmSettings = vm.getVirtualSystemSettingData();
            if (null == target) {
                Msvm_VirtualSystemSettingData config = new Msvm_VirtualSystemSettingData();
                for (Attribute.HypervAttributeDescriptor attribute : Attribute.VM_ONLY_ATTRIBUTES) {
                    // VM-only attributes come from the live VM's settings and the rest from the
                    // snapshot. A null target config means every value is copied.
                    Attribute.replicateIfNeeded(attribute, vmSettings, null, config, ticket);
                }
                for (Attribute.HypervAttributeDescriptor attribute : Attribute.VM_SNAPSHOT_ATTRIBUTES) {
                    Attribute.replicateIfNeeded(attribute, snapshot, null, config, ticket);
                }
                // When the replicated attributes set no version, the source VM's version is used.
                if (null == config.getVersion()) {
                    config.setVersion(vmSettings.getVersion());
                }
                config.setElementName(ticket.getName()).setConfigurationDataRoot(ticket.getConfigPath());
                if (true == isDynamicMemoryEnabled(devices)) {
                    config.setVirtualNumaEnabled(false);
                }
                target = vms.defineSystem(config, null);
            } else {
                // An existing target's system settings are only rewritten when the version changed
                // or the name differs. Otherwise attribute differences here are ignored.
                if (true == ticket.isVersionChanged() ||
                        false == ticket.getName().equals(target.getElementName())) {
                    Msvm_VirtualSystemSettingData config = new Msvm_VirtualSystemSettingData();
                    Msvm_VirtualSystemSettingData targetConfig = target.getVirtualSystemSettingData();
                    boolean isSame = ticket.getName().equals(target.getElementName());
                    for (Attribute.HypervAttributeDescriptor attribute : Attribute.VM_ONLY_ATTRIBUTES) {
                        // The call sits left of && so every attribute is still replicated after
                        // isSame turns false; swapping the operands would stop replication at the
                        // first difference.
                        isSame = Attribute.replicateIfNeeded(attribute, vmSettings, targetConfig, config, ticket) && isSame;
                    }
                    for (Attribute.HypervAttributeDescriptor attribute : Attribute.VM_SNAPSHOT_ATTRIBUTES) {
                        isSame = Attribute.replicateIfNeeded(attribute, snapshot, targetConfig, config, ticket) && isSame;
                    }
                    // A null NUMA flag counts as disabled.
                    boolean isVirtualNumaEnabled = (config.getVirtualNumaEnabled() != null) ? config.getVirtualNumaEnabled() : false;
                    // Virtual NUMA and dynamic memory are kept mutually exclusive, and forcing
                    // NUMA off counts as a change.
                    if (isVirtualNumaEnabled && true == isDynamicMemoryEnabled(devices)) {
                        config.setVirtualNumaEnabled(false);
                        isSame = false;
                    } else if (isVirtualNumaEnabled && true == isDynamicMemoryEnabled(target.getAllResourceAllocationSettingData())) {
                        disableVirtualMemoryOnTargetVm(target, vms);
                    }
                    if (false == isSame) {
                        // The config holds only replicated values, tied to the target by its
                        // instance ID.
                        vms.modifySystemSettings(config.setInstanceID(target.getInstanceId().getInstanceId()).setElementName(ticket.getName()));
                    }
                }
            }

            List<Msvm_ProcessorSettingData> cpus;
            ArrayList<ManagedReference> removed = new ArrayList<ManagedReference>();
            ArrayList<CIM_ResourceAllocationSettingData> added = new ArrayList<CIM_ResourceAllocationSettingData>();
            ArrayList<CIM_ResourceAllocationSettingData> modified = new ArrayList<CIM_ResourceAllocationSettingData>();
            // This device list and tree are read once. CPUs added at line 147 are not in them, so
            // later passes never see those CPUs.
            List<? extends CIM_ResourceAllocationSettingData> targetDevices = target.getAllResourceAllocationSettingData();
            // The tree maps a device key to the target's instance IDs in order. A device's
            // position in that list is the index the ticket uses to pair it with a source device.
            Map<String, List<String>> targetTree = buildDeviceTree(targetDevices);
            CIM_ResourceAllocationSettingData settings;
            {
                // Memory.
                settings = targetDevices.stream()
                        .filter(device -> 4 == device.getResourceType().intValue())
                        .findFirst().orElse(null);
                // Memory is only updated when the target has a memory entry. The change is queued
                // in modified and sent with the CPU changes.
                if (null != settings) {
                    boolean isSame = true;
                    Msvm_MemorySettingData memory = vm.getMemorySettingData();
                    for (Attribute.HypervAttributeDescriptor attribute : Attribute.RESOURCE_ATTRIBUTES) {
                        isSame = Attribute.replicateIfNeeded(attribute, memory, settings, settings, ticket) && isSame;
                    }
                    if (false == isSame) {
                        modified.add(settings);
                    }
                }

                // CPU.
                {
                    List<CIM_ResourceAllocationSettingData> slice = targetDevices.stream()
                            .filter(device -> 3 == device.getResourceType().intValue())
                            .collect(Collectors.toList());
                    cpus = vm.getProcessorSettingData();
                    // Extra target CPUs are dropped from the end. For example, with 4 on the
                    // target and 2 on the source, the last 2 are queued for removal, and slots 0
                    // and 1 are reused.
                    while (slice.size() > cpus.size()) {
                        settings = slice.get(slice.size() - 1);
                        removed.add(service.newReference(settings.getClass().getSimpleName(), settings.getInstanceID()));
                        slice.remove(slice.size() - 1);
                    }
                    int index = 0;
                    ArrayList<CIM_ResourceAllocationSettingData> desiredCpus = new ArrayList<CIM_ResourceAllocationSettingData>();
                    for (Msvm_ProcessorSettingData cpu : cpus) {
                        boolean isSame = true;
                        if (index < slice.size()) {
                            settings = slice.get(index++);
                        } else {
                            settings = service.getProcessorTemplate();
                            added.add(settings);
                        }
                        for (Attribute.HypervAttributeDescriptor attribute : Attribute.RESOURCE_ATTRIBUTES) {
                            isSame = Attribute.replicateIfNeeded(attribute, cpu, settings, settings, ticket) && isSame;
                        }
                        // Only reused CPU entries that changed are modified. New templates already
                        // carry the copied values and go through addResourceSettings.
                        if (false == isSame && false == added.contains(settings)) {
                            desiredCpus.add(settings);
                        }
                    }
                    // CPU templates and queued memory changes are sent now, while other removals
                    // wait until the end. Clearing added matters because the same list collects
                    // the remaining additions for the final call.
                    if (false == added.isEmpty()) {
                        vms.addResourceSettings(target.getInstanceId().getInstanceId(),
                                added.toArray(new CIM_ResourceAllocationSettingData[0]));
                        added.clear();
                    }
                    if (false == modified.isEmpty()) {
                        vms.modifyResourceSettings(modified.toArray(new CIM_ResourceAllocationSettingData[0]));
                        modified.clear();
                    }
                    if (false == desiredCpus.isEmpty()) {
                        // A failed CPU change does not stop replication; see assignDesiredCPUs.
                        assignDesiredCPUs(vms, ticket.getEventListener(), desiredCpus);
                    }
                }
            }

            // Remove devices.
            // All other devices.
            for (CIM_ResourceAllocationSettingData device : targetDevices) {
                // These resource types are never removed here. Memory, CPU, disk controllers and
                // NICs have their own passes, and keyboard, mouse and the listed integration
                // components are always kept.
                if (4 == device.getResourceType().intValue() ||
                        3 == device.getResourceType().intValue() ||
                        5 == device.getResourceType().intValue() ||
                        6 == device.getResourceType().intValue() ||
                        15 == device.getResourceType().intValue() ||
                        16 == device.getResourceType().intValue() ||
                        18 == device.getResourceType().intValue() ||
                        17 == device.getResourceType().intValue() ||
                        31 == device.getResourceType().intValue() ||
                        10 == device.getResourceType().intValue() ||
                        33 == device.getResourceType().intValue() ||
                        (13 == device.getResourceType().intValue() &&
                                (StringUtils.isKeyboard(device.getResourceSubType()) || StringUtils.isMouse(device.getResourceSubType()))) ||
                        (1 == device.getResourceType().intValue() &&
                                ("Microsoft:Hyper-V:Guest Service Interface Component".equals(device.getOtherResourceType()) ||
                                        "Microsoft:Hyper-V:Heartbeat Component".equals(device.getOtherResourceType()) ||
                                        "Microsoft:Hyper-V:Key-Value Pair Exchange Component".equals(device.getOtherResourceType()) ||
                                        "Microsoft:Hyper-V:Shutdown Component".equals(device.getOtherResourceType()) ||
                                        "Microsoft:Hyper-V:Time Synchronization Component".equals(device.getOtherResourceType()) ||
                                        "Microsoft:Hyper-V:VSS Component".equals(device.getOtherResourceType()) ||
                                        "Microsoft:Hyper-V:Rdv Component".equals(device.getOtherResourceType())))) {
                    continue;
                }
                String key = deviceKey(device);
                // A target device is removed when the ticket maps no source device to its position
                // under its key. The tree was built from these same devices.
                if (null == ticket.getDevice(key, targetTree.get(key).indexOf(device.getInstanceID()))) {
                    // Remove device from target.
                    removed.add(service.newReference(device.getClass().getSimpleName(), device.getInstanceID()));
                }
            }
            // Copy top-level devices that are missing on target.
            for (CIM_ResourceAllocationSettingData device : devices) {
                // Only top-level devices are copied here; children such as drives and connections
                // are not. Memory, CPU and NICs are handled elsewhere, and the synthetic keyboard
                // is skipped on hosts older than the 2016 version.
                if (null != device.getParent() ||
                        4 == device.getResourceType().intValue() ||
                        3 == device.getResourceType().intValue() ||
                        10 == device.getResourceType().intValue() ||
                        (HypervJavaConstants.HYPERV_VERSION.V2016.ordinal() > service.extractVersion().ordinal() &&
                                13 == device.getResourceType().intValue() &&
                                "Microsoft:Hyper-V:Synthetic Keyboard".equals(device.getResourceSubType()))) {
                    continue;
                }
                if ("Microsoft:Hyper-V:Virtual Pci Express Port".equals(device.getResourceSubType())) {
                    PluginInfoService.getService()
                            .info(PluginInfoService.Component.HYPERV, "Skipping Virtual PCI Express port...");
                    continue;
                }
                String key = deviceKey(device);
                int index = ticket.findDevice(key, device.getInstanceID());
                // The device exists when the target has more than index devices under the key. For
                // example, index 1 needs at least 2.
                if (true == targetTree.containsKey(key) && index < targetTree.get(key).size()) {
                    // Device already exists on target.
                    continue;
                }
                try {
                    // The new settings object uses the source device's class and needs an
                    // accessible no-argument constructor. A reflection failure is reported as an
                    // API failure.
                    settings = (CIM_ResourceAllocationSettingData) device.getClass().newInstance();
                } catch (IllegalAccessException | InstantiationException ex) {
                    throw new HypervActionException(HypervActionException.HypervFailureReason.API, ex);
                }
                for (Attribute.HypervAttributeDescriptor attribute : Attribute.RESOURCE_ATTRIBUTES) {
                    Attribute.replicateIfNeeded(attribute, device, settings, settings, ticket);
                }
                added.add(settings);
            }
            // All disk controllers.
            for (int i = 0; i < DISK_CONTROLELRS.length; i++) {
                int controllerType = DISK_CONTROLELRS[i];
                List<CIM_ResourceAllocationSettingData> slice = targetDevices.stream()
                        .filter(device -> controllerType == device.getResourceType().intValue())
                        .collect(Collectors.toList());
                for (int index = 0; index < slice.size(); index++) {
                    CIM_ResourceAllocationSettingData targetController = slice.get(index);
                    String targetControllerId = targetController.getInstanceID();
                    List<? extends CIM_ResourceAllocationSettingData> targetDrives = targetDevices.stream()
                            .filter(val -> targetControllerId.equals(StringUtils.extractParentId(val.getParent())))
                            .collect(Collectors.toList());
                    // A target controller whose position maps to no source controller is removed
                    // along with every drive and backing disk under it.
                    String controllerId = ticket.getDevice(deviceKey(targetController), index);
                    if (null == controllerId) {
                        for (CIM_ResourceAllocationSettingData targetDrive : targetDrives) {
                            CIM_ResourceAllocationSettingData targetBacking = findByParent(targetDrive.getInstanceID(), null, targetDevices);
                            if (null != targetBacking) {
                                try {
                                    String targetBase = extractBaseDisk(target, (Msvm_StorageAllocationSettingData)targetBacking).getPath();
                                    // Disk tickets whose target base file belongs to a removed
                                    // disk are marked to skip, so nothing is written to a disk
                                    // being deleted.
                                    ticket.getDisksTickets().values().stream()
                                            .filter(val -> targetBase.equals(val.getTargetBaseFileName()))
                                            .forEach(val -> {
                                                val.setShouldSkip(true);
                                            });
                                } catch (HypervException ignore) {
                                }
                                // Delete backing disk.
                                removed.add(service.newReference(targetBacking.getClass().getSimpleName(), targetBacking.getInstanceID()));
                            }
                            // Delete drive.
                            removed.add(service.newReference(targetDrive.getClass().getSimpleName(), targetDrive.getInstanceID()));
                        }
                        // Delete controller.
                        removed.add(service.newReference(targetController.getClass().getSimpleName(), targetControllerId));
                    } else {
                        for (CIM_ResourceAllocationSettingData targetDrive : targetDrives) {
                            // A drive on a kept controller stays only if the source has a device
                            // under the mapped controller at the same address. For example, two
                            // drives at address 0 and 1 with only 0 in the source lose drive 1.
                            if (null == findByParent(controllerId, targetDrive.getAddressOnParent(), devices)) {
                                CIM_ResourceAllocationSettingData targetBacking = findByParent(targetDrive.getInstanceID(), null, targetDevices);
                                if (null != targetBacking) {
                                    // Unlike the branch above, a failure here propagates and
                                    // triggers the rollback.
                                    String targetBase = extractBaseDisk(target, (Msvm_StorageAllocationSettingData)targetBacking).getPath();
                                    ticket.getDisksTickets().values().stream()
                                            .filter(val -> targetBase.equals(val.getTargetBaseFileName()))
                                            .forEach(val -> {
                                                val.setShouldSkip(true);
                                            });
                                    // Delete backing disk.
                                    removed.add(service.newReference(targetBacking.getClass().getSimpleName(), targetBacking.getInstanceID()));
                                }
                                // Delete drive.
                                removed.add(service.newReference(targetDrive.getClass().getSimpleName(), targetDrive.getInstanceID()));
                            }
                        }
                    }
                }
            }
            // All NICs.
            {
                List<CIM_ResourceAllocationSettingData> slice = targetDevices.stream()
                        .filter(device -> 10 == device.getResourceType().intValue())
                        .collect(Collectors.toList());
                for (int index = 0; index < slice.size(); index++) {
                    CIM_ResourceAllocationSettingData targetNic = slice.get(index);
                    String key = deviceKey(targetNic);
                    if (null == ticket.getDevice(key, index)) {
                        // The NIC's connection is its child and is removed along with it.
                        CIM_ResourceAllocationSettingData targetConnection = findByParent(targetNic.getInstanceID(), null, targetDevices);
                        if (null != targetConnection) {
                            removed.add(service.newReference(targetConnection.getClass().getSimpleName(), targetConnection.getInstanceID()));
                        }
                        // Delete NIC.
                        removed.add(service.newReference(targetNic.getClass().getSimpleName(), targetNic.getInstanceID()));
                    }
                }
            }

            // Add devices.
            // All NICs.
            {
                List<CIM_ResourceAllocationSettingData> slice = devices.stream()
                        .filter(device -> 10 == device.getResourceType().intValue())
                        .collect(Collectors.toList());
                for (int index = 0; index < slice.size(); index++) {
                    CIM_ResourceAllocationSettingData nic = slice.get(index);
                    String key = deviceKey(nic);
                    // A NIC is created when the target has no NIC at this position under the key.
                    boolean createNic = false == targetTree.containsKey(key) || index >= targetTree.get(key).size();
                    if (false == createNic) {
                        // Checking if NIC is same type
                        String targetNic = targetTree.get(key).get(index);
                        String targetNicClass =
                                targetDevices.stream()
                                        .filter(val -> targetNic.equals(val.getInstanceID()))
                                        .map(val -> val.getClass().getSimpleName())
                                        .findFirst().orElse(null);
                        // A synthetic or emulated mismatch cannot be modified in place, so the old
                        // NIC and its connection are removed and a new one is created.
                        if (false == nic.getClass().getSimpleName().equals(targetNicClass)) {
                            // Delete connection
                            CIM_ResourceAllocationSettingData targetConnection = findByParent(targetNic, null, targetDevices);
                            if (null != targetConnection) {
                                removed.add(service.newReference(targetConnection.getClass().getSimpleName(), targetConnection.getInstanceID()));
                            }
                            // Delete NIC with old type
                            removed.add(service.newReference(targetNicClass, targetNic));
                            // Re-create NIC with new type
                            createNic = true;
                        }
                    }
                    if (createNic) {
                        CIM_EthernetPortAllocationSettingData targetNic;
                        if (StringUtils.isSyntheticNic(nic.getResourceSubType())) {
                            targetNic = service.getSyntheticEthernetPortTemplate();
                        } else {
                            targetNic = service.getEmulatedEthernetPortTemplate();
                        }
                        for (Attribute.HypervAttributeDescriptor attribute : Attribute.RESOURCE_ATTRIBUTES) {
                            Attribute.replicateIfNeeded(attribute, nic, targetNic, targetNic, ticket);
                        }
                        boolean forceStaticMac = true;
                        // A generated MAC or an all-zero address leaves the address empty with a
                        // dynamic MAC. Any other copied address is pinned as static.
                        if (ticket.shouldGenerateMac() || "000000000000".equals(targetNic.getAddress())) {
                            targetNic.setAddress(null);
                            forceStaticMac = false;
                        }

                        // Every non-synthetic template here comes from the emulated template, so
                        // the cast holds.
                        if (targetNic instanceof Msvm_SyntheticEthernetPortSettingData) {
                            ((Msvm_SyntheticEthernetPortSettingData)targetNic).setStaticMacAddress(forceStaticMac);
                        } else {
                            ((Msvm_EmulatedEthernetPortSettingData)targetNic).setStaticMacAddress(forceStaticMac);
                        }
                        added.add(targetNic);
                    }
                }
            }

            // Apply new settings.
            if (false == removed.isEmpty()) {
                // Removals are applied before additions. A NIC whose class changed is both removed
                // and re-added in this pass, and the old one must be gone first.
                vms.removeResourceSettings(removed.toArray(new ManagedReference[0]));
            }
            if (false == added.isEmpty()) {
                vms.addResourceSettings(target.getInstanceId().getInstanceId(),
                        added.toArray(new CIM_ResourceAllocationSettingData[0]));
            }
        } catch (HypervException ex) {
            // Rollback only deletes a VM this call defined, meaning the ticket had no VM. An
            // existing target is left partly modified. A failed delete is only logged, and the
            // original HypervException is rethrown. Other exception types skip this rollback.
            if (null != target && null == ticket.getVm()) {
                try {
                    delete(target.getInstanceId().getInstanceId(), null, service);
                } catch (ActionException ignore) {
                    PluginInfoService.getService().warn(PluginInfoService.Component.HYPERV, ignore);
                }
            }
            throw ex;
        }
        return target;
    }

    /**
     * This returns false when the backup has no memory resource.
     */
    private static boolean isDynamicMemoryEnabled(HypervBackup.Vm backup) {
        HypervBackup.Vm.Resource memory = backup.getDevicesList().stream()
                .filter(device -> 4 == device.getResourceType())
                .findFirst().orElse(null);
        return null != memory && memory.getDynamicMemoryEnabled();
    }

    /**
     * The first memory entry is assumed to be Msvm_MemorySettingData. The result is false when
     * none exists.
     */
    private static boolean isDynamicMemoryEnabled(List<? extends CIM_ResourceAllocationSettingData> devices) {
        CIM_ResourceAllocationSettingData memory = devices.stream()
                .filter(device -> 4 == device.getResourceType().intValue())
                .findFirst().orElse(null);
        return null != memory && ((Msvm_MemorySettingData)memory).getDynamicMemoryEnabled();
    }

    /**
     * This turns dynamic memory off in the target's memory settings. It makes no call when there
     * is no memory entry or the feature is already off.
     */
    private static void disableVirtualMemoryOnTargetVm(Msvm_ComputerSystem target, Msvm_VirtualSystemManagementService vms) throws HypervException {
        CIM_ResourceAllocationSettingData settings = target.getAllResourceAllocationSettingData().stream()
                .filter(device -> 4 == device.getResourceType().intValue())
                .findFirst().orElse(null);
        if (settings != null && ((Msvm_MemorySettingData)settings).getDynamicMemoryEnabled()) {
            ((Msvm_MemorySettingData)settings).setDynamicMemoryEnabled(false);
            CIM_ResourceAllocationSettingData[] deviceInfo = {settings};
            vms.modifyResourceSettings(deviceInfo);
        }
    }

    /**
     * A HypervException here is not rethrown. It posts a notification and is logged, so the caller
     * continues with unchanged CPUs.
     */
    private static void assignDesiredCPUs(final Msvm_VirtualSystemManagementService vms,
                                          final PluginEventListener eventListener,
                                          final ArrayList<CIM_ResourceAllocationSettingData> cpuChanged) {
        try {
            vms.modifyResourceSettings(cpuChanged.toArray(new CIM_ResourceAllocationSettingData[0]));
        } catch (HypervException ex) {
            eventListener.create(NotificationService.ID.joex129, null).post();
            PluginInfoService.getService().warn(PluginInfoService.Component.HYPERV, ex);
        }
    }

    /**
     * The given config is changed in place to the new version and returned. The VM is found by the
     * Name from its instance ID, and failures are reported as version-upgrade failures.
     */
    private static Msvm_VirtualSystemSettingData upgradeVm(
            final Msvm_VirtualSystemManagementService vms,
            final HypervService service,
            final String vmxVersion,
            final Msvm_VirtualSystemSettingData targetConfig) throws HypervActionException {
        try {
            final ManagedReference vmRef = service.getConnection().newReference(HypervTypes.HYPERV_TYPE.MSVM_COMPUTER_SYSTEM);
            vmRef.addSelector("Name", targetConfig.getInstanceId().getName());
            targetConfig.setVersion(vmxVersion);
            vms.upgradeSystemVersion(vmRef, targetConfig);
            return targetConfig;
        } catch (HypervException e) {
            throw new HypervActionException(HypervActionException.HypervFailureReason.VERSION_UPGRADE, e);
        }
    }
}
