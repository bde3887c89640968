package com.ralvidex.nbr.controller.hyperv.utils;

import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.hyperv.execution.HypervActionException;
import intel.management.wsman.constants.HypervTypes;
import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.exception.InstanceConstructionException;
import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_EmulatedEthernetPortSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_MountedStorageImage;
import intel.management.wsman.core.model.hyperv.Msvm_ResourceAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_StorageAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_SyntheticEthernetPortSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualEthernetSwitchSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;
import intel.management.wsman.core.model.hyperv.services.Msvm_ImageManagementService;
import intel.management.wsman.core.model.hyperv.services.Msvm_VirtualSystemManagementService;
import intel.management.wsman.core.model.mscluster.MSCluster_Cluster;
import intel.management.wsman.core.model.mscluster.MSCluster_Resource;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.services.HypervClusterService;
import intel.management.wsman.core.services.HypervService;
import intel.management.wsman.core.system.ManagedReference;
import intel.management.wsman.core.system.WsmanException;
import intel.management.wsman.core.util.DeserializeContext;
import intel.management.wsman.core.util.SerializationHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

public class Vm {
    public static void reconfig(final String vmId, final OperationTicket ticket, HypervService service)
            throws ActionException {
        try {
            final Msvm_VirtualSystemManagementService vms
                    = service.getVirtualSystemManagementService();
            final Msvm_ComputerSystem vm = service.getHypervVirtualMachineService().getVm(InstanceId.fromInstanceId(vmId));

            final Msvm_VirtualSystemSettingData config = vm.getVirtualSystemSettingData();
            // Renames only when the name differs, avoiding a modify call.
            if (false == config.getElementName().equals(ticket.getName())) {
                vms.modifySystemSettings(
                        new Msvm_VirtualSystemSettingData().setInstanceID(vmId).setElementName(ticket.getName()));
            }

            final HashMap<String, String> nics = new HashMap<>();
            ArrayList<CIM_ResourceAllocationSettingData> modified = new ArrayList<>();
            List<? extends CIM_ResourceAllocationSettingData> devices = vm.getAllResourceAllocationSettingData();
            for (CIM_ResourceAllocationSettingData device : devices) {
                // ethernet adapter
                if (10 == device.getResourceType().intValue()) {
                    String macAddress = device.getAddress();
                    // NIC map keys are MAC addresses; the MAC must be read here, before it may be
                    // cleared below, or the switch pass cannot match the adapter.
                    if (ticket.getNicsMap().keySet().contains(macAddress)) {
                        nics.put(device.getInstanceID(), macAddress);
                    }

                    if (ticket.shouldGenerateMac()) {
                        // Clearing the address and the static flag lets the host assign a new MAC.
                        device.setAddress(null);
                        if (device instanceof Msvm_SyntheticEthernetPortSettingData) {
                            ((Msvm_SyntheticEthernetPortSettingData) device).setStaticMacAddress(false);
                        } else {
                            ((Msvm_EmulatedEthernetPortSettingData) device).setStaticMacAddress(false);
                        }
                        modified.add(device);
                    }
                }
            }

            // A second pass is needed because switch ports are matched through their parent
            // adapter, which the first pass records.
            for (CIM_ResourceAllocationSettingData device : devices) {
                // ethernet switch port
                if (33 == device.getResourceType().intValue()) {
                    String nic = StringUtils.extractParentId(device.getParent());
                    if (false == nics.containsKey(nic)) {
                        continue;
                    }

                    // The map value is used as the InstanceID of the target switch settings.
                    String network = (String) ticket.getNicsMap().get(nics.get(nic));
                    final ManagedReference ref = service.newReference(
                            Msvm_VirtualEthernetSwitchSettingData.class.getSimpleName(), network);
                    final Msvm_VirtualEthernetSwitchSettingData settings = (Msvm_VirtualEthernetSwitchSettingData) SerializationHelper.deserialize(
                            Msvm_VirtualEthernetSwitchSettingData.class, ref.get(),
                            DeserializeContext.create(service.getConnection()));

                    final String parentRef = service.parentReferenceByName(HypervTypes.HYPERV_TYPE.MSVM_VIRTUAL_ETHERNET_SWITCH,
                            settings.getVirtualSystemIdentifier());
                    // Only ports whose switch actually changes are sent, and all changes go in one
                    // modifyResourceSettings call.
                    if (false == parentRef.equals(device.getHostResource()[0])) {
                        device.setHostResource(parentRef);
                        modified.add(device);
                    }
                }
            }

            if (false == modified.isEmpty()) {
                vms.modifyResourceSettings(modified.toArray(new CIM_ResourceAllocationSettingData[0]));
            }
        } catch (InstanceConstructionException | WsmanException | InterruptedException | HypervException ex) {
            throw HypervActionException.translateHypervException(ex);
        }
    }

