package com.ralvidex.nbr.controller.hyperv.utils;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.hyperv.backup.remote.protocol.HypervBackup;
import com.ralvidex.nbr.controller.hyperv.execution.HypervActionException;

import intel.management.wsman.constants.HypervJavaConstants;
import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.cim.CIM_EthernetPortAllocationSettingData;
import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_EmulatedEthernetPortSettingData;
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

public class Vm {

    private static final int[] DISK_CONTROLELRS = {5, 6};

    /**
     * Creates the target VM from the backup when the ticket has none, otherwise reconciles the
     * ticket's VM with the backup. Removals and additions are collected and sent in batches. If
     * this call defined the VM and a step fails, the VM is deleted before the error is rethrown.
     */
    private static Msvm_ComputerSystem replicateBaseFromBackup(Msvm_VirtualSystemManagementService vms,
            HypervBackup.Vm backup, OperationTicket ticket, HypervService service)
            throws HypervException, ActionException {

        Msvm_ComputerSystem target = ticket.getVm();
        Msvm_VirtualSystemSettingData config = new Msvm_VirtualSystemSettingData();
        String vmxVersion = backup.getConfig().getVersion();

        // Names of 100 characters or more are rejected before anything is created or modified.
        if (ticket.getName().length() >= 100) {
            throw new HypervActionException(HypervActionException.HypervFailureReason.NAME_TOO_LONG);
        }

        // The API version is stored on the ticket before any attribute replication that receives
        // the ticket.
        ticket.setApiVersion(service.extractVersion());

        try {
            if (null == target) {
                for (Attribute.HypervAttributeDescriptor attribute : Attribute.VM_ONLY_ATTRIBUTES) {
                     Attribute.replicateByBackupIfNeeded(attribute, backup.getConfig(), config, config, ticket);
                }
                for (Attribute.HypervAttributeDescriptor attribute : Attribute.VM_SNAPSHOT_ATTRIBUTES) {
                     Attribute.replicateByBackupIfNeeded(attribute, backup.getConfig(), config, config, ticket);
                }

                config.setElementName(ticket.getName())
                        .setConfigurationDataRoot(ticket.getConfigPath());

                // When the subtype is absent or equals "Microsoft:Hyper-V:SubType:1", the network
                // boot protocol is cleared and not sent.
                if (null == config.getVirtualSystemSubType()
                        || "Microsoft:Hyper-V:SubType:1".equals(
                        config.getVirtualSystemSubType())) {
                    config.setNetworkBootPreferredProtocol(null);
                }
                // Dynamic memory in the backup means virtual NUMA is switched off in the new
                // definition.
                if (isDynamicMemoryEnabled(backup)) {
                    config.setVirtualNumaEnabled(false);
                }

                // This replaces the vms passed in, so the service's management service is used to
                // define the system.
                vms = service.getVirtualSystemManagementService();
                target = vms.defineSystem(config, null);

            } else {

                Msvm_VirtualSystemSettingData targetConfig = target.getVirtualSystemSettingData();
                // The version strings are compared with String.compareTo, which compares
                // characters, not numbers. The target is upgraded first when its string sorts
                // lower.
                if (targetConfig.getVersion().compareTo(vmxVersion) < 0) {
                    targetConfig = upgradeVm(vms, service, vmxVersion, targetConfig);
                }

                // The call is placed before "&& isSame" so every attribute is replicated even
                // after a difference is found; putting isSame first would short-circuit the rest.
                boolean isSame = ticket.getName().equals(target.getElementName());
                for (Attribute.HypervAttributeDescriptor attribute : Attribute.VM_ONLY_ATTRIBUTES) {
                    // Keep the call on the left of "&&"; otherwise attributes after the first
                    // difference would be skipped.
                    isSame = Attribute.replicateByBackupIfNeeded(attribute, backup.getConfig(), targetConfig, config, ticket)
                            && isSame;
                }
                for (Attribute.HypervAttributeDescriptor attribute : Attribute.VM_SNAPSHOT_ATTRIBUTES) {
                    isSame = Attribute.replicateByBackupIfNeeded(attribute, backup.getConfig(), targetConfig, config, ticket)
                            && isSame;
                }

                if (null == config.getVirtualSystemSubType()
                        || "Microsoft:Hyper-V:SubType:1".equals(
                        config.getVirtualSystemSubType())) {
                    config.setNetworkBootPreferredProtocol(null);
                }

                // A null NUMA flag counts as disabled.
                final boolean isVirtualNumaEnabled = config.getVirtualNumaEnabled() != null && config.getVirtualNumaEnabled();
                // If the backup uses dynamic memory, NUMA is turned off in the pending settings
                // and a modify is forced. Otherwise, if the target's current memory is dynamic,
                // NUMA is turned off directly on the target.
                if (isVirtualNumaEnabled && isDynamicMemoryEnabled(backup)) {
                    config.setVirtualNumaEnabled(false);
                    isSame = false;
                } else if (isVirtualNumaEnabled
                        && isDynamicMemoryEnabled(target.getAllResourceAllocationSettingData())) {
                    disableVirtualMemoryOnTargetVm(target, vms);
                }

                if (false == isSame) {
                    // The instance ID points the pending settings at the existing VM, and the
                    // ticket name is always reapplied.
                    vms.modifySystemSettings(config.setInstanceID(target.getInstanceId().getInstanceId())
                        .setElementName(ticket.getName()));
                }
            }

            ArrayList<CIM_ResourceAllocationSettingData> added = new ArrayList<>();
            ArrayList<CIM_ResourceAllocationSettingData> modified = new ArrayList<>();
            ArrayList<ManagedReference> removed = new ArrayList<>();
            List<? extends CIM_ResourceAllocationSettingData> targetDevices = target.getAllResourceAllocationSettingData();
            // Maps each device key to the target's instance IDs in order. A backup device is
            // matched to the target device at the same position under the same key.
            Map<String, List<String>> targetTree = buildDeviceTree(targetDevices);
            CIM_ResourceAllocationSettingData settings;
            List<? extends CIM_ResourceAllocationSettingData> details;


            settings = targetDevices.stream()
                    .filter(device -> 4 ==
                            device.getResourceType().intValue())
                    .findFirst()
                    .orElse(null);
            if (null != settings) {
                boolean isSame = true;
                HypervBackup.Vm.Resource memory = backup.getDevicesList().stream()
                        .filter(device -> 4 == device.getResourceType())
                        .findFirst()
                        .orElse(null);
                for (Attribute.HypervAttributeDescriptor attribute : Attribute.RESOURCE_ATTRIBUTES) {
                    // The call comes before "&& isSame" so all attributes are copied. memory is
                    // null when the backup has no type 4 device.
                    isSame = Attribute.replicateByBackupIfNeeded(attribute, memory, settings, settings, ticket) && isSame;
                }
                if (false == isSame) {
                    modified.add(settings);
                }
            }


            details = targetDevices.stream()
                    .filter(device -> 3 == device.getResourceType().intValue())
                    .collect(Collectors.toList());
            List<HypervBackup.Vm.Resource> cpus = backup.getDevicesList().stream()
                                .filter(device -> 3 == device.getResourceType())
                                .collect(Collectors.toList());
            ArrayList<CIM_ResourceAllocationSettingData> desiredCpus = new ArrayList<>();

            // Surplus target CPU entries are removed from the end. Example: 4 on the target and 2
            // in the backup leaves the first 2 and removes the last 2.
            while (details.size() > cpus.size()) {
                settings = details.get(details.size() - 1);
                removed.add(service.newReference(settings.getClass().getSimpleName(), settings.getInstanceID()));
                details.remove(details.size() - 1);
            }

            int index = 0;
            for (HypervBackup.Vm.Resource cpu : cpus) {
                boolean isSame = true;
                // Existing entries are reused in order. Any CPUs beyond them are taken from the
                // processor template and queued for adding.
                if (index < details.size()) {
                    settings = details.get(index++);
                } else {
                    settings = service.getProcessorTemplate();
                    added.add(settings);
                }

                for (Attribute.HypervAttributeDescriptor attribute : Attribute.RESOURCE_ATTRIBUTES) {
                    isSame = Attribute.replicateByBackupIfNeeded(attribute, cpu, settings, settings, ticket) && isSame;
                }

                // Changed existing CPUs go through assignDesiredCPUs, not modifyResourceSettings.
                // New ones are already in added.
                if (false == isSame && false == added.contains(settings)) {
                    desiredCpus.add(settings);
                }
            }

            // Cleared after sending so the same list can hold the next batch.
            if (false == added.isEmpty()) {
                vms.addResourceSettings(target.getInstanceId().getInstanceId(), added.toArray(new CIM_ResourceAllocationSettingData[0]));
                added.clear();
            }
            if (false == modified.isEmpty()) {
                vms.modifyResourceSettings(modified.toArray(new CIM_ResourceAllocationSettingData[0]));
                modified.clear();
            }
            if (false == desiredCpus.isEmpty()) {
                assignDesiredCPUs(vms, ticket.getEventListener(), desiredCpus);
            }


            // Devices handled separately or always kept are not removed here
            for (CIM_ResourceAllocationSettingData device : targetDevices) {
                // These types are handled by the dedicated steps above and below (memory, CPU,
                // controllers 5 and 6, type 10 NICs) or are always kept. This covers keyboard,
                // mouse and the listed components under type 1.
                if (4 == device.getResourceType().intValue()
                        || 3 == device.getResourceType().intValue()
                        || 5 == device.getResourceType().intValue()
                        || 6 == device.getResourceType().intValue()
                        || 15 == device.getResourceType().intValue()
                        || 16 == device.getResourceType().intValue()
                        || 18 == device.getResourceType().intValue()
                        || 17 == device.getResourceType().intValue()
                        || 31 == device.getResourceType().intValue()
                        || 10 == device.getResourceType().intValue()
                        || 33 == device.getResourceType().intValue()
                        || 13 == device.getResourceType().intValue()
                                && ( StringUtils.isKeyboard(device.getResourceSubType())
                                || StringUtils.isMouse(device.getResourceSubType()))
                        || 1 == device.getResourceType().intValue()
                                && ("Microsoft:Hyper-V:Guest Service Interface Component".equals(device.getOtherResourceType())
                                || "Microsoft:Hyper-V:Heartbeat Component".equals(device.getOtherResourceType())
                                || "Microsoft:Hyper-V:Key-Value Pair Exchange Component".equals(device.getOtherResourceType())
                                || "Microsoft:Hyper-V:Shutdown Component".equals(device.getOtherResourceType())
                                || "Microsoft:Hyper-V:Time Synchronization Component".equals(device.getOtherResourceType())
                                || "Microsoft:Hyper-V:VSS Component".equals(device.getOtherResourceType())
                                || "Microsoft:Hyper-V:Rdv Component".equals(device.getOtherResourceType()))) {
                    continue;
                }

                String deviceKey = deviceKey(device);
                // targetTree was built from targetDevices, so the key is present. A target device
                // with no backup device at its position is removed.
                if (null == ticket.getDevice(deviceKey,
                        targetTree.get(deviceKey).indexOf(device.getInstanceID()))) {
                    removed.add(service.newReference(device.getClass().getSimpleName(), device.getInstanceID()));
                }
            }


            for (HypervBackup.Vm.Resource device : backup.getDevicesList()) {
                // Child devices, memory, CPUs and type 10 NICs are handled elsewhere. The
                // synthetic keyboard is skipped on hosts older than V2016.
                if      (null != device.getParent() && false == device.getParent().isEmpty()
                        ||      4 == device.getResourceType()
                        ||      3 == device.getResourceType()
                        ||      10 == device.getResourceType()
                        || HypervJavaConstants.HYPERV_VERSION.V2016.ordinal() > service.extractVersion().ordinal()
                                && 13 == device.getResourceType()
                                && "Microsoft:Hyper-V:Synthetic Keyboard".equals(device.getResourceSubType())) {
                    continue;
                }

                if ("Microsoft:Hyper-V:Virtual Pci Express Port".equals(device.getResourceSubType())) {
                    PluginInfoService.getService().info(PluginInfoService.Component.HYPERV,
                        "Skipping Virtual PCI Express port..."
                    );
                    continue;
                }

                try {
                    String deviceKey = deviceKey(device);
                    // A backup device is added only when the target has fewer devices under its
                    // key than its position. Example: the target has 1, index 1, so it is added.
                    index = ticket.findDevice(deviceKey, device.getInstanceId());
                    if (false == targetTree.containsKey(deviceKey) || index >= targetTree.get(deviceKey).size()) {
                        // The settings class is instantiated from the type name stored in the
                        // backup. Reflection failures become action exceptions.
                        settings = (CIM_ResourceAllocationSettingData)Class.forName(
                                device.getType()).newInstance();
                        for (Attribute.HypervAttributeDescriptor attribute : Attribute.RESOURCE_ATTRIBUTES) {
                            Attribute.replicateByBackupIfNeeded(attribute, device, settings, settings, ticket);
                        }
                        added.add(settings);
                    }
                } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
                    throw HypervActionException.translateHypervException(ex);
                }
            }

            if (false == added.isEmpty()) {
                vms.addResourceSettings(target.getInstanceId().getInstanceId(),
                    added.toArray(new CIM_ResourceAllocationSettingData[0])
                );
            }
            // Cleared in all cases so the NIC pass starts with an empty list.
            added.clear();


            // Each controller type is matched by position, like other devices.
            for (int i = 0; i < DISK_CONTROLELRS.length; i++) {
                int controllerType = DISK_CONTROLELRS[i];

                details = targetDevices.stream()
                            .filter(device -> controllerType == device.getResourceType().intValue())
                            .collect(Collectors.toList());
                for (index = 0; index < details.size(); index++) {
                    CIM_ResourceAllocationSettingData targetController = details.get(index);
                    String targetControllerId = targetController.getInstanceID();
                    // Drives belong to the controller whose instance ID is their parent ID.
                    List<? extends CIM_ResourceAllocationSettingData> targetDrives = targetDevices.stream()
                            .filter(val -> targetControllerId.equals(
                                    StringUtils.extractParentId(val.getParent())
                            ))
                            .collect(Collectors.toList());
                    String controllerId = ticket.getDevice(deviceKey(targetController), index);


                    // An unmapped controller is removed together with all its drives and their
                    // backing. Disk tickets whose target base file matches a removed backing are
                    // marked to skip.
                    if (null == controllerId) {
                        for (CIM_ResourceAllocationSettingData targetDrive : targetDrives) {
                            CIM_ResourceAllocationSettingData targetBacking = findByParent(
                                    targetDrive.getInstanceID(), null, targetDevices);
                            if (null != targetBacking) {
                                // A failure to resolve the base disk is ignored here, and the
                                // backing is still removed.
                                try {
                                    String targetBase = extractBaseDisk(target,
                                        (Msvm_StorageAllocationSettingData) targetBacking
                                    ).getPath();
                                    ticket.getDisksTickets()
                                            .values().stream()
                                            .filter(val -> targetBase.equals(val.getTargetBaseFileName()))
                                            .forEach(val -> val.setShouldSkip(true));
                                } catch (HypervException ignore) {
                                    // No action
                                }
                                removed.add(service.newReference(targetBacking.getClass().getSimpleName(),
                                        targetBacking.getInstanceID()));
                            }
                            removed.add(service.newReference(targetDrive.getClass().getSimpleName(),
                                    targetDrive.getInstanceID()));
                        }

                        removed.add(service.newReference(targetController.getClass().getSimpleName(),
                                targetControllerId));

                    } else {
                        for (CIM_ResourceAllocationSettingData targetDrive : targetDrives) {
                            // A drive is kept only if the backup has a device at the same address
                            // under the mapped controller. In this branch a base-disk lookup
                            // failure propagates.
                            if (null == findByParentFromBackup(controllerId, targetDrive.getAddressOnParent(),
                                                         backup.getDevicesList())) {
                                CIM_ResourceAllocationSettingData targetBacking = findByParent(
                                        targetDrive.getInstanceID(), null, targetDevices);
                                if (null != targetBacking) {
                                    String targetBase = extractBaseDisk(target,
                                            (Msvm_StorageAllocationSettingData) targetBacking
                                    ).getPath();
                                    ticket.getDisksTickets()
                                            .values().stream()
                                            .filter(val -> targetBase.equals(val.getTargetBaseFileName()))
                                            .forEach(val -> val.setShouldSkip(true));
                                    removed.add(service.newReference(targetBacking.getClass().getSimpleName(),
                                            targetBacking.getInstanceID()));
                                }

                                removed.add(service.newReference(targetDrive.getClass().getSimpleName(),
                                        targetDrive.getInstanceID()));
                            }
                        }
                    }
                }
            }


            details = targetDevices.stream()
                        .filter(device -> 10
                                                == device.getResourceType().intValue())
                        .collect(Collectors.toList());
            // An unmapped target NIC is removed along with its connection child.
            for (index = 0; index < details.size(); index++) {
                CIM_ResourceAllocationSettingData targetNic = details.get(index);
                final String key = deviceKey(targetNic);
                if (null == ticket.getDevice(key, index)) {
                    CIM_ResourceAllocationSettingData targetConnection = findByParent(
                            targetNic.getInstanceID(), null, targetDevices);
                    if (null != targetConnection) {
                        removed.add(service.newReference(targetConnection.getClass().getSimpleName(),
                                targetConnection.getInstanceID()));
                    }
                    removed.add(service.newReference(targetNic.getClass().getSimpleName(),
                            targetNic.getInstanceID()));
                }
            }


            List<CIM_EthernetPortAllocationSettingData> restoredNics = new ArrayList<>();

            List<HypervBackup.Vm.Resource> ethernetDevices = backup.getDevicesList().stream()
                    .filter(device -> 10 == device.getResourceType())
                    .collect(Collectors.toList());

            // The subtype decides whether the synthetic or emulated template is used. restore
            // fills the template from the backup device.
            for (HypervBackup.Vm.Resource ethernetDevice : ethernetDevices) {
                CIM_EthernetPortAllocationSettingData device = null;
                if (StringUtils.isSyntheticNic(ethernetDevice.getResourceSubType())) {
                    device = service.getSyntheticEthernetPortTemplate();
                } else {
                    device = service.getEmulatedEthernetPortTemplate();
                }

                restore(ethernetDevice, device, ticket);

                restoredNics.add(device);
            }

            details = restoredNics;
            for (index = 0; index < details.size(); index++) {
                CIM_ResourceAllocationSettingData backupDevice = details.get(index);

                String key = deviceKey(backupDevice);
                // A NIC is replaced when the target has none at this key and position, or below
                // when the existing one is of a different class.
                boolean replace = false == targetTree.containsKey(key) || index >= targetTree.get(key).size();

                if (false == replace) {
                    String targetDeviceId = targetTree.get(key).get(index);
                    String targetDeviceClassName = targetDevices.stream()
                            .filter(val -> targetDeviceId.equals(val.getInstanceID()))
                            .map(val -> val.getClass().getSimpleName())
                            .findFirst()
                            .orElse(null);

                    if (false == backupDevice.getClass().getSimpleName()
                            .equals(targetDeviceClassName)) {

                        // The old NIC's connection is removed with it, so no connection stays
                        // attached to a removed port.
                        CIM_ResourceAllocationSettingData targetConnection = findByParent(
                                targetDeviceId, null, targetDevices);
                        if (null != targetConnection) {
                            removed.add(service.newReference(targetConnection.getClass().getSimpleName(),
                                    targetConnection.getInstanceID()));
                        }
                        removed.add(service.newReference(targetDeviceClassName, targetDeviceId));
                        replace = true;
                    }
                }

                if (replace) {
                    CIM_EthernetPortAllocationSettingData device = null;
                    if (StringUtils.isSyntheticNic(backupDevice.getResourceSubType())) {
                        device = service.getSyntheticEthernetPortTemplate();
                    } else {
                        device = service.getEmulatedEthernetPortTemplate();
                    }

                    for (Attribute.HypervAttributeDescriptor attribute : Attribute.RESOURCE_ATTRIBUTES) {
                        // The source is the already restored settings object, not the backup
                        // resource.
                        Attribute.replicateIfNeeded(attribute, backupDevice, device, device, ticket);
                    }
                    boolean forceStaticMac = true;
                    // An all-zero address means no fixed MAC. The address is cleared and the
                    // static MAC flag set false; any other address is forced static.
                    if ( "000000000000".equals(device.getAddress())) {
                        device.setAddress(null);
                        forceStaticMac = false;
                    }
                    if (device instanceof Msvm_SyntheticEthernetPortSettingData) {
                        ((Msvm_SyntheticEthernetPortSettingData) device).setStaticMacAddress(forceStaticMac);
                    } else {
                        ((Msvm_EmulatedEthernetPortSettingData) device).setStaticMacAddress(forceStaticMac);
                    }
                    added.add(device);
                }
            }

            // Removals are sent before the final additions, so replaced NICs and unmapped devices
            // are gone before new ones are attached.
            if (false == removed.isEmpty()) {
                vms.removeResourceSettings(removed.toArray(new ManagedReference[0]));
            }
            if (false == added.isEmpty()) {
                vms.addResourceSettings(target.getInstanceId().getInstanceId(),
                        added.toArray(new CIM_ResourceAllocationSettingData[0]));
            }

            return target;

        } catch (ActionException | HypervException ex) {
            // Cleanup happens only when the ticket had no VM, meaning this call defined it. A
            // failed delete is only logged, so the original exception still reaches the caller.
            if (null != target && null == ticket.getVm()) {
                try {
                    delete(target.getInstanceId().getInstanceId(), null, service);
                } catch (ActionException ignore) {
                    PluginInfoService.getService()
                            .warn(PluginInfoService.Component.HYPERV, ignore);
                }
            }
            throw ex;
        }
    }
}
