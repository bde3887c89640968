// Stand-in for a Nutanix cluster behind its Prism REST API: keeps networks, VMs, their virtual disks, guest tools and snapshots in memory and applies creates and updates, so the controller runs here.
package io.swagger.client;

import io.swagger.client.model.CreateDtoAcropolisFileToInjectDTO;
import io.swagger.client.model.CreateDtoAcropolisVMCustomizationConfigDTO;
import io.swagger.client.model.CreateDtoAcropolisVMDiskAddressDTO;
import io.swagger.client.model.CreateDtoAcropolisVMNicSpecDTO;
import io.swagger.client.model.CreateDtoUhuraGPUConfigDTO;
import io.swagger.client.model.CreateDtoUhuraVMDiskDTO;
import io.swagger.client.model.CreateDtoUhuraVmConfigDTO;
import io.swagger.client.model.CreateDtoUhuraVmDiskCreateDTO;
import io.swagger.client.model.GetDtoAcropolisBootConfigDTO;
import io.swagger.client.model.GetDtoAcropolisFileToInjectDTO;
import io.swagger.client.model.GetDtoAcropolisNetworkConfigDTO;
import io.swagger.client.model.GetDtoAcropolisVMCustomizationConfigDTO;
import io.swagger.client.model.GetDtoAcropolisVMDiskAddressDTO;
import io.swagger.client.model.GetDtoAcropolisVMNicSpecDTO;
import io.swagger.client.model.GetDtoApplianceConfigurationVirtualDiskDTO;
import io.swagger.client.model.GetDtoUhuraGPUConfigDTO;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;
import io.swagger.client.model.GetDtoUhuraVmDiskInfoDTO;
import io.swagger.client.model.ManageGuestToolConfigDTO;
import io.swagger.client.model.UpdateDtoAcropolisBootConfigDTO;
import io.swagger.client.model.UpdateDtoAcropolisVMDiskAddressDTO;
import io.swagger.client.model.UpdateDtoUhuraVmConfigDTO;
import io.swagger.client.model.VmSnapshotDefStatus;
import io.swagger.client.model.VmSnapshotDefStatusSnapshotFileList;
import io.swagger.client.model.VmSnapshotIntentResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Each vmdisk is known by its uuid, its label ("bus.index") and its NFS path. A request that names
 * something the cluster doesn't hold is refused with an IllegalArgumentException.
 */
public class NutanixCluster {

    private final String version;
    private final Map<String, GetDtoAcropolisNetworkConfigDTO> networks = new HashMap<>();
    private final Map<String, GetDtoUhuraVmConfigDTO> vms = new HashMap<>();
    private final Map<String, GetDtoApplianceConfigurationVirtualDiskDTO> virtualDisks = new HashMap<>();
    private final Map<String, ManageGuestToolConfigDTO> guestTools = new HashMap<>();
    private final Random random = new Random();