    public static HashMap<String, String> attach(
            final String vmId, final List<String> disks, HypervService service) throws ActionException {
        boolean success = true;
        // Two references per disk: the drive and its storage.
        ArrayList<ManagedReference> cleanup = new ArrayList<>(disks.size() * 2);
        Msvm_VirtualSystemManagementService vms = null;
        try {
            final Msvm_ComputerSystem vm = service.getHypervVirtualMachineService().getVm(InstanceId.fromInstanceId(vmId));
            List<Msvm_ResourceAllocationSettingData> devices = vm.getResourceAllocationSettingData();
            // ScsiController does not override equals, so every controller found is kept, and
            // insertion order decides which controller is filled first.
            LinkedHashSet<ScsiController> controllers = new LinkedHashSet<>();
            // Type 6 entries are taken as the controllers; the error below reports them as SCSI
            // controllers.
            devices.stream()
                    .filter(device -> 6 == device.getResourceType().intValue())
                    .forEach(device -> {
                        controllers.add(new ScsiController(device.getInstanceID()));
                    });

            if (controllers.size() == 0) {
                PluginInfoService.getService().error(PluginInfoService.Component.HYPERV,
                        "Trasnporter without SCSI Controllers");
                throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
            }

            int disksCount = 0;
            for (Msvm_ResourceAllocationSettingData device : devices) {
                // disk drive
                if (17 != device.getResourceType().intValue()) {
                    continue;
                }

                final String parent = StringUtils.extractParentId(device.getParent());
                controllers.stream()
                        .filter(ctrl -> ctrl.getInstanceId().equals(parent))
                        .forEach(ctrl -> {
                            // A non-numeric AddressOnParent throws NumberFormatException, which is
                            // reported as INTERNAL_ERROR after any cleanup.
                            ctrl.markAddress(Integer.parseInt(device.getAddressOnParent()));
                        });
                disksCount++;
            }

            Msvm_ResourceAllocationSettingData[] add = new Msvm_ResourceAllocationSettingData[1];

            vms = service.getVirtualSystemManagementService();
            HashMap<String, String> mapped = new HashMap<>();
            DiskAttachIterator attach = new DiskAttachIterator(controllers, disksCount);
            for (final String disk : disks) {
                if (false == attach.hasNext()) {
                    throw new HypervActionException(
                            HypervActionException.HypervFailureReason.TRANSPORTER_DEVICES_LIMIT);
                }

                DiskAttachToken token = attach.next();
                // Each disk needs two entries: a drive at the chosen controller address, then
                // storage parented to that drive's InstanceID.
                add[0] = service.getDiskResourceTemplate();
                add[0].setAddressOnParent(token.getControllerAddress().toString())
                        .setParent(service.parentReference(HypervTypes.HYPERV_TYPE.MSVM_RESOURCE_ALLOCATION_SETTING_DATA,
                                token.getController()));

                ManagedReference[] drive = vms.addResourceSettings(vmId, add);
                if (null == drive || 0 == drive.length) {
                    throw new HypervActionException(HypervActionException.HypervFailureReason.GENERIC);
                }
                // Every created reference is recorded at once, so a failure on a later disk or on
                // the storage step removes the drive as well.
                cleanup.add(drive[0]);
                final String driveId = (String) drive[0].getSelectorValue("InstanceID");

                add[0] = service.getDiskStorageTemplate();
                add[0].setHostResource(disk)
                        .setParent(service.parentReference(HypervTypes.HYPERV_TYPE.MSVM_RESOURCE_ALLOCATION_SETTING_DATA,
                                driveId));
                ManagedReference[] storage = vms.addResourceSettings(vmId, add);
                if (null == storage || 0 == storage.length) {
                    throw new HypervActionException(HypervActionException.HypervFailureReason.GENERIC);
                }
                cleanup.add(storage[0]);
                // Maps each host disk path to the device name expected inside the VM.
                mapped.put(disk, token.getDevice());
            }

            return mapped;
        } catch (NumberFormatException ex) {
            success = false;
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
        } catch (HypervException ex) {
            success = false;
            throw HypervActionException.translateHypervException(ex);
        } catch (ActionException ex) {
            success = false;
            throw ex;
        } finally {
            // Rollback runs only on the failures caught above; a cleanup failure is logged so the
            // original exception still propagates.
            if (false == success && false == cleanup.isEmpty() && null != vms) {
                try {
                    vms.removeResourceSettings(cleanup.toArray(new ManagedReference[0]));
                } catch (HypervException ignore) {
                    PluginInfoService.getService().error(PluginInfoService.Component.HYPERV, ignore);
                }
            }
        }
    }

