package com.ralvidex.nbr.controller.hyperv.utils;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.hyperv.backup.remote.protocol.HypervBackup;
import com.ralvidex.nbr.controller.hyperv.execution.HypervActionException;
import com.ralvidex.nbr.controller.hyperv.state.DiskState;
import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.cim.CIM_EthernetPortAllocationSettingData;
import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;
import intel.management.wsman.core.model.hyperv.AbstractVirtualMachineSettingsData;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_ResourceAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_StorageAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualHardDiskSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;
import intel.management.wsman.core.model.hyperv.services.Msvm_VirtualSystemManagementService;
import intel.management.wsman.core.services.HypervService;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class Vm {

    public static class NicTicket {
        private String label;
        private String mac;

        public NicTicket(String label, String mac) {
            this.label = label;
            this.mac = mac;
        }

        public String getLabel() {
            return label;
        }
        public NicTicket setLabel(String label) {
            this.label = label;
            return this;
        }
        public String getMac() {
            return mac;
        }
        public NicTicket setMac(String mac) {
            this.mac = mac;
            return this;
        }
    }

    /**
     * Issues modifySystemSettings at most once, and only when some position differs. Only
     * positions up to activeBootOrder.length are compared, so patchedBootOrder must be at least
     * that long.
     */
    private static void modifyBootSourceOrderIfNeeded (Msvm_ComputerSystem vm, 
                                                Msvm_VirtualSystemManagementService vms,
                                                String[] activeBootOrder,
                                                String[] patchedBootOrder) throws HypervException {
        for (int i = 0; i < activeBootOrder.length; i++) {
            if (!activeBootOrder[i].equals(patchedBootOrder[i])) {
                Msvm_VirtualSystemSettingData patched = new Msvm_VirtualSystemSettingData();
                patched.setInstanceID(vm.getInstanceId().getInstanceId())
                       .setBootSourceOrder(patchedBootOrder);
                vms.modifySystemSettings(patched);
                break;
            }
        }
    }


    private static void warnIfFailedPatchBootOrder (PluginEventListener event, String hypervVersion, String vmGeneration) {
        // The joex124 notification is posted only for Gen2 VMs on hosts older than Hyper-V 2016.
        // Otherwise this method does nothing.
        if (Vm.isGen2(vmGeneration) && Vm.isPriorHyperv2016(hypervVersion)) {
            // 2012 R2 is tested before 2012. A version matching neither is passed as the raw
            // string rather than a localized key.
            LocalizedStringHint localizedVersion = Vm.isHyperv2012R2Version(hypervVersion) ? LocalizedStringHint.of("notification.joex124.HYPERV_VERSION.2012r2") :
                                                Vm.isHyperv2012Version(hypervVersion) ? LocalizedStringHint.of("notification.joex124.HYPERV_VERSION.2012") :
                                                LocalizedStringHint.of(hypervVersion);
            event.create(NotificationService.ID.joex124, new Hint[] {localizedVersion})
                 .post();
        }
    }

    public static void enumNics (Msvm_VirtualSystemSettingData snapshot, OperationTicket ticket) throws ActionException {
        try {
            // NIC labels are numbered from 1 in the order the snapshot lists the ports, so the
            // third port gets getNicLabel(3).
            Integer nicIndex = 1;
            for (CIM_EthernetPortAllocationSettingData nic : snapshot.getEthernetPortAllocationSettingData()) {
                ticket.addNic(new NicTicket(StringUtils.getNicLabel(nicIndex++), nic.getAddress()));
            }
        } catch (HypervException ex) {
            throw HypervActionException.translateHypervException(ex);
        }
    }

    public static void resolveDisks (Msvm_VirtualSystemSettingData snapshot, OperationTicket ticket, HypervService service) throws ActionException {
        try {
            // Labels are keyed by the parent controller id, so a disk is labeled by the controller
            // slot it hangs from.
            HashMap<String, String> labels = buildLabelsMap(snapshot.getResourceAllocationSettingData());

            for (Msvm_StorageAllocationSettingData storage : snapshot.getStorageAllocationSettingData()) {
                String label = labels.get(StringUtils.extractParentId(storage.getParent()));
                // A storage entry whose parent has no label is logged and skipped, not treated as
                // an error.
                if (null == label) {
                    PluginInfoService
                        .getService()
                        .info(PluginInfoService.Component.HYPERV,
                              "Skipping disk \"{0}\"",
                              new Object[] {
                                  storage.getHostResource()[0]
                              });
                    continue;
                }
                DiskTicket disk = findDisk(storage, snapshot, ticket);
                // findDisk may return null. The ticket is then left untouched for this storage
                // entry.
                if (null != disk) {
                    disk.setLatestFileName(storage.getHostResource()[0])
                        .setLabel(label);
                }
            }
        } catch (HypervException ex) {
            throw HypervActionException.translateHypervException(ex);
        }
    }

    public static void resolveLabeledDisks (Msvm_VirtualSystemSettingData snapshot, HashMap<String, DiskState> labeledDisks) throws ActionException {
        try {
            HashMap<String, String> labels = buildLabelsMap(snapshot.getResourceAllocationSettingData());
            for (Msvm_StorageAllocationSettingData storage : snapshot.getStorageAllocationSettingData()) {
                String path = storage.getHostResource()[0];
                String label = labels.get(StringUtils.extractParentId(storage.getParent()));
                // Only entries with a label and the virtual hard disk subtype get a DiskState.
                // Every other entry is logged and skipped.
                if ((null == label) || (false == "Microsoft:Hyper-V:Virtual Hard Disk".equals(storage.getResourceSubType()))) {
                    PluginInfoService
                        .getService()
                        .info(PluginInfoService.Component.HYPERV,
                              "Skipping disk \"{0}\"",
                              new Object[] {
                                  path
                              });
                    continue;
                }
                Msvm_VirtualHardDiskSettingData backing = snapshot.getVirtualHardDiskSettingData(path).getSettingData();
                Msvm_VirtualHardDiskSettingData root = null;
                // A non-empty parent path marks a differencing disk. Base UUID, base path and
                // capacity then come from the root of the chain, while sourceCurrent stays the
                // snapshot's own file.
                if ((null != backing.getParentPath()) && !backing.getParentPath().isEmpty()) {
                    root = snapshot.getBaseDiskSettings(backing.getParentPath());
                } else {
                    root = backing;
                }
                DiskState state = labeledDisks.get(label);
                // An existing state is reused by label, so its uuid stays stable across calls.
                // Only a label seen for the first time gets a fresh random UUID.
                if (null == state) {
                    state = new DiskState();
                    state.setUuid(UUID.randomUUID().toString());
                    labeledDisks.put(label, state);
                }
                state.setSourceDiskUuid(root.getVirtualDiskId())
                     .setSourceBase(root.getPath())
                     .setSourceCurrent(path)
                     .setLabel(label)
                     .setCapacity(root.getMaxInternalSize().longValue());
            }
        } catch (HypervException ex) {
            throw HypervActionException.translateHypervException(ex);
        }
    }

    // Ethernet ports (type 10) share one key; type 1 ("Other") is keyed by its other resource type.
    public static String deviceKey (CIM_ResourceAllocationSettingData device) {

        // All Ethernet ports map to the single key "10.Ethernet Port", whatever their subtype.
        if (10 == device.getResourceType()) {
            return MessageFormat.format("{0}.{1}",
                                        device.getResourceType(),
                                        "Ethernet Port");
        }

        return MessageFormat.format("{0}.{1}",
                                    device.getResourceType(),
                                    1 == device.getResourceType()
                                    ? device.getOtherResourceType()
                                    : device.getResourceSubType());
    }

    
    /**
     * Must build the same keys as the overload above so live devices and backup resources can be
     * matched. A type 17 device with subtype S gives "17.S".
     */
    public static String deviceKey (HypervBackup.Vm.Resource device) {
        if (10 == device.getResourceType()) {
            return MessageFormat.format("{0}.{1}",
                                        device.getResourceType(),
                                        "Ethernet Port");
        }

        return MessageFormat.format("{0}.{1}",
                                    device.getResourceType(),
                                    1 == device.getResourceType()
                                    ? device.getOtherResourceType()
                                    : device.getResourceSubType());
    }


    /**
     * Groups instance IDs by deviceKey. Each list keeps the input order, so devices sharing a key
     * are told apart by position.
     */
    private static HashMap<String, List<String>> buildDeviceTree (List<? extends CIM_ResourceAllocationSettingData> devices)
            throws HypervException {
        HashMap<String, List<String>> deviceTree = new HashMap<>();
        for (CIM_ResourceAllocationSettingData device : devices) {
            String key = deviceKey(device);
            List<String> branch = deviceTree.get(key);
            if (null == branch) {
                branch = new ArrayList<>();
                deviceTree.put(key, branch);
            }
            branch.add(device.getInstanceID());
        }
        return deviceTree;
    }

    private static HashMap<String, List<String>> buildDeviceTreeFromBackup (List<HypervBackup.Vm.Resource> devices)
            throws HypervException {
        HashMap<String, List<String>> deviceTree = new HashMap<>();
        for (HypervBackup.Vm.Resource device : devices) {
            String key = deviceKey(device);
            List<String> branch = deviceTree.get(key);
            if (null == branch) {
                branch = new ArrayList<>();
                deviceTree.put(key, branch);
            }
            branch.add(device.getInstanceId());
        }
        return deviceTree;
    }
    /**
     * Returns the first device whose parent id matches, or null. A null address matches on parent
     * alone. A non-null address can only match Msvm_ResourceAllocationSettingData entries.
     */
    private static CIM_ResourceAllocationSettingData findByParent (String parent,
                                                                   String address,
                                                                   List<? extends CIM_ResourceAllocationSettingData> devices) {
        return devices
               .stream()
               .filter(val -> { return parent.equals(StringUtils.extractParentId(val.getParent())) &&
                                       ((null == address) || ((val instanceof Msvm_ResourceAllocationSettingData) &&
                                          (address.equals(((Msvm_ResourceAllocationSettingData) val).getAddressOnParent()))));
                              })
               .findFirst()
               .orElse(null);
    }

    /**
     * Backup resources compare the parent value as stored, without extractParentId. A null address
     * again matches on parent alone.
     */
    private static HypervBackup.Vm.Resource findByParentFromBackup (String parent,
                                                                    String address,
                                                                    List<HypervBackup.Vm.Resource> devices) {
        return devices
               .stream()
               .filter(val -> ( parent.equals(val.getParent()) &&
                                       ((null == address) || address.equals(val.getAddressOnParent()))))
               .findFirst()
               .orElse(null);
    }
    /**
     * Follows a differencing disk to the base of its chain. A disk without a parent path is its
     * own base.
     */
    private static Msvm_VirtualHardDiskSettingData extractBaseDisk (AbstractVirtualMachineSettingsData settings,
                                                                    Msvm_StorageAllocationSettingData storage) throws HypervException {
        Msvm_VirtualHardDiskSettingData vhd = settings.getVirtualHardDiskSettingData(storage.getHostResource()[0])
                                                      .getSettingData();
        if ((null != vhd.getParentPath()) && !vhd.getParentPath().isEmpty()) {
            return settings.getBaseDiskSettings(vhd.getParentPath());
        }
        return vhd;
    }

    /**
     * Reads the size of the disk file at the storage path itself, not of its base disk.
     */
    private static long extractDiskSize (AbstractVirtualMachineSettingsData settings,
                                         Msvm_StorageAllocationSettingData storage) throws HypervException {
        Msvm_VirtualHardDiskSettingData vhd = settings.getVirtualHardDiskSettingData(storage.getHostResource()[0])
                                                      .getSettingData();
        return vhd.getMaxInternalSize().longValue();
    }

}