    public NutanixCluster(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Adds a network and returns its uuid.
     */
    public String addNetwork(String name) {
        String uuid = UUID.randomUUID().toString();
        networks.put(uuid, new GetDtoAcropolisNetworkConfigDTO().name(name));
        return uuid;
    }

    public GetDtoAcropolisNetworkConfigDTO getNetwork(String uuid) {
        return find(networks, uuid, "Network");
    }

    public void setGuestTools(String vmUuid, ManageGuestToolConfigDTO config) {
        guestTools.put(vmUuid, config);
    }

    /**
     * Null when the VM has no guest tools.
     */
    public ManageGuestToolConfigDTO getGuestTools(String vmUuid) {
        return guestTools.get(vmUuid);
    }

    /**
     * A copy of the VM; its disks and NICs are left out unless asked for.
     */
    public GetDtoUhuraVmConfigDTO getVm(String uuid, boolean includeVmDiskConfig, boolean includeVmNicConfig) {
        GetDtoUhuraVmConfigDTO vm = find(vms, uuid, "VM").copy();
        if (!includeVmDiskConfig) {
            vm.vmDiskInfo(null);
        }
        if (!includeVmNicConfig) {
            vm.vmNics(null);
        }
        return vm;
    }

    public GetDtoApplianceConfigurationVirtualDiskDTO getVirtualDisk(String uuid) {
        return find(virtualDisks, uuid, "Virtual disk");
    }

    /**
     * Creates the VM, powered off, with a new vmdisk for each disk and CD-ROM of the request, and
     * returns it with its disks and NICs. A NIC without a MAC address gets a new one.
     */
    public GetDtoUhuraVmConfigDTO createVm(CreateDtoUhuraVmConfigDTO spec) {
        String vmUuid = UUID.randomUUID().toString();
        GetDtoUhuraVmConfigDTO vm = new GetDtoUhuraVmConfigDTO().uuid(vmUuid).name(spec.getName())
                .description(spec.getDescription()).memoryMb(spec.getMemoryMb())
                .memoryReservationMb(spec.getMemoryReservationMb()).numCoresPerVcpu(spec.getNumCoresPerVcpu())
                .numVcpus(spec.getNumVcpus()).guestDriverVersion(spec.getGuestDriverVersion())
                .vcpuReservationHz(spec.getVcpuReservationHz()).clearAffinity(spec.isClearAffinity())
                .haPriority(spec.getHaPriority()).timezone(spec.getTimezone())
                .powerState(GetDtoUhuraVmConfigDTO.PowerStateEnum.OFF)
                .vmNics(new ArrayList<>()).vmDiskInfo(new ArrayList<>()).vmGpus(new ArrayList<>());

        for (CreateDtoAcropolisVMNicSpecDTO nic : list(spec.getVmNics())) {
            getNetwork(nic.getNetworkUuid());
            vm.getVmNics().add(new GetDtoAcropolisVMNicSpecDTO().networkUuid(nic.getNetworkUuid())
                    .adapterType(byName(GetDtoAcropolisVMNicSpecDTO.AdapterTypeEnum.class, nic.getAdapterType()))
                    .macAddress(nic.getMacAddress() != null ? nic.getMacAddress() : newMacAddress())
                    .requestIp(nic.isRequestIp()).requestedIpAddress(nic.getRequestedIpAddress())
                    .ipAddress(nic.getRequestedIpAddress())
                    .isConnected(nic.isIsConnected() == null || nic.isIsConnected())
                    .nicUuid(nic.getNicUuid() != null ? nic.getNicUuid() : UUID.randomUUID().toString())
                    .vlanMode(byName(GetDtoAcropolisVMNicSpecDTO.VlanModeEnum.class, nic.getVlanMode())));
        }

        for (CreateDtoUhuraVMDiskDTO disk : list(spec.getVmDisks())) {
            CreateDtoAcropolisVMDiskAddressDTO address = disk.getDiskAddress();
            String label = address.getDeviceBus().name().toLowerCase() + "." + address.getDeviceIndex();
            if (vm.getVmDiskInfo().stream().anyMatch(d -> d.getDiskAddress().getDiskLabel().equals(label))) {
                throw new IllegalArgumentException("Disk address " + label + " is given twice");
            }
            boolean cdrom = Boolean.TRUE.equals(disk.isIsCdrom());
            CreateDtoUhuraVmDiskCreateDTO create = disk.getVmDiskCreate();
            String container = create == null ? null : create.getStorageContainerUuid();
            long size = create == null ? 0 : create.getSize();
            String vmdiskUuid = UUID.randomUUID().toString();
            String path = (container == null ? "" : "/" + container) + "/.acropolis/vmdisk/" + vmdiskUuid;
            virtualDisks.put(vmdiskUuid, new GetDtoApplianceConfigurationVirtualDiskDTO().uuid(vmdiskUuid)
                    .diskAddress(label).diskCapacityInBytes(size).nutanixNfsfilePath(path));
            vm.getVmDiskInfo().add(new GetDtoUhuraVmDiskInfoDTO().isCdrom(cdrom)
                    .isEmpty(Boolean.TRUE.equals(disk.isIsEmpty())).size(size).storageContainerUuid(container)
                    .diskAddress(new GetDtoAcropolisVMDiskAddressDTO().diskLabel(label)
                            .deviceIndex(address.getDeviceIndex()).isCdrom(cdrom).vmdiskUuid(vmdiskUuid)
                            .ndfsFilepath(path)
                            .deviceBus(byName(GetDtoAcropolisVMDiskAddressDTO.DeviceBusEnum.class, address.getDeviceBus()))));
        }

        if (spec.getBoot() != null) {
            vm.boot(new GetDtoAcropolisBootConfigDTO().uefiBoot(spec.getBoot().isUefiBoot()));
        }
        for (CreateDtoUhuraGPUConfigDTO gpu : list(spec.getVmGpus())) {
            vm.getVmGpus().add(new GetDtoUhuraGPUConfigDTO().deviceId(gpu.getDeviceId())
                    .gpuType(byName(GetDtoUhuraGPUConfigDTO.GpuTypeEnum.class, gpu.getGpuType()))
                    .gpuVendor(byName(GetDtoUhuraGPUConfigDTO.GpuVendorEnum.class, gpu.getGpuVendor())));
        }
        CreateDtoAcropolisVMCustomizationConfigDTO customization = spec.getVmCustomizationConfig();
        if (customization != null) {
            List<GetDtoAcropolisFileToInjectDTO> files = new ArrayList<>();
            for (CreateDtoAcropolisFileToInjectDTO file : list(customization.getFilesToInjectList())) {
                files.add(new GetDtoAcropolisFileToInjectDTO().destinationPath(file.getDestinationPath())
                        .sourcePath(file.getSourcePath()));
            }
            vm.vmCustomizationConfig(new GetDtoAcropolisVMCustomizationConfigDTO()
                    .datasourceType(byName(GetDtoAcropolisVMCustomizationConfigDTO.DatasourceTypeEnum.class,
                            customization.getDatasourceType()))
                    .freshInstall(customization.isFreshInstall()).userdata(customization.getUserdata())
                    .userdataPath(customization.getUserdataPath()).filesToInjectList(files));
        }
        if (spec.getMachineType() != null) {
            vm.machineType(GetDtoUhuraVmConfigDTO.MachineTypeEnum.fromValue(spec.getMachineType()));
        }
        vms.put(vmUuid, vm);
        return getVm(vmUuid, true, true);
    }

    /**
     * Replaces the VM's boot settings and machine type where the update gives them. The boot disk
     * must be one of the VM's disks.
     */
    public void updateVm(String uuid, UpdateDtoUhuraVmConfigDTO spec) {
        GetDtoUhuraVmConfigDTO vm = find(vms, uuid, "VM");
        UpdateDtoAcropolisBootConfigDTO boot = spec.getBoot();
        if (boot != null) {
            List<GetDtoAcropolisBootConfigDTO.BootDeviceOrderEnum> order = new ArrayList<>();
            for (UpdateDtoAcropolisBootConfigDTO.BootDeviceOrderEnum device : list(boot.getBootDeviceOrder())) {
                order.add(byName(GetDtoAcropolisBootConfigDTO.BootDeviceOrderEnum.class, device));
            }
            vm.boot(new GetDtoAcropolisBootConfigDTO().bootDeviceOrder(order)
                    .bootDeviceType(byName(GetDtoAcropolisBootConfigDTO.BootDeviceTypeEnum.class, boot.getBootDeviceType()))
                    .diskAddress(boot.getDiskAddress() == null ? null : findDisk(vm, boot.getDiskAddress()))
                    .macAddr(boot.getMacAddr()).uefiBoot(boot.isUefiBoot()).secureBoot(boot.isSecureBoot())
                    .hardwareVirtualization(boot.isHardwareVirtualization()));
        }
        if (spec.getMachineType() != null) {
            vm.machineType(GetDtoUhuraVmConfigDTO.MachineTypeEnum.fromValue(spec.getMachineType()));
        }
    }

    /**
     * Snapshots every vmdisk of the VM. Each file of the snapshot is named by the uuid of the
     * vmdisk it was taken of, whose NFS path is its base file.
     */
    public VmSnapshotIntentResponse snapshotVm(String vmUuid) {
        // The snapshot is not kept anywhere: the response only lists the file paths, and no later
        // call on this stub can find or restore it, unlike a real cluster, which holds the
        // snapshot it takes.
        String snapshotUuid = UUID.randomUUID().toString();
        List<VmSnapshotDefStatusSnapshotFileList> files = new ArrayList<>();
        for (GetDtoUhuraVmDiskInfoDTO disk : find(vms, vmUuid, "VM").getVmDiskInfo()) {
            String vmdiskUuid = disk.getDiskAddress().getVmdiskUuid();
            files.add(new VmSnapshotDefStatusSnapshotFileList()
                    .filePath(getVirtualDisk(vmdiskUuid).getNutanixNfsfilePath())
                    .snapshotFilePath("/.snapshot/" + snapshotUuid + "/" + vmdiskUuid));
        }
        return new VmSnapshotIntentResponse().status(new VmSnapshotDefStatus().snapshotFileList(files));
    }

    private static GetDtoAcropolisVMDiskAddressDTO findDisk(GetDtoUhuraVmConfigDTO vm, UpdateDtoAcropolisVMDiskAddressDTO address) {
        return vm.getVmDiskInfo().stream().map(GetDtoUhuraVmDiskInfoDTO::getDiskAddress)
                .filter(d -> d.getDeviceBus().name().equals(String.valueOf(address.getDeviceBus()))
                        && d.getDeviceIndex().equals(address.getDeviceIndex()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("The VM has no disk at " + address.getDeviceBus()
                        + "." + address.getDeviceIndex()));
    }

    private String newMacAddress() {
        return String.format("50:6b:8d:%02x:%02x:%02x", random.nextInt(256), random.nextInt(256), random.nextInt(256));
    }

    private static <E extends Enum<E>> E byName(Class<E> type, Enum<?> value) {
        return value == null ? null : Enum.valueOf(type, value.name());
    }

    private static <T> List<T> list(List<T> items) {
        return items == null ? Collections.emptyList() : items;
    }

    private static <T> T find(Map<String, T> items, String uuid, String kind) {
        T item = items.get(uuid);
        if (item == null) {
            throw new IllegalArgumentException(kind + " " + uuid + " not found");
        }
        return item;
    }
}