    public static void detach(final String vmId, final List<String> disks, HypervService service) throws ActionException {
        try {
            final Msvm_ComputerSystem vm = service.getHypervVirtualMachineService().getVm(InstanceId.fromInstanceId(vmId));
            ArrayList<ManagedReference> remove = new ArrayList<>(disks.size() * 2);

            // For each listed disk both the storage entry and its parent drive are removed, so the
            // drive slot is freed too; paths must match HostResource[0] exactly.
            for (Msvm_ResourceAllocationSettingData device: vm.getStorageAllocationSettingData()) {
                // virtual hard disk
                if (31 != device.getResourceType().intValue()
                        || null == device.getHostResource()
                        || 0 == device.getHostResource().length
                        || false == disks.contains(device.getHostResource()[0])) {
                    continue;
                }

                ManagedReference ref = service.getConnection()
                        .newReference(HypervTypes.HYPERV_TYPE.MSVM_STORAGE_ALLOCATION_SETTING_DATA);
                ref.addSelector("InstanceID", device.getInstanceID());
                remove.add(ref);
                ref = service.getConnection().newReference(HypervTypes.HYPERV_TYPE.MSVM_RESOURCE_ALLOCATION_SETTING_DATA);
                ref.addSelector("InstanceID", StringUtils.extractParentId(device.getParent()));
                remove.add(ref);
            }

            if (false == remove.isEmpty()) {
                service.getVirtualSystemManagementService().removeResourceSettings(
                        remove.toArray(new ManagedReference[0]));
            }
        } catch (HypervException ex) {
            throw HypervActionException.translateHypervException(ex);
        }
    }

    public static HashMap<String, String> attach(
            final List<String> disks, final boolean readOnly, HypervService service) throws ActionException {
        final HashMap<String, String> mapped = new HashMap<>(disks.size());
        final ArrayList<Msvm_MountedStorageImage> cleanup = new ArrayList<>(disks.size());
        try {
            final Msvm_ImageManagementService ims = service.getImageManagementService();
            for (final String disk : disks) {
                // Mounts each image on the host and records the PnP device path it appears under.
                ims.attachVirtualHardDisk(disk, false, readOnly);
                Msvm_MountedStorageImage mount = service.getMountedStorageImage(disk);
                mapped.put(disk, mount.getPnpDevicePath());
                cleanup.add(mount);
            }
        } catch (HypervException ex) {
            // On failure, images mounted so far are unmounted best-effort before rethrowing, so a
            // partial batch is not left mounted.
            for(Msvm_MountedStorageImage mount: cleanup) {
                try {
                    mount.detachVirtualHardDisk();
                } catch (HypervException ignore) {
                    PluginInfoService.getService().error(PluginInfoService.Component.HYPERV, ignore);
                }
            }
            throw HypervActionException.translateHypervException(ex);
        }
        return mapped;
    }

    public static void detach(final List<String> disks, HypervService service) throws ActionException {
        // Best-effort: a failure on one disk is logged and the rest are still detached.
        for (final String disk : disks) {
            try {
                service.getMountedStorageImage(disk).detachVirtualHardDisk();
            } catch (HypervException ignore) {
                PluginInfoService.getService().error(PluginInfoService.Component.HYPERV, ignore);
            }
        }
    }

    public static void delete(final String vmId, List<String> disks, HypervService service)
            throws ActionException {
        // When non-null, the caller's list is extended with the VM's disks, so it must be mutable.
        if (null == disks) {
            disks = new ArrayList<>();
        }
        try {
            final Msvm_ComputerSystem vm = service.getHypervVirtualMachineService().getVm(InstanceId.fromInstanceId(vmId));
            try {
                for (Msvm_ResourceAllocationSettingData device: vm.getStorageAllocationSettingData()) {
                    if (31 == device.getResourceType().intValue()
                            && "Microsoft:Hyper-V:Virtual Hard Disk".equals(device.getResourceSubType())
                            && null != device.getHostResource() && device.getHostResource().length > 0) {
                        // Records the path returned by extractBaseDisk for each VHD, once only, so
                        // it is deleted after the VM.
                        String path = extractBaseDisk(vm, (Msvm_StorageAllocationSettingData) device).getPath();
                        if(false == disks.contains(path)) {
                            disks.add(path);
                        }
                    }
                }
            } catch (HypervException ex) {
                // A failure listing disks only warns, so the VM is still destroyed; the disks
                // already collected are still deleted.
                PluginInfoService.getService().warn(PluginInfoService.Component.HYPERV, ex);
            }
            service.getVirtualSystemManagementService().destroySystem(vm.getInstanceId());

            // Disk deletion is attempted only after destroySystem succeeds; each failure is
            // silently skipped.
            for(String disk: disks) {
                try {
                    Msvm_ImageManagementService.deleteVirtualHardDisk(service.getConnection(), disk);
                } catch (HypervException ignore) {
                }
            }
        } catch (HypervException ex) {
            throw new HypervActionException(HypervActionException.HypervFailureReason.GENERIC, ex);
        }
    }

    public static boolean isFlashBooted(final String vmId, HypervService service) {
        try {
            final Msvm_ComputerSystem vm = service.getHypervVirtualMachineService().getVm(InstanceId.fromInstanceId(vmId));
            List<? extends CIM_ResourceAllocationSettingData> devices = (List<? extends CIM_ResourceAllocationSettingData>)
                    vm.getAllResourceAllocationSettingData().stream()
                    .filter(val -> 17 == val.getResourceType().intValue())
                    .collect(Collectors.toList());
            // A VM counts as flash-booted when it has no disk drives at all or any drive is a
            // physical disk.
            return devices.isEmpty() || devices.stream()
                        .anyMatch(val -> "Microsoft:Hyper-V:Physical Disk Drive".equals(val.getResourceSubType()));
        } catch (HypervException ex) {
            // treat the VM as flash-booted when it cannot be read
            PluginInfoService.getService().error(PluginInfoService.Component.HYPERV, ex);
            return true;
        }
    }

    public enum VmPresence {
        PRESENT,
        ABSENT,
        // existence could not be determined
        UNKNOWN
    }

    /**
     * Distinguish "the VM no longer exists" from "its existence could not be checked".
     */
    public static VmPresence probeVmPresence(final String vmId, HypervService service) throws StoppedActionException {
        try {
            service.getHypervVirtualMachineService().getVm(InstanceId.fromInstanceId(vmId));
            return VmPresence.PRESENT;
        } catch (HypervException ex) {
            ActionException translated = HypervActionException.translateHypervException(ex);
            // A stop is rethrown so cancellation is not turned into UNKNOWN.
            if (translated instanceof StoppedActionException) {
                throw (StoppedActionException) translated;
            }
            // Only RESOURCE_NOT_FOUND proves absence; every other failure is UNKNOWN.
            if ((translated instanceof HypervActionException)
                    && HypervActionException.HypervFailureReason.RESOURCE_NOT_FOUND == ((HypervActionException) translated).getHypervReason()) {
                return VmPresence.ABSENT;
            }
            PluginInfoService.getService().warn(
                    PluginInfoService.Component.HYPERV,
                    "Could not determine whether VM \"" + vmId + "\" still exists",
                    ex);
            return VmPresence.UNKNOWN;
        }
    }

    public static String findClusterOwnerHost(String vmId, HypervService service) throws HypervException {
        HypervClusterService clusterService = new HypervClusterService(service.getConnection());
        List<MSCluster_Cluster> clusters = clusterService.listClusters();
        // Returns null for a standalone host, and also when the VM has no cluster resource.
        if (clusters.isEmpty()) {
            return null;
        }

        final String name = InstanceId.fromInstanceId(vmId).getName();
        // The lookup uses the upper-cased VM name as its key.
        MSCluster_Resource resource = clusterService.getClusterVmResource(
                InstanceId.fromName(name.toUpperCase()).getInstanceId());
        if (null == resource) {
            return null;
        }
        // Only the first cluster's FQDN is used to resolve the owner node.
        return StringUtils.resolveHostName(clusters.get(0).getFqdn(), resource.getOwnerNode());
    }

    public static class DiskAttachToken {
        private String device;
        private String controller;
        private int address;

        public DiskAttachToken(String device, String controller, int address) {
            this.device = device;
            this.controller = controller;
            this.address = address;
        }

        public String getDevice() {
            return device;
        }
        public String getController() {
            return controller;
        }
        public Integer getControllerAddress() {
            return address;
        }
    }

    public static class DiskAttachIterator implements Iterator<DiskAttachToken> {
        private static final String devicePrefix = "/dev/sd";
        private LinkedHashSet<ScsiController> controllers;
        private ScsiController current;
        /**
         * Starts at 'a' and moves past the drives already on the VM, so with 2 existing disk
         * drives the first new device is "/dev/sdc".
         */
        private char position = 'a';

        public DiskAttachIterator(LinkedHashSet<ScsiController> scsi) {
            controllers = scsi;
            controllers.stream().forEach(controller -> {
                if (null == current && false == controller.isFull()) {
                    current = controller;
                }
                // This constructor derives the starting letter from the occupied slots on every
                // controller, e.g. 3 + 2 marked slots start at 'f'.
                position += controller.getCount();
            });
        }

        public DiskAttachIterator(LinkedHashSet<ScsiController> scsi, int disksCount) {
            controllers = scsi;
            controllers.stream().forEach(controller -> {
                    if (null == current && false == controller.isFull()) {
                        current = controller;
                    }
                });
            // Uses the number of disk drives found on the VM, not the set bits, so drives whose
            // address could not be marked still advance the letter.
            position += disksCount;
        }

        @Override
        public boolean hasNext() {
            // Letters stop before 'z', so the last name handed out is "/dev/sdy", even if
            // controllers still have free slots.
            if (position >= 'z') {
                return false;
            }

            if (null != current && false == current.isFull()) {
                return true;
            }

            // Moves on to the first non-full controller in set order; next() depends on hasNext()
            // having set current, so callers must call hasNext() first.
            current = (ScsiController) controllers.stream()
                    .filter(controller -> false == controller.isFull())
                    .findFirst()
                    .orElse(null);
            return (null != current);
        }

        @Override
        public DiskAttachToken next() {
            // Returns null rather than throwing when no slot is left; attach guards every call
            // with hasNext().
            if (null == current || current.isFull()) {
                return null;
            } else {
                int address = 0;
                try {
                    address = current.markFree();
                } catch (ActionException ex) {
                    return null;
                }
                return new DiskAttachToken(
                        new StringBuilder(devicePrefix).append(position++).toString(),
                        current.getInstanceId(),
                        address);
            }
        }

        @Override
        public void remove() {
            return;
        }
    }

    /**
     * Tracks which of the 16 addresses on one controller are taken, one bit per address in busMap;
     * 0xffff means all 16 are in use.
     */
    private static class ScsiController {
        private final int CONTROLLER_SLOTS = 16;
        private final int CONTROLLER_FULL_MAP = 0xffff;
        private String instanceId;
        private int busMap;

        public ScsiController(String instanceId) {
            this.instanceId = instanceId;
            this.busMap = 0;
        }

        public String getInstanceId() {
            return instanceId;
        }

        public boolean isFull() {
            return (busMap == CONTROLLER_FULL_MAP);
        }

        public int markAddress(int address) {
            // Addresses of 16 and above are ignored, so they never count toward isFull() or
            // getCount().
            if (address < CONTROLLER_SLOTS) {
                busMap |= 1 << address;
            }
            return busMap;
        }

        /**
         * Claims the lowest free address, e.g. busMap 0b0101 returns 1 and leaves busMap at
         * 0b0111; throws only when all 16 bits are set.
         */
        public int markFree() throws ActionException {
            int mask = 1;

            for (int i = 0; i < CONTROLLER_SLOTS; i++) {
                if (0 == (busMap & mask)) {
                    busMap |= mask;
                    return i;
                }
                mask <<= 1;
            }

            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }

        /**
         * Counts only the low 16 bits, matching the range markAddress can set.
         */
        public int getCount() {
            int mask = 1;
            int count = 0;

            for (int i = 0; i < CONTROLLER_SLOTS; i++) {
                if (0 != (busMap & mask)) {
                    count++;
                }
                mask <<= 1;
            }
            return count;
        }
    }

    public static boolean isGen2(String vmGeneration) {
        String generation = StringUtils.extractGeneration(vmGeneration);

        // Only an extracted generation of exactly "2" counts.
        if ("2".equals(generation)) {
            return true;
        } else {
            return false;
        }
    }
    public static boolean isHostSupportedGen2(String hostVersion) {
        List<String> supportedGen2HypervVersions = Arrays.asList("6.2", "6.3", "10.0");

        // Prefix match, so "6.3.9600" matches "6.3"; a null version throws.
        boolean supported = supportedGen2HypervVersions.stream()
                .anyMatch(supportedGen2 -> hostVersion.startsWith(supportedGen2));

        return supported;
    }

    public static boolean isPriorHyperv2016(String hostVersion) {
        // Any version not starting with "10.0" is treated as older, including unrecognised ones.
        if(!hostVersion.startsWith("10.0")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isHyperv2012Version(String hostVersion) {
        if(hostVersion.startsWith("6.2")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isHyperv2012R2Version(String hostVersion) {
        if(hostVersion.startsWith("6.3")) {
            return true;
        } else {
            return false;
        }
    }
}
