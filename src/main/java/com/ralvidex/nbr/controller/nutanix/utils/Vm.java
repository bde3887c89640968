/*
 * Converts a VM's configuration between the cluster's REST DTOs and the NutanixBackup protobuf
 * message, and tracks the disks and NICs that a backup or restore works on. On backup, backup()
 * first reads the cluster API version into an OperationTicket. It then copies each non-null field
 * of the VM config into protobuf builders through the get*FromVm and create*Builder helpers,
 * stores the serialized bytes on the ticket and records one NicTicket per NIC. resolveDisks and
 * resolveLabeledDisks pair snapshot files with DiskTicket or DiskState entries. On restore,
 * restore() turns the stored config and the ticket's NIC and disk maps into a create request,
 * creates the VM and writes the new disk uuids and paths back into the matching DiskTickets;
 * settings applied after creation go into the RecoveryState. Many steps are gated by
 * VersionComparator checks on the ticket's API version.
 */
package com.ralvidex.nbr.controller.nutanix.utils;

import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.nutanix.backup.remote.protocol.NutanixBackup;
import com.ralvidex.nbr.controller.nutanix.execution.NutanixActionException;
import com.ralvidex.nbr.controller.nutanix.state.DiskState;
import com.ralvidex.nbr.controller.nutanix.state.RecoveryState;
import com.ralvidex.nbr.controller.utils.Attribute;

import io.swagger.client.model.AffinityConfigDTO;
import io.swagger.client.model.CreateDtoAcropolisBootConfigDTO;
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
import io.swagger.client.model.GetDtoUhuraSerialPortConfigDTO;
import io.swagger.client.model.GetDtoUhuraVMDiskDTO;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;
import io.swagger.client.model.GetDtoUhuraVmDiskCloneDTO;
import io.swagger.client.model.GetDtoUhuraVmDiskCloneExternalDTO;
import io.swagger.client.model.GetDtoUhuraVmDiskCreateDTO;
import io.swagger.client.model.GetDtoUhuraVmDiskInfoDTO;
import io.swagger.client.model.GetDtoUhuraVmDiskPassthruExternalDTO;
import io.swagger.client.model.ManageGuestToolConfigDTO;
import io.swagger.client.model.UpdateDtoAcropolisBootConfigDTO;
import io.swagger.client.model.UpdateDtoAcropolisVMDiskAddressDTO;
import io.swagger.client.model.UpdateDtoUhuraVmConfigDTO;
import io.swagger.client.model.VmSnapshotDefStatusSnapshotFileList;
import io.swagger.client.model.VmSnapshotIntentResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Holds only static helpers and three nested ticket classes and keeps no state of its own, so the
 * OperationTicket passed between calls carries everything one run needs.
 */
public class Vm {

    /**
     * Fills backupTicket with the serialized VM config and the NIC tickets. Each field is copied
     * only when the DTO value is non-null, because protobuf setters reject null; absent fields
     * stay unset in the message. Any converter that meets an unmapped enum value throws, which
     * aborts the backup before the config bytes are stored on the ticket.
     */
    public static void backup(GetDtoUhuraVmConfigDTO vmConfig, OperationTicket backupTicket, NutanixService service)
            throws ActionException {
        // The outer Vm message only wraps the Config built below, and it is serialized once at the
        // end.
        NutanixBackup.Vm.Builder vmBuilder = NutanixBackup.Vm.newBuilder();
        // Must run before any isAboveOrEqual65 check, because those checks, here and in the NIC,
        // GPU and disk-info helpers, read the version back from the ticket.
        backupTicket.setApiVersion(NutanixUtils.getApiVersion(service.getClusterVersion()));

        // Start Add VM info to builder
        NutanixBackup.Vm.Config.Builder configVmBuilder = NutanixBackup.Vm.Config.newBuilder();

        // Start Add Vm config
        if (vmConfig.isAllowLiveMigrate() != null) {
            configVmBuilder.setAllowLiveMigrate(vmConfig.isAllowLiveMigrate());
        }

        // Start Add Boot config
        if (vmConfig.getBoot() != null) {
            // Returns null when the boot DTO has none of its fields set, so an all-empty boot
            // section is left out of the message instead of being stored as an empty submessage.
            NutanixBackup.Vm.Config.BootConfigDTO bootConfigDTO = getBootConfigFromVm(vmConfig);
            if (bootConfigDTO != null) {
                configVmBuilder.setBoot(bootConfigDTO);
            }
        }
        // End Add Boot config

        if (VersionComparator.isAboveOrEqual65(backupTicket.getApiVersion())) {
            if (vmConfig.isClearAffinity() != null) {
                configVmBuilder.setClearAffinity(vmConfig.isClearAffinity());
            }
        }

        if (vmConfig.getCbrNotCapableReason() != null) {
            configVmBuilder.setCbrNotCapableReason(vmConfig.getCbrNotCapableReason());
        }

        if (vmConfig.getDescription() != null) {
            configVmBuilder.setDescription(vmConfig.getDescription());
        }

        if (vmConfig.isGpusAssigned() != null) {
            configVmBuilder.setGpusAssigned(vmConfig.isGpusAssigned());
        }

        if (vmConfig.getGuestDriverVersion() != null) {
            configVmBuilder.setGuestDriverVersion(vmConfig.getGuestDriverVersion());
        }

        if (vmConfig.getHaPriority() != null) {
            configVmBuilder.setHaPriority(vmConfig.getHaPriority());
        }

        if (vmConfig.getHostUuid() != null) {
            configVmBuilder.setHostUuid(vmConfig.getHostUuid());
        }

        if (vmConfig.getMemoryMb() != null) {
            configVmBuilder.setMemoryMb(vmConfig.getMemoryMb());
        }

        if (vmConfig.getMemoryReservationMb() != null) {
            configVmBuilder.setMemoryReservationMb(vmConfig.getMemoryReservationMb());
        }

        if (vmConfig.getName() != null) {
            configVmBuilder.setName(vmConfig.getName());
        }

        if (vmConfig.getNumCoresPerVcpu() != null) {
            configVmBuilder.setNumCoresPerVcpu(vmConfig.getNumCoresPerVcpu());
        }

        if (vmConfig.getNumVcpus() != null) {
            configVmBuilder.setNumVcpus(vmConfig.getNumVcpus());
        }

        if (vmConfig.getPowerState() != null) {
            // Throws for any power state the converter does not list, which aborts the backup.
            configVmBuilder.setPowerState(convertPowerStateType(vmConfig.getPowerState()));
        }

        // Start Add Serial ports
        List<NutanixBackup.Vm.Config.SerialPortConfigDTO> serialPortConfigDTOS = getSerialPortsFromVm(vmConfig);
        if (serialPortConfigDTOS.size() > 0) {
            configVmBuilder.addAllSerialPorts(serialPortConfigDTOS);
        }
        // End Add Serial ports

        if (vmConfig.getTimezone() != null) {
            configVmBuilder.setTimezone(vmConfig.getTimezone());
        }

        if (vmConfig.isToolsInstallerMounted() != null) {
            configVmBuilder.setToolsInstallerMounted(vmConfig.isToolsInstallerMounted());
        }

        if (vmConfig.getToolsRunningStatus() != null) {
            configVmBuilder.setToolsRunningStatus(convertToolsRunningStatusType(vmConfig.getToolsRunningStatus()));
        }

        if (vmConfig.getUuid() != null) {
            configVmBuilder.setUuid(vmConfig.getUuid());
        }

        if (vmConfig.getVcpuReservationHz() != null) {
            configVmBuilder.setVcpuReservationHz(vmConfig.getVcpuReservationHz());
        }

        // getCustomizationConfigFromVm throws if the datasource type is set to anything other than
        // V2.
        if (vmConfig.getVmCustomizationConfig() != null) {
            configVmBuilder.setVmCustomizationConfig(getCustomizationConfigFromVm(vmConfig));
        }

        // The vm_disks section, with its create, clone and passthrough specs, is saved only on
        // versions that pass isAboveOrEqual65, while vm_disk_info below is saved on every version.
        if (VersionComparator.isAboveOrEqual65(backupTicket.getApiVersion())) {
            List<NutanixBackup.Vm.Config.VmDiskDTO> vmDiskDTOList = getVmDiskFromVm(vmConfig);
            if (vmDiskDTOList.size() > 0) {
                configVmBuilder.addAllVmDisks(vmDiskDTOList);
            }
        }

        List<NutanixBackup.Vm.Config.VmDiskInfoDTO> vmDiskInfoDTOList = getVmDiskInfoFromVm(vmConfig, backupTicket);
        if (vmDiskInfoDTOList.size() > 0) {
            configVmBuilder.addAllVmDiskInfo(vmDiskInfoDTOList);
        }

        // Features with a null key or value are dropped inside getFeaturesFromVm.
        List<NutanixBackup.Vm.Config.FeatureMap> vmFeatureList = getFeaturesFromVm(vmConfig);
        if (vmFeatureList.size() > 0) {
            configVmBuilder.addAllVmFeatures(vmFeatureList);
        }

        List<NutanixBackup.Vm.Config.GPUConfigDTO> vmGpuConfigDTOList = getGPUConfigFromVm(vmConfig, backupTicket);
        if (vmGpuConfigDTOList.size() > 0) {
            configVmBuilder.addAllVmGpus(vmGpuConfigDTOList);
        }

        if (vmConfig.getVmLogicalTimestamp() != null) {
            configVmBuilder.setVmLogicalTimestamp(vmConfig.getVmLogicalTimestamp());
        }

        // NIC specs are stored here for restore; enumNics later records the network names for the
        // same NICs.
        List<NutanixBackup.Vm.Config.VMNicSpecDTO> vmNicSpecDTOList = getNicSpecFromVm(vmConfig, backupTicket);
        if (vmNicSpecDTOList.size() > 0) {
            configVmBuilder.addAllVmNics(vmNicSpecDTOList);
        }

        if (vmConfig.getAffinity() != null) {
            configVmBuilder.setAffinity(getAffinityConfigFromVm(vmConfig));
        }

        // Guest tool data comes from a separate service call and is kept only when the returned
        // config is enabled. Any exception from the call or the conversion is swallowed, so a
        // cluster that cannot report guest tools still produces a backup, just without that
        // section.
        try {
            ManageGuestToolConfigDTO guestToolConfigDTO = service.getGuestToolInfo(vmConfig.getUuid());
            // getEnabled() is unboxed here, so a null enabled flag throws and ends up in the catch
            // below like any other failure.
            if (guestToolConfigDTO != null && guestToolConfigDTO.getEnabled()) {
                configVmBuilder.setGuestTool(getGuestToolConfig(guestToolConfigDTO));
            }
        } catch (Exception e) {
            // guest tool info is optional
        }

        if (vmConfig.getMachineType() != null) {
            // getValue() stores the machine type as its string value; getRestoreVmConfig passes
            // that string back through setMachineType.
            configVmBuilder.setMachineType(vmConfig.getMachineType().getValue());
        }

        // End Add Vm config
        vmBuilder.setConfig(configVmBuilder);

        // End Add VM info to builder

        backupTicket.setVmConfig(vmBuilder.build().toByteString());

        // Runs after the config bytes are stored and makes one network lookup per NIC; a failure
        // there throws after vmConfig is already set on the ticket.
        enumNics(vmConfig, backupTicket, service);
    }

    /**
     * Maps each cluster power state to the protobuf constant of the same meaning, with the
     * cluster's UNKNOWN becoming UNKNOWN_STATE. A constant not listed here falls into default and
     * throws NutanixActionException with reason GENERIC.
     */
    private static NutanixBackup.Vm.Config.PowerStateEnum convertPowerStateType(
            GetDtoUhuraVmConfigDTO.PowerStateEnum type) throws ActionException {
        switch (type) {
            case ON:
                return NutanixBackup.Vm.Config.PowerStateEnum.ON;
            case OFF:
                return NutanixBackup.Vm.Config.PowerStateEnum.OFF;
            case PAUSED:
                return NutanixBackup.Vm.Config.PowerStateEnum.PAUSED;
            case PAUSING:
                return NutanixBackup.Vm.Config.PowerStateEnum.PAUSING;
            case RESUMING:
                return NutanixBackup.Vm.Config.PowerStateEnum.RESUMING;
            case MIGRATING:
                return NutanixBackup.Vm.Config.PowerStateEnum.MIGRATING;
            case RESETTING:
                return NutanixBackup.Vm.Config.PowerStateEnum.RESETTING;
            case SUSPENDED:
                return NutanixBackup.Vm.Config.PowerStateEnum.SUSPENDED;
            case SUSPENDING:
                return NutanixBackup.Vm.Config.PowerStateEnum.SUSPENDING;
            case POWERING_ON:
                return NutanixBackup.Vm.Config.PowerStateEnum.POWERING_ON;
            case POWERING_OFF:
                return NutanixBackup.Vm.Config.PowerStateEnum.POWERING_OFF;
            case SHUTTING_DOWN:
                return NutanixBackup.Vm.Config.PowerStateEnum.SHUTTING_DOWN;
            case UNKNOWN:
                return NutanixBackup.Vm.Config.PowerStateEnum.UNKNOWN_STATE;
            default:
                throw new NutanixActionException(NutanixActionException.NutanixFailureReason.GENERIC,
                        "Power state unsupported type: " + type);
        }
    }

    /**
     * Same pattern as the power-state converter: UNKNOWN maps to UNKNOWN_STATUS and any unlisted
     * status throws.
     */
    private static NutanixBackup.Vm.Config.ToolsRunningStatusEnum convertToolsRunningStatusType(
            GetDtoUhuraVmConfigDTO.ToolsRunningStatusEnum type) throws ActionException {
        switch (type) {
            case GUEST_TOOLS_EXECUTING_SCRIPTS:
                return NutanixBackup.Vm.Config.ToolsRunningStatusEnum.GUEST_TOOLS_EXECUTING_SCRIPTS;
            case GUEST_TOOLS_NOT_RUNNING:
                return NutanixBackup.Vm.Config.ToolsRunningStatusEnum.GUEST_TOOLS_NOT_RUNNING;
            case GUEST_TOOLS_RUNNING:
                return NutanixBackup.Vm.Config.ToolsRunningStatusEnum.GUEST_TOOLS_RUNNING;
            case UNKNOWN:
                return NutanixBackup.Vm.Config.ToolsRunningStatusEnum.UNKNOWN_STATUS;
            default:
                throw new NutanixActionException(NutanixActionException.NutanixFailureReason.GENERIC,
                        "Running status unsupported type: " + type);
        }
    }

    /**
     * Backup direction, from the cluster adapter type to protobuf. Mapping is by explicit case
     * rather than by name, so a constant missing on the protobuf side fails at compile time, and
     * an unlisted cluster constant throws at run time.
     */
    private static NutanixBackup.Vm.Config.VMNicSpecDTO.AdapterTypeEnum convertAdapterType(GetDtoAcropolisVMNicSpecDTO.AdapterTypeEnum type)
            throws ActionException {
        switch (type) {
            case E1000:
                return NutanixBackup.Vm.Config.VMNicSpecDTO.AdapterTypeEnum.E1000;
            case E1000E:
                return NutanixBackup.Vm.Config.VMNicSpecDTO.AdapterTypeEnum.E1000E;
            case PCNET32:
                return NutanixBackup.Vm.Config.VMNicSpecDTO.AdapterTypeEnum.PCNET32;
            case VMXNET:
                return NutanixBackup.Vm.Config.VMNicSpecDTO.AdapterTypeEnum.VMXNET;
            case VMXNET2:
                return NutanixBackup.Vm.Config.VMNicSpecDTO.AdapterTypeEnum.VMXNET2;
            case VMXNET3:
                return NutanixBackup.Vm.Config.VMNicSpecDTO.AdapterTypeEnum.VMXNET3;
            case UNSUPPORTED:
                return NutanixBackup.Vm.Config.VMNicSpecDTO.AdapterTypeEnum.UNSUPPORTED;
            default:
                throw new NutanixActionException(NutanixActionException.NutanixFailureReason.GENERIC,
                        "Nic Adapter unsupported type: " + type);
        }
    }

    /**
     * Inverse of the overload above, from protobuf to the create DTO; like it, any constant it
     * does not list throws NutanixActionException.
     */
    private static CreateDtoAcropolisVMNicSpecDTO.AdapterTypeEnum convertAdapterType(NutanixBackup.Vm.Config.VMNicSpecDTO.AdapterTypeEnum type)
            throws ActionException {
        switch (type) {
            case E1000:
                return CreateDtoAcropolisVMNicSpecDTO.AdapterTypeEnum.E1000;
            case E1000E:
                return CreateDtoAcropolisVMNicSpecDTO.AdapterTypeEnum.E1000E;
            case PCNET32:
                return CreateDtoAcropolisVMNicSpecDTO.AdapterTypeEnum.PCNET32;
            case VMXNET:
                return CreateDtoAcropolisVMNicSpecDTO.AdapterTypeEnum.VMXNET;
            case VMXNET2:
                return CreateDtoAcropolisVMNicSpecDTO.AdapterTypeEnum.VMXNET2;
            case VMXNET3:
                return CreateDtoAcropolisVMNicSpecDTO.AdapterTypeEnum.VMXNET3;
            case UNSUPPORTED:
                return CreateDtoAcropolisVMNicSpecDTO.AdapterTypeEnum.UNSUPPORTED;
            default:
                throw new NutanixActionException(NutanixActionException.NutanixFailureReason.GENERIC,
                        "Nic Adapter unsupported type: " + type);
        }
    }

    //todo assert if it is actually the mapping we need.
    public static CreateDtoAcropolisVMDiskAddressDTO.DeviceBusEnum resolveDeviceBusType(String diskType) throws ActionException {
        // Matching ignores case because the bus text is upper-cased first: "scsi" and "Scsi" both
        // give SCSI. Any other text throws NutanixActionException with reason GENERIC.
        // getRestoreVmConfig calls this with the bus part that resolveDiskInfo splits from a label
        // such as "scsi.0".
        switch (diskType.toUpperCase()) {
            case "IDE":
                return CreateDtoAcropolisVMDiskAddressDTO.DeviceBusEnum.IDE;
            case "PCI":
                return CreateDtoAcropolisVMDiskAddressDTO.DeviceBusEnum.PCI;
            case "SATA":
                return CreateDtoAcropolisVMDiskAddressDTO.DeviceBusEnum.SATA;
            case "SCSI":
                return CreateDtoAcropolisVMDiskAddressDTO.DeviceBusEnum.SCSI;
            case "SPAPR":
                return CreateDtoAcropolisVMDiskAddressDTO.DeviceBusEnum.SPAPR;
            case "NVME":
                return CreateDtoAcropolisVMDiskAddressDTO.DeviceBusEnum.NVME;
            default:
                throw new NutanixActionException(NutanixActionException.NutanixFailureReason.GENERIC,
                        "Device Bus unsupported type: " + diskType);
        }
    }

    /**
     * Turns the features map into a list of key/value entries, because the protobuf message stores
     * features as repeated FeatureMap items. Entries whose key or value is null are skipped, and a
     * null or empty map gives an empty list. List order follows the map's iteration order.
     */
    private static List<NutanixBackup.Vm.Config.FeatureMap> getFeaturesFromVm(GetDtoUhuraVmConfigDTO vmConfig) {
        // Start Add Vm features
        List<NutanixBackup.Vm.Config.FeatureMap> vmFeatureList = new ArrayList<>();
        if (vmConfig.getVmFeatures() != null && vmConfig.getVmFeatures().size() > 0) {
            for (Map.Entry<String, Boolean> entry : vmConfig.getVmFeatures().entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    NutanixBackup.Vm.Config.FeatureMap.Builder builder = NutanixBackup.Vm.Config.FeatureMap.newBuilder();
                    builder.setKey(entry.getKey());
                    builder.setValue(entry.getValue());
                    vmFeatureList.add(builder.build());
                }
            }
        }
        // End Add Vm features
        return vmFeatureList;
    }

    /**
     * Builds one protobuf NIC per DTO NIC, in DTO order, setting only non-null fields. The
     * connection flag, IP address list, NIC uuid and VLAN mode are added only when the ticket's
     * API version passes isAboveOrEqual65. An unlisted adapter type throws and aborts the backup.
     */
    private static List<NutanixBackup.Vm.Config.VMNicSpecDTO> getNicSpecFromVm(GetDtoUhuraVmConfigDTO vmConfig, OperationTicket backupTicket)
            throws ActionException {
        // Start Add Vm Nic spec
        List<NutanixBackup.Vm.Config.VMNicSpecDTO> vmNicSpecDTOList = new ArrayList<>();
        if (vmConfig.getVmNics() != null && vmConfig.getVmNics().size() > 0) {
            for (GetDtoAcropolisVMNicSpecDTO vmNicSpecDTO : vmConfig.getVmNics()) {
                NutanixBackup.Vm.Config.VMNicSpecDTO.Builder builder = NutanixBackup.Vm.Config.VMNicSpecDTO.newBuilder();
                if (vmNicSpecDTO.getAdapterType() != null) {
                    builder.setAdapterType(convertAdapterType(vmNicSpecDTO.getAdapterType()));
                }
                if (vmNicSpecDTO.getIpAddress() != null) {
                    builder.setIpAddress(vmNicSpecDTO.getIpAddress());
                }
                if (vmNicSpecDTO.getMacAddress() != null) {
                    builder.setMacAddress(vmNicSpecDTO.getMacAddress());
                }
                if (vmNicSpecDTO.getModel() != null) {
                    builder.setModel(vmNicSpecDTO.getModel());
                }
                if (vmNicSpecDTO.getNetworkUuid() != null) {
                    builder.setNetworkUuid(vmNicSpecDTO.getNetworkUuid());
                }
                if (vmNicSpecDTO.getPortId() != null) {
                    builder.setPortId(vmNicSpecDTO.getPortId());
                }
                if (vmNicSpecDTO.getRequestedIpAddress() != null) {
                    builder.setRequestedIpAddress(vmNicSpecDTO.getRequestedIpAddress());
                }
                if (vmNicSpecDTO.isRequestIp() != null) {
                    builder.setRequestIp(vmNicSpecDTO.isRequestIp());
                }

                if (VersionComparator.isAboveOrEqual65(backupTicket.getApiVersion())) {
                    if (vmNicSpecDTO.isIsConnected() != null) {
                        builder.setIsConnected(vmNicSpecDTO.isIsConnected());
                    }
                    if (vmNicSpecDTO.getIpAddresses() != null) {
                        // Each address is appended in DTO order, so the saved list keeps the
                        // cluster's ordering.
                        for (String address : vmNicSpecDTO.getIpAddresses()) {
                            builder.addIpAddresses(address);
                        }
                    }
                    if (vmNicSpecDTO.getNicUuid() != null) {
                        builder.setNicUuid(vmNicSpecDTO.getNicUuid());
                    }
                    if (vmNicSpecDTO.getVlanMode() != null) {
                        // The VLAN mode is carried by position: the DTO constant's ordinal is used
                        // as the protobuf enum number, so both enums must list their modes in the
                        // same order starting from number zero. Restore reads the mode back by
                        // name instead.
                        builder.setVlanMode(NutanixBackup.Vm.Config.VMNicSpecDTO.VlanModeEnum.valueOf(
                                vmNicSpecDTO.getVlanMode().ordinal()));
                    }
                }

                // Every NIC gets an entry, even one whose fields are all null, so list positions
                // match the DTO's NIC order.
                vmNicSpecDTOList.add(builder.build());
            }
        }
        // End Add Vm Nic spec
        return vmNicSpecDTOList;
    }

    /**
     * Copies each GPU entry field by field; mode, type and vendor go through explicit converters
     * that throw on unlisted constants. Licenses and VM uuid lists are added only when non-empty,
     * and maxInstancesPerVm only when the API version passes isAboveOrEqual65. Restore later sends
     * only the device id, type and vendor from these entries.
     */
    private static List<NutanixBackup.Vm.Config.GPUConfigDTO> getGPUConfigFromVm(GetDtoUhuraVmConfigDTO vmConfig, OperationTicket backupTicket)
            throws ActionException {

        // Start Add Vm Gpu config
        List<NutanixBackup.Vm.Config.GPUConfigDTO> vmGpuConfigDTOList = new ArrayList<>();
        if (vmConfig.getVmGpus() != null && vmConfig.getVmGpus().size() > 0) {
            for (GetDtoUhuraGPUConfigDTO gpuConfigDTO : vmConfig.getVmGpus()) {
                NutanixBackup.Vm.Config.GPUConfigDTO.Builder builder = NutanixBackup.Vm.Config.GPUConfigDTO.newBuilder();
                if (gpuConfigDTO.isAssignable() != null) {
                    builder.setAssignable(gpuConfigDTO.isAssignable());
                }
                if (gpuConfigDTO.getDeviceId() != null) {
                    builder.setDeviceId(gpuConfigDTO.getDeviceId());
                }
                if (gpuConfigDTO.getDeviceName() != null) {
                    builder.setDeviceName(gpuConfigDTO.getDeviceName());
                }
                if (gpuConfigDTO.getFraction() != null) {
                    builder.setFraction(gpuConfigDTO.getFraction());
                }
                if (gpuConfigDTO.getFrameBufferSizeBytes() != null) {
                    builder.setFrameBufferSizeBytes(gpuConfigDTO.getFrameBufferSizeBytes());
                }
                if (gpuConfigDTO.getGpuMode() != null) {
                    builder.setGpuMode(convertGpuModeType(gpuConfigDTO.getGpuMode()));
                }
                if (gpuConfigDTO.getGpuProfile() != null) {
                    builder.setGpuProfile(gpuConfigDTO.getGpuProfile());
                }
                if (gpuConfigDTO.getGpuType() != null) {
                    builder.setGpuType(convertGpuType(gpuConfigDTO.getGpuType()));
                }
                if (gpuConfigDTO.getGpuVendor() != null) {
                    builder.setGpuVendor(convertGpuVendorType(gpuConfigDTO.getGpuVendor()));
                }
                if (gpuConfigDTO.getGuestDriverVersion() != null) {
                    builder.setGuestDriverVersion(gpuConfigDTO.getGuestDriverVersion());
                }
                if (gpuConfigDTO.isInUse() != null) {
                    builder.setInUse(gpuConfigDTO.isInUse());
                }

                if (gpuConfigDTO.getLicenses() != null && gpuConfigDTO.getLicenses().size() > 0) {
                    builder.addAllLicenses(gpuConfigDTO.getLicenses());
                }
                if (gpuConfigDTO.getMaxResolution() != null) {
                    builder.setMaxResolution(gpuConfigDTO.getMaxResolution());
                }
                if (gpuConfigDTO.getNumaNode() != null) {
                    builder.setNumaNode(gpuConfigDTO.getNumaNode());
                }
                if (gpuConfigDTO.getNumVirtualDisplayHeads() != null) {
                    builder.setNumVirtualDisplayHeads(gpuConfigDTO.getNumVirtualDisplayHeads());
                }
                if (gpuConfigDTO.getSbdf() != null) {
                    builder.setSbdf(gpuConfigDTO.getSbdf());
                }
                if (gpuConfigDTO.getVmUuids() != null && gpuConfigDTO.getVmUuids().size() > 0) {
                    builder.addAllVmUuids(gpuConfigDTO.getVmUuids());
                }

                if (VersionComparator.isAboveOrEqual65(backupTicket.getApiVersion())) {
                    if (gpuConfigDTO.getMaxInstancesPerVm() != null) {
                        builder.setMaxInstancesPerVm(gpuConfigDTO.getMaxInstancesPerVm());
                    }
                }

                vmGpuConfigDTOList.add(builder.build());
            }
        }
        // End Add Vm Gpu spec
        return vmGpuConfigDTOList;
    }

    /**
     * Three GPU modes are mapped one to one; any other mode throws NutanixActionException with
     * reason GENERIC.
     */
    private static NutanixBackup.Vm.Config.GPUConfigDTO.GpuModeEnum convertGpuModeType(
            GetDtoUhuraGPUConfigDTO.GpuModeEnum type) throws ActionException {
        switch (type) {
            case USED_FOR_PASSTHROUGH:
                return NutanixBackup.Vm.Config.GPUConfigDTO.GpuModeEnum.USED_FOR_PASSTHROUGH;
            case USED_FOR_VIRTUAL:
                return NutanixBackup.Vm.Config.GPUConfigDTO.GpuModeEnum.USED_FOR_VIRTUAL;
            case UNUSED:
                return NutanixBackup.Vm.Config.GPUConfigDTO.GpuModeEnum.UNUSED;
            default:
                throw new NutanixActionException(NutanixActionException.NutanixFailureReason.GENERIC,
                        "Gpu unsupported mode: " + type);
        }
    }

    /**
     * Passthrough compute, passthrough graphics and virtual types map one to one; any other type
     * throws.
     */
    private static NutanixBackup.Vm.Config.GPUConfigDTO.GpuTypeEnum convertGpuType(
            GetDtoUhuraGPUConfigDTO.GpuTypeEnum type) throws ActionException {
        switch (type) {
            case PASS_THROUGH_COMPUTE:
                return NutanixBackup.Vm.Config.GPUConfigDTO.GpuTypeEnum.PASS_THROUGH_COMPUTE;
            case PASS_THROUGH_GRAPHICS:
                return NutanixBackup.Vm.Config.GPUConfigDTO.GpuTypeEnum.PASS_THROUGH_GRAPHICS;
            case VIRTUAL:
                return NutanixBackup.Vm.Config.GPUConfigDTO.GpuTypeEnum.VIRTUAL;
            default:
                throw new NutanixActionException(NutanixActionException.NutanixFailureReason.GENERIC,
                        "Gpu unsupported type: " + type);
        }
    }

    /**
     * Vendors are mapped one to one; any vendor not listed throws and aborts the backup.
     */
    private static NutanixBackup.Vm.Config.GPUConfigDTO.GpuVendorEnum convertGpuVendorType(
            GetDtoUhuraGPUConfigDTO.GpuVendorEnum type) throws ActionException {
        switch (type) {
            case AMD:
                return NutanixBackup.Vm.Config.GPUConfigDTO.GpuVendorEnum.AMD;
            case INTEL:
                return NutanixBackup.Vm.Config.GPUConfigDTO.GpuVendorEnum.INTEL;
            case NVIDIA:
                return NutanixBackup.Vm.Config.GPUConfigDTO.GpuVendorEnum.NVIDIA;
            default:
                throw new NutanixActionException(NutanixActionException.NutanixFailureReason.GENERIC,
                        "Gpu unsupported vendor: " + type);
        }
    }

    /**
     * Saves one entry per disk, CD-ROMs included. Restore relies on the isCdrom flag and disk
     * address kept here to rebuild empty CD-ROM drives and to map disk labels to bus and index.
     * Both the disk address and the source disk address go through createDiskAddressBuilder, which
     * throws on an unknown device bus.
     */
    private static List<NutanixBackup.Vm.Config.VmDiskInfoDTO> getVmDiskInfoFromVm(GetDtoUhuraVmConfigDTO vmConfig, OperationTicket backupTicket)
            throws ActionException {
        // Start Add Vm Disk config
        List<NutanixBackup.Vm.Config.VmDiskInfoDTO> vmDiskInfoDTOList = new ArrayList<>();
        if (vmConfig.getVmDiskInfo() != null && vmConfig.getVmDiskInfo().size() > 0) {
            for (GetDtoUhuraVmDiskInfoDTO diskInfoDTO : vmConfig.getVmDiskInfo()) {
                NutanixBackup.Vm.Config.VmDiskInfoDTO.Builder builder = NutanixBackup.Vm.Config.VmDiskInfoDTO.newBuilder();

                if (diskInfoDTO.isFlashModeEnabled() != null) {
                    builder.setFlashModeEnabled(diskInfoDTO.isFlashModeEnabled());
                }
                if (diskInfoDTO.isIsCdrom() != null) {
                    builder.setIsCdrom(diskInfoDTO.isIsCdrom());
                }
                if (diskInfoDTO.isIsEmpty() != null) {
                    builder.setIsEmpty(diskInfoDTO.isIsEmpty());
                }
                if (diskInfoDTO.isIsScsiPassthrough() != null) {
                    builder.setIsScsiPassthrough(diskInfoDTO.isIsScsiPassthrough());
                }
                if (diskInfoDTO.isShared() != null) {
                    builder.setShared(diskInfoDTO.isShared());
                }
                if (diskInfoDTO.getSize() != null) {
                    builder.setSize(diskInfoDTO.getSize());
                }
                if (diskInfoDTO.getStorageContainerUuid() != null) {
                    builder.setStorageContainerUuid(diskInfoDTO.getStorageContainerUuid());
                }

                if (diskInfoDTO.getDiskAddress() != null) {
                    builder.setDiskAddress(createDiskAddressBuilder(diskInfoDTO.getDiskAddress()));
                }
                if (diskInfoDTO.getSourceDiskAddress() != null) {
                    builder.setSourceDiskAddress(createDiskAddressBuilder(diskInfoDTO.getSourceDiskAddress()));
                }

                // Datasource uuid and the hot-remove flag are saved only on clusters passing
                // isAboveOrEqual65.
                if (VersionComparator.isAboveOrEqual65(backupTicket.getApiVersion())) {
                    if (diskInfoDTO.getDatasourceUuid() != null) {
                        builder.setDatasourceUuid(diskInfoDTO.getDatasourceUuid());
                    }
                    if (diskInfoDTO.isIsHotRemoveEnabled() != null) {
                        builder.setIsHotRemoveEnabled(diskInfoDTO.isIsHotRemoveEnabled());
                    }
                }
                vmDiskInfoDTOList.add(builder.build());
            }
        }
        // End Add Vm Disk config
        return vmDiskInfoDTOList;
    }

    /**
     * Copies each vm_disks entry together with whichever of the clone, external clone, create or
     * passthrough specs are present, each converted by its own helper. The DTO getter
     * isIsScsiPassThrough feeds the protobuf setIsScsiPassthrough field despite the differing
     * case.
     */
    private static List<NutanixBackup.Vm.Config.VmDiskDTO> getVmDiskFromVm(GetDtoUhuraVmConfigDTO vmConfig)
            throws ActionException {
        // Start Add Vm Disk config
        List<NutanixBackup.Vm.Config.VmDiskDTO> vmDiskDTOList = new ArrayList<>();
        if (vmConfig.getVmDisks() != null && vmConfig.getVmDisks().size() > 0) {
            for (GetDtoUhuraVMDiskDTO diskDTO : vmConfig.getVmDisks()) {
                NutanixBackup.Vm.Config.VmDiskDTO.Builder builder = NutanixBackup.Vm.Config.VmDiskDTO.newBuilder();
                if (diskDTO.isIsThinProvisioned() != null) {
                    builder.setIsThinProvisioned(diskDTO.isIsThinProvisioned());
                }
                if (diskDTO.getVmDiskClone() != null) {
                    builder.setVmDiskClone(createVmDiskCloneBuilder(diskDTO.getVmDiskClone()));
                }
                if (diskDTO.getVmDiskCloneExternal() != null) {
                    builder.setVmDiskCloneExternal(createVmDiskCloneExternalBuilder(diskDTO.getVmDiskCloneExternal()));
                }
                if (diskDTO.getVmDiskCreate() != null) {
                    builder.setVmDiskCreate(createVmDiskCreateBuilder(diskDTO.getVmDiskCreate()));
                }
                if (diskDTO.getVmDiskPassthruExternal() != null) {
                    builder.setVmDiskPassthruExternal(createVmDiskPassthruExternalBuilder(diskDTO.getVmDiskPassthruExternal()));
                }

                if (diskDTO.isFlashModeEnabled() != null) {
                    builder.setFlashModeEnabled(diskDTO.isFlashModeEnabled());
                }
                if (diskDTO.isIsCdrom() != null) {
                    builder.setIsCdrom(diskDTO.isIsCdrom());
                }
                if (diskDTO.isIsEmpty() != null) {
                    builder.setIsEmpty(diskDTO.isIsEmpty());
                }
                if (diskDTO.isIsScsiPassThrough() != null) {
                    builder.setIsScsiPassthrough(diskDTO.isIsScsiPassThrough());
                }

                if (diskDTO.getDiskAddress() != null) {
                    builder.setDiskAddress(createDiskAddressBuilder(diskDTO.getDiskAddress()));
                }

                vmDiskDTOList.add(builder.build());
            }
        }
        // End Add Vm Disk config
        return vmDiskDTOList;
    }

    /**
     * Only the clone's disk address can throw here, through the device bus converter inside
     * createDiskAddressBuilder.
     */
    private static NutanixBackup.Vm.Config.VmDiskCloneDTO.Builder createVmDiskCloneBuilder(
            GetDtoUhuraVmDiskCloneDTO vmDiskCloneDTO)
            throws ActionException {
        NutanixBackup.Vm.Config.VmDiskCloneDTO.Builder builder = NutanixBackup.Vm.Config.VmDiskCloneDTO.newBuilder();
        if (vmDiskCloneDTO.getDiskAddress() != null) {
            builder.setDiskAddress(createDiskAddressBuilder(vmDiskCloneDTO.getDiskAddress()));
        }
        if (vmDiskCloneDTO.getMinimumSize() != null) {
            builder.setMinimumSize(vmDiskCloneDTO.getMinimumSize());
        }
        if (vmDiskCloneDTO.getSnapshotGroupUuid() != null) {
            builder.setSnapshotGroupUuid(vmDiskCloneDTO.getSnapshotGroupUuid());
        }
        if (vmDiskCloneDTO.getStorageContainerUuid() != null) {
            builder.setStorageContainerUuid(vmDiskCloneDTO.getStorageContainerUuid());
        }

        return builder;
    }

    /**
     * Copies the external disk URL, size and storage container when present; nothing here can
     * throw.
     */
    private static NutanixBackup.Vm.Config.VmDiskCloneExternalDTO.Builder createVmDiskCloneExternalBuilder(
            GetDtoUhuraVmDiskCloneExternalDTO vmDiskCloneExternalDTO) {
        NutanixBackup.Vm.Config.VmDiskCloneExternalDTO.Builder builder = NutanixBackup.Vm.Config.VmDiskCloneExternalDTO.newBuilder();
        if (vmDiskCloneExternalDTO.getExternalDiskUrl() != null) {
            builder.setExternalDiskUrl(vmDiskCloneExternalDTO.getExternalDiskUrl());
        }
        if (vmDiskCloneExternalDTO.getSize() != null) {
            builder.setSize(vmDiskCloneExternalDTO.getSize());
        }
        if (vmDiskCloneExternalDTO.getStorageContainerUuid() != null) {
            builder.setStorageContainerUuid(vmDiskCloneExternalDTO.getStorageContainerUuid());
        }

        return builder;
    }

    /**
     * Only size and storage container are kept for a create spec.
     */
    private static NutanixBackup.Vm.Config.VmDiskCreateDTO.Builder createVmDiskCreateBuilder(
            GetDtoUhuraVmDiskCreateDTO vmDiskCreateDTO) {
        NutanixBackup.Vm.Config.VmDiskCreateDTO.Builder builder = NutanixBackup.Vm.Config.VmDiskCreateDTO.newBuilder();

        if (vmDiskCreateDTO.getSize() != null) {
            builder.setSize(vmDiskCreateDTO.getSize());
        }
        if (vmDiskCreateDTO.getStorageContainerUuid() != null) {
            builder.setStorageContainerUuid(vmDiskCreateDTO.getStorageContainerUuid());
        }

        return builder;
    }

    /**
     * Keeps the external disk URL and storage container of a passthrough disk when present.
     */
    private static NutanixBackup.Vm.Config.VmDiskPassthruExternalDTO.Builder createVmDiskPassthruExternalBuilder(
            GetDtoUhuraVmDiskPassthruExternalDTO vmDiskPassthruExternalDTO) {
        NutanixBackup.Vm.Config.VmDiskPassthruExternalDTO.Builder builder = NutanixBackup.Vm.Config.VmDiskPassthruExternalDTO.newBuilder();

        if (vmDiskPassthruExternalDTO.getExternalDiskUrl() != null) {
            builder.setExternalDiskUrl(vmDiskPassthruExternalDTO.getExternalDiskUrl());
        }
        if (vmDiskPassthruExternalDTO.getStorageContainerUuid() != null) {
            builder.setStorageContainerUuid(vmDiskPassthruExternalDTO.getStorageContainerUuid());
        }

        return builder;
    }

    /**
     * Shared by disk info, vm_disks, clone specs and boot config. It returns the builder rather
     * than a built message, and callers hand it to setDiskAddress, which builds it. Throws when
     * the device bus is not one of the six buses that convertDeviceBusType lists.
     */
    private static NutanixBackup.Vm.Config.VMDiskAddressDTO.Builder createDiskAddressBuilder(
            GetDtoAcropolisVMDiskAddressDTO diskAddressDTO) throws ActionException {
        NutanixBackup.Vm.Config.VMDiskAddressDTO.Builder builder = NutanixBackup.Vm.Config.VMDiskAddressDTO.newBuilder();
        if (diskAddressDTO.getDiskLabel() != null) {
            builder.setDiskLabel(diskAddressDTO.getDiskLabel());
        }
        if (diskAddressDTO.getDeviceIndex() != null) {
            builder.setDeviceIndex(diskAddressDTO.getDeviceIndex());
        }
        if (diskAddressDTO.isIsCdrom() != null) {
            builder.setIsCdrom(diskAddressDTO.isIsCdrom());
        }
        if (diskAddressDTO.getNdfsFilepath() != null) {
            builder.setNdfsFilepath(diskAddressDTO.getNdfsFilepath());
        }
        if (diskAddressDTO.getVmdiskUuid() != null) {
            builder.setVmdiskUuid(diskAddressDTO.getVmdiskUuid());
        }
        if (diskAddressDTO.getVolumeGroupUuid() != null) {
            builder.setVolumeGroupUuid(diskAddressDTO.getVolumeGroupUuid());
        }
        if (diskAddressDTO.getDeviceBus() != null) {
            builder.setDeviceBus(convertDeviceBusType(diskAddressDTO.getDeviceBus()));
        }
        return builder;
    }

    /**
     * An entry is added even when both its index and type are null, so the list size equals the
     * DTO's serial port count.
     */
    private static List<NutanixBackup.Vm.Config.SerialPortConfigDTO> getSerialPortsFromVm(GetDtoUhuraVmConfigDTO vmConfig)
            throws ActionException {
        // Start Add Serial ports
        List<NutanixBackup.Vm.Config.SerialPortConfigDTO> serialPortConfigDTOList = new ArrayList<>();
        if (vmConfig.getSerialPorts() != null && vmConfig.getSerialPorts().size() > 0) {
            for (GetDtoUhuraSerialPortConfigDTO configDTO : vmConfig.getSerialPorts()) {
                NutanixBackup.Vm.Config.SerialPortConfigDTO.Builder builder = NutanixBackup.Vm.Config.SerialPortConfigDTO.newBuilder();
                if (configDTO.getIndex() != null) {
                    builder.setIndex(configDTO.getIndex());
                }
                if (configDTO.getType() != null) {
                    builder.setType(convertSerialPortType(configDTO.getType()));
                }
                serialPortConfigDTOList.add(builder.build());
            }
        }
        // End Add Serial ports
        return serialPortConfigDTOList;
    }

    /**
     * hasValidBootConfig turns true as soon as any field is copied; if none is, null is returned
     * and backup() leaves boot unset. The caller must have checked that getBoot() is non-null,
     * since the boot DTO is dereferenced directly.
     */
    private static NutanixBackup.Vm.Config.BootConfigDTO getBootConfigFromVm(GetDtoUhuraVmConfigDTO vmConfig)
            throws ActionException {
        NutanixBackup.Vm.Config.BootConfigDTO.Builder builder = NutanixBackup.Vm.Config.BootConfigDTO.newBuilder();

        GetDtoAcropolisBootConfigDTO bootConfigDTO = vmConfig.getBoot();
        boolean hasValidBootConfig = false;

        if (bootConfigDTO.getMacAddr() != null) {
            builder.setMacAddr(bootConfigDTO.getMacAddr());
            hasValidBootConfig = true;
        }
        if (bootConfigDTO.getBootDeviceType() != null) {
            builder.setBootDeviceType(convertBootDeviceType(bootConfigDTO.getBootDeviceType()));
            hasValidBootConfig = true;
        }
        if (bootConfigDTO.getDiskAddress() != null) {
            builder.setDiskAddress(createDiskAddressBuilder(bootConfigDTO.getDiskAddress()));
            hasValidBootConfig = true;
        }
        if (bootConfigDTO.getBootDeviceOrder() != null && bootConfigDTO.getBootDeviceOrder().size() > 0) {
            List<NutanixBackup.Vm.Config.BootConfigDTO.BootDeviceTypeEnum> bootDeviceTypeEnums = new ArrayList<>();

            for (GetDtoAcropolisBootConfigDTO.BootDeviceOrderEnum type : bootConfigDTO.getBootDeviceOrder()) {
                // Each boot order entry is converted by name to the boot device type enum and then
                // through convertBootDeviceType. A name with no matching constant makes
                // Enum.valueOf throw IllegalArgumentException, which is not an ActionException.
                bootDeviceTypeEnums.add(convertBootDeviceType(Enum.valueOf(
                        GetDtoAcropolisBootConfigDTO.BootDeviceTypeEnum.class,
                        String.valueOf(type))));
            }

            // The list is never empty here, because the loop adds one item for each entry of a
            // non-empty order list.
            if (bootDeviceTypeEnums.size() > 0) {
                builder.addAllBootDeviceOrder(bootDeviceTypeEnums);
                hasValidBootConfig = true;
            }
        }
        if (bootConfigDTO.isUefiBoot() != null) {
            builder.setUefiBoot(bootConfigDTO.isUefiBoot());
            hasValidBootConfig = true;
        }
        if (bootConfigDTO.isSecureBoot() != null) {
            builder.setSecureBoot(bootConfigDTO.isSecureBoot());
            hasValidBootConfig = true;
        }
        if (bootConfigDTO.isHardwareVirtualization() != null) {
            builder.setHardwareVirtualization(bootConfigDTO.isHardwareVirtualization());
            hasValidBootConfig = true;
        }

        return hasValidBootConfig ? builder.build() : null;
    }

    /**
     * The policy is mapped by constant name through convertTo and host uuids are appended in
     * order. Only called when getAffinity() is non-null.
     */
    private static NutanixBackup.Vm.Config.AffinityConfigDTO getAffinityConfigFromVm(GetDtoUhuraVmConfigDTO vmConfig) {
        NutanixBackup.Vm.Config.AffinityConfigDTO.Builder builder = NutanixBackup.Vm.Config.AffinityConfigDTO.newBuilder();

        AffinityConfigDTO affinityConfigDTO = vmConfig.getAffinity();
        if (affinityConfigDTO.getPolicy() != null) {
            builder.setPolicy(convertTo(NutanixBackup.Vm.Config.AffinityConfigDTO.AffinityPolicyEnum.class,
                    affinityConfigDTO.getPolicy()));
        }

        if (affinityConfigDTO.getHostUuids() != null && !affinityConfigDTO.getHostUuids().isEmpty()) {
            for (String hostUuid : affinityConfigDTO.getHostUuids()) {
                builder.addHostUuids(hostUuid);
            }
        }

        return builder.build();
    }

    /**
     * Copies every application flag and the enabled flag. The applications map is iterated without
     * a null check, so a null map throws; backup() catches that and drops the guest tool section.
     */
    private static NutanixBackup.Vm.Config.ManageGuestToolConfigDTO getGuestToolConfig(ManageGuestToolConfigDTO guestToolConfigDTO) {
        NutanixBackup.Vm.Config.ManageGuestToolConfigDTO.Builder builder =
                NutanixBackup.Vm.Config.ManageGuestToolConfigDTO.newBuilder();

        for (Map.Entry<String, Boolean> entry : guestToolConfigDTO.getApplications().entrySet()) {
            String key = entry.getKey();
            Boolean value = entry.getValue();

            NutanixBackup.Vm.Config.GuestToolApplicationMap.Builder applicationBuilder = NutanixBackup.Vm.Config.GuestToolApplicationMap.newBuilder();
            applicationBuilder.setKey(key);
            applicationBuilder.setValue(value);

            builder.addApplications(applicationBuilder.build());
        }

        builder.setEnabled(guestToolConfigDTO.getEnabled());

        return builder.build();
    }

    /**
     * Only SERVER and NULL serial port types are mapped; any other type throws.
     */
    private static NutanixBackup.Vm.Config.SerialPortConfigDTO.TypeEnum convertSerialPortType(
            GetDtoUhuraSerialPortConfigDTO.TypeEnum type) throws ActionException {
        switch (type) {
            case SERVER:
                return NutanixBackup.Vm.Config.SerialPortConfigDTO.TypeEnum.SERVER;
            case NULL:
                return NutanixBackup.Vm.Config.SerialPortConfigDTO.TypeEnum.NULL;
            default:
                throw new NutanixActionException(NutanixActionException.NutanixFailureReason.GENERIC,
                        "Serial Port unsupported type: " + type);
        }
    }

    /**
     * CDROM, DISK and NIC map one to one; any other boot device type throws. Also used for each
     * boot order entry after its name-based conversion.
     */
    private static NutanixBackup.Vm.Config.BootConfigDTO.BootDeviceTypeEnum convertBootDeviceType(
            GetDtoAcropolisBootConfigDTO.BootDeviceTypeEnum type) throws ActionException {
        switch (type) {
            case CDROM:
                return NutanixBackup.Vm.Config.BootConfigDTO.BootDeviceTypeEnum.CDROM;
            case DISK:
                return NutanixBackup.Vm.Config.BootConfigDTO.BootDeviceTypeEnum.DISK;
            case NIC:
                return NutanixBackup.Vm.Config.BootConfigDTO.BootDeviceTypeEnum.NIC;
            default:
                throw new NutanixActionException(NutanixActionException.NutanixFailureReason.GENERIC,
                        "Boot Device unsupported type: " + type);
        }
    }

    /**
     * Maps the six buses one to one; any other bus throws NutanixActionException with reason
     * GENERIC.
     */
    private static NutanixBackup.Vm.Config.VMDiskAddressDTO.DeviceBusEnum convertDeviceBusType(
            GetDtoAcropolisVMDiskAddressDTO.DeviceBusEnum type) throws ActionException {
        switch (type) {
            case IDE:
                return NutanixBackup.Vm.Config.VMDiskAddressDTO.DeviceBusEnum.IDE;
            case PCI:
                return NutanixBackup.Vm.Config.VMDiskAddressDTO.DeviceBusEnum.PCI;
            case SATA:
                return NutanixBackup.Vm.Config.VMDiskAddressDTO.DeviceBusEnum.SATA;
            case SCSI:
                return NutanixBackup.Vm.Config.VMDiskAddressDTO.DeviceBusEnum.SCSI;
            case SPAPR:
                return NutanixBackup.Vm.Config.VMDiskAddressDTO.DeviceBusEnum.SPAPR;
            case NVME:
                return NutanixBackup.Vm.Config.VMDiskAddressDTO.DeviceBusEnum.NVME;
            default:
                throw new NutanixActionException(NutanixActionException.NutanixFailureReason.GENERIC,
                        "Device Bus unsupported type: " + type);
        }
    }

    /**
     * V2 is the only datasource type accepted; every other value throws.
     */
    private static NutanixBackup.Vm.Config.VMCustomizationConfigDTO.DatasourceTypeEnum convertDatasourceType(
            GetDtoAcropolisVMCustomizationConfigDTO.DatasourceTypeEnum type) throws ActionException {
        switch (type) {
            case V2:
                return NutanixBackup.Vm.Config.VMCustomizationConfigDTO.DatasourceTypeEnum.V2;
            default:
                throw new NutanixActionException(NutanixActionException.NutanixFailureReason.GENERIC,
                        "Datasource unsupported type: " + type);
        }
    }

    /**
     * Copies datasource type, fresh-install flag, user data, user data path and the files to
     * inject. Each file entry is added even if both its paths are null. The caller must have
     * checked that the customization config is non-null.
     */
    private static NutanixBackup.Vm.Config.VMCustomizationConfigDTO getCustomizationConfigFromVm(GetDtoUhuraVmConfigDTO vmConfig)
            throws ActionException {
        // Start add Vm customization config
        NutanixBackup.Vm.Config.VMCustomizationConfigDTO.Builder builder = NutanixBackup.Vm.Config.VMCustomizationConfigDTO.newBuilder();
        GetDtoAcropolisVMCustomizationConfigDTO configDTO = vmConfig.getVmCustomizationConfig();
        if (configDTO.getDatasourceType() != null) {
            builder.setDatasourceType(convertDatasourceType(configDTO.getDatasourceType()));
        }
        if (configDTO.isFreshInstall() != null) {
            builder.setFreshInstall(configDTO.isFreshInstall());
        }
        if (configDTO.getUserdata() != null) {
            builder.setUserdata(configDTO.getUserdata());
        }
        if (configDTO.getUserdataPath() != null) {
            builder.setUserdataPath(configDTO.getUserdataPath());
        }
        if (configDTO.getFilesToInjectList() != null && configDTO.getFilesToInjectList().size() > 0) {
            List<NutanixBackup.Vm.Config.VMCustomizationConfigDTO.FileToInjectDTO> fileToInjectList = new ArrayList<>();
            for (GetDtoAcropolisFileToInjectDTO fileToInjectDTO : configDTO.getFilesToInjectList()) {
                NutanixBackup.Vm.Config.VMCustomizationConfigDTO.FileToInjectDTO.Builder fileBuilder = NutanixBackup.Vm.Config.VMCustomizationConfigDTO.FileToInjectDTO.newBuilder();
                if (fileToInjectDTO.getDestinationPath() != null) {
                    fileBuilder.setDestinationPath(fileToInjectDTO.getDestinationPath());
                }
                if (fileToInjectDTO.getSourcePath() != null) {
                    fileBuilder.setSourcePath(fileToInjectDTO.getSourcePath());
                }
                fileToInjectList.add(fileBuilder.build());
            }
            // Always true here, because every file in a non-empty list adds one entry.
            if (fileToInjectList.size() > 0) {
                builder.addAllFilesToInjectList(fileToInjectList);
            }
        }

        return builder.build();
    }


    /**
     * Records one NicTicket per NIC in DTO order, pairing the NIC's MAC address with the name of
     * its network, looked up by network uuid through the service. When the VM has no NIC list,
     * nothing is set and any earlier nicsTickets value stays. A failing lookup throws before
     * nicsTickets is replaced.
     */
    public static void enumNics(GetDtoUhuraVmConfigDTO vmConfig, OperationTicket backupTicket, NutanixService service) throws ActionException {
        if (vmConfig.getVmNics() == null) {
            return;
        }
        // Sized from the NIC count, so index i fills each slot exactly once.
        NicTicket[] nicsTickets = new NicTicket[vmConfig.getVmNics().size()];
        int i = 0;
        for (GetDtoAcropolisVMNicSpecDTO nicSpecDTO : vmConfig.getVmNics()) {
            GetDtoAcropolisNetworkConfigDTO networkConfigDTO = service.getNetwork(nicSpecDTO.getNetworkUuid());
            // The label stored is the network's name, not its uuid.
            nicsTickets[i++] = new NicTicket(
                    networkConfigDTO.getName(),
                    nicSpecDTO.getMacAddress()
            );
        }
        backupTicket.setNicsTickets(nicsTickets);
    }

    /**
     * Fills labeledDisks, keyed by each disk's address label, with source snapshot paths and
     * capacity for every snapshot disk that diskMapping selects. It fetches the live VM to learn
     * which disk uuids are CD-ROMs and skips those snapshot files. Disks absent from diskMapping
     * or mapped to false are logged at debug level and left out.
     */
    public static void resolveLabeledDisks(VmSnapshotIntentResponse snapshotInfoDTO, HashMap<String, DiskState> labeledDisks,
                                           NutanixService service, String vmUuid, Map<String, Boolean> diskMapping) throws ActionException {
        GetDtoUhuraVmConfigDTO vmInfo = service.getVm(vmUuid, true, false);
        // Non-CD-ROM disks map to null, so the list mixes nulls with CD-ROM uuids; it is only used
        // with contains, against the uuid taken from a snapshot path.
        List<String> listCdrom = vmInfo.getVmDiskInfo()
                .stream()
                .map(v -> v.isIsCdrom() ? v.getDiskAddress().getVmdiskUuid() : null)
                .collect(Collectors.toList());

        for (VmSnapshotDefStatusSnapshotFileList snapshotDisk : snapshotInfoDTO.getStatus().getSnapshotFileList()) {
            String uuid = extractDiskUuid(snapshotDisk.getSnapshotFilePath());

            if (listCdrom.contains(uuid)) {
                continue;
            }

            // containsKey guards the unboxing of get(); a key mapped to false is skipped the same
            // way as a missing key.
            if (diskMapping.containsKey(uuid) && diskMapping.get(uuid)) {
                GetDtoApplianceConfigurationVirtualDiskDTO virtualDiskDto = service.getVirtualDisk(uuid);
                DiskState state = labeledDisks.get(virtualDiskDto.getDiskAddress());
                // A label seen for the first time gets a fresh DiskState with a random uuid; an
                // existing one is reused and keeps its uuid, so calling again with the same map
                // updates entries instead of duplicating them.
                if (null == state) {
                    state = new DiskState();
                    state.setUuid(UUID.randomUUID().toString());
                    labeledDisks.put(virtualDiskDto.getDiskAddress(), state);
                }
                // setSourceBase gets the snapshot file's base path and setSourceCurrent its
                // snapshot path, so each state ends up holding both paths.
                state.setSourceDiskUuid(uuid).setLabel(virtualDiskDto.getDiskAddress()).
                        setSourceBase(snapshotDisk.getFilePath()).setSourceCurrent(snapshotDisk.getSnapshotFilePath()).
                        setCapacity(virtualDiskDto.getDiskCapacityInBytes());
            } else {
                PluginInfoService.getService().debug(PluginInfoService.Component.NUTANIX, "Skipping disk \"{0}\"",
                        new Object[]{snapshotDisk.getSnapshotFilePath()});
            }
        }
    }

    /**
     * Returns everything after the last slash: "a/b/disk1" gives "disk1". A path with no slash
     * makes lastIndexOf return -1, so the whole path is returned.
     */
    private static String extractDiskUuid(String snapshotFilePath) {
        // the last path segment is the disk uuid
        return snapshotFilePath.substring(snapshotFilePath.lastIndexOf("/") + 1);
    }

    /**
     * Brings the ticket's DiskTickets in line with the snapshot: for each snapshot disk whose uuid
     * is a key of disksMap it finds or creates a ticket, then sets base uuid, latest snapshot
     * path, capacity and address label from a virtual disk lookup. Disks not in disksMap are
     * logged and skipped. disksMap and disksTickets must both be set on the ticket.
     */
    public static void resolveDisks(VmSnapshotIntentResponse snapshotInfoDTO, OperationTicket backupTicket,
                                    NutanixService service) throws ActionException {
        // Keyed by disk uuid, so when two snapshot files end in the same uuid only the later one
        // in the list is processed.
        HashMap<String, VmSnapshotDefStatusSnapshotFileList> snapshotDisksMap = getSnapshotDisksMap(snapshotInfoDTO);
        for (Map.Entry<String, VmSnapshotDefStatusSnapshotFileList> entry : snapshotDisksMap.entrySet()) {
            String diskUuid = entry.getKey();
            VmSnapshotDefStatusSnapshotFileList diskFile = entry.getValue();
            String baseFile = diskFile.getFilePath();
            if (!backupTicket.getDisksMap().containsKey(diskUuid)) {
                PluginInfoService.getService().debug(PluginInfoService.Component.NUTANIX, "Skipping disk \"{0}\"",
                        new Object[]{baseFile});
                continue;
            }

            // Tickets are stored under their base file path, so the first lookup uses this
            // snapshot's base path.
            DiskTicket diskTicket = backupTicket.getDiskTicket(baseFile);
            // The fallback only runs when the path lookup fails; it takes the first ticket whose
            // baseFileUuid equals this disk's uuid, in the HashMap's iteration order.
            if (null == diskTicket && null != diskUuid) {
                // no ticket for this base file, try to remap by base file uuid
                diskTicket = backupTicket.getDisksTickets().values().stream()
                        .filter(val -> diskUuid.equals(val.getBaseFileUuid()))
                        .findFirst()
                        .orElse(null);
                if (null != diskTicket) {
                    PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Remapping disk {0} -> {1}",
                            new Object[]{diskTicket.getBaseFileName(), baseFile});
                    // Only the ticket's baseFileName changes; its entry in disksTickets keeps the
                    // key it was stored under.
                    diskTicket.setBaseFileName(baseFile);
                }
            }

            if (null == diskTicket) {
                // A new ticket gets a random uuid and is stored under the current base path, so a
                // later call finds it with the direct lookup.
                diskTicket = new DiskTicket().setUuid(UUID.randomUUID().toString()).setBaseFileName(baseFile);
                backupTicket.setDiskTicket(baseFile, diskTicket);
            }
            GetDtoApplianceConfigurationVirtualDiskDTO virtualDiskDto = service.getVirtualDisk(diskUuid);

            diskTicket.setBaseFileUuid(diskUuid).setLatestFileName(diskFile.getSnapshotFilePath())
                    .setCapacity(virtualDiskDto.getDiskCapacityInBytes()).setLabel(virtualDiskDto.getDiskAddress());
        }
    }

    /**
     * Prefers the disk's own address when it names a vmdisk or a volume group; otherwise falls
     * back to the clone spec's address. When neither applies, the disk's own address is returned
     * anyway and may be null or lack both uuids. Example: an address with vmdiskUuid set is
     * returned at once even if a clone spec exists.
     */
    public static GetDtoAcropolisVMDiskAddressDTO resolveDiskAddress(GetDtoUhuraVmDiskInfoDTO diskInfoDTO) {
        GetDtoAcropolisVMDiskAddressDTO diskAddressDTO = diskInfoDTO.getDiskAddress();
        if (diskAddressDTO != null && (diskAddressDTO.getVmdiskUuid() != null || diskAddressDTO.getVolumeGroupUuid() != null)) {
            return diskAddressDTO;
        }

        GetDtoUhuraVmDiskCloneDTO diskCloneDTO = diskInfoDTO.getVmDiskClone();
        if (diskCloneDTO != null && diskCloneDTO.getDiskAddress() != null) {
            return diskCloneDTO.getDiskAddress();
        }

        return diskInfoDTO.getDiskAddress();
    }

    /**
     * The returned HashMap does not keep the snapshot list order, so resolveDisks processes disks
     * in hash order.
     */
    private static HashMap<String, VmSnapshotDefStatusSnapshotFileList> getSnapshotDisksMap(VmSnapshotIntentResponse snapshotIntentResource) {
        HashMap<String, VmSnapshotDefStatusSnapshotFileList> snapshotFilesMap = new HashMap<>();
        // Requires a non-null status and file list from the snapshot intent.
        for (VmSnapshotDefStatusSnapshotFileList file : snapshotIntentResource.getStatus().getSnapshotFileList()) {
            String snapshotFilePath = file.getSnapshotFilePath();
            String diskUuid = extractDiskUuid(snapshotFilePath);
            snapshotFilesMap.put(diskUuid, file);
        }
        return snapshotFilesMap;
    }

    /**
     * Creates a new VM from the saved config and the ticket's NIC and disk maps, then links each
     * created non-CD-ROM disk back to the DiskTicket with the same bus and index. Settings the
     * create call does not take are put on state for a later step. ActionExceptions from the
     * creation phase are translated through translateNutanixException; other exceptions pass
     * through unchanged.
     */
    public static GetDtoUhuraVmConfigDTO restore(RecoveryState state, NutanixBackup.Vm vm, OperationTicket restoreTicket,
                                                 NutanixService service) throws ActionException {
        try {
            // A failure to read the cluster version is printed and ignored, so the ticket keeps
            // whatever API version it held before and every version check below uses that value.
            restoreTicket.setApiVersion(NutanixUtils.getApiVersion(service.getClusterVersion()));
        } catch (ActionException e) {
            e.printStackTrace();
        }
        try {
            NutanixBackup.Vm.Config config = vm.getConfig();
            CreateDtoUhuraVmConfigDTO createVmConfigDTO = getRestoreVmConfig(state, config, restoreTicket);

            // The create call returns the new VM, whose disk info carries the addresses used to
            // match tickets below.
            GetDtoUhuraVmConfigDTO recoverVm = service.createVm(createVmConfigDTO);
            for (GetDtoUhuraVmDiskInfoDTO disk : recoverVm.getVmDiskInfo()) {
                // CD-ROMs are created empty by getRestoreVmConfig and have no DiskTicket, so they
                // are skipped.
                if (disk.isIsCdrom()) {
                    continue;
                }
                GetDtoAcropolisVMDiskAddressDTO diskAddress = resolveDiskAddress(disk);
                // resolveDiskAddress may pick the clone spec's address when the disk's own address
                // lacks a vmdisk uuid.
                GetDtoApplianceConfigurationVirtualDiskDTO diskInfo = service.getVirtualDisk(diskAddress.getVmdiskUuid());
                // If no ticket shares the disk address, get() throws NoSuchElementException. The
                // ActionException handler below does not translate that exception.
                DiskTicket diskTicket = restoreTicket.getDisksTickets().values().stream()
                        .filter(d -> isSameDiskAddress(d.getLabel(), diskInfo.getDiskAddress()))
                        .findFirst()
                        .get();
                // The ticket's uuid is replaced by the created disk's uuid, and the disk's NFS
                // path becomes both its target base and target latest file name.
                diskTicket.setUuid(diskInfo.getUuid())
                        .setTargetBaseFileName(diskInfo.getNutanixNfsfilePath())
                        .setTargetLatestFileName(diskInfo.getNutanixNfsfilePath());
            }
            return recoverVm;
        } catch (ActionException e) {
            throw NutanixActionException.translateNutanixException(e);
        }
    }

    /**
     * Compares two labels after parsing both with resolveDiskInfo. Null on either side, or a label
     * that does not parse, gives false, and parse errors are printed rather than rethrown.
     * Example: "scsi.0" against "scsi.0" matches, while "scsi.0" against "scsi" does not because
     * the second fails to parse.
     */
    private static boolean isSameDiskAddress(String firstDiskAddress, String secondDiskAddress) {
        if (firstDiskAddress == null || secondDiskAddress == null) {
            return false;
        }
        try {

            Pair<Integer, String> firstDiskInfo = resolveDiskInfo(firstDiskAddress);
            Pair<Integer, String> secondDiskInfo = resolveDiskInfo(secondDiskAddress);
            // The bus and the device index both take part in the match, so "scsi.0" and "ide.0"
            // are different addresses, as are "scsi.0" and "scsi.1".
            return Objects.equals(firstDiskInfo.getOne(), secondDiskInfo.getOne())
                    && Objects.equals(firstDiskInfo.getTwo(), secondDiskInfo.getTwo());
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Splits a label of the form bus.index at the dots and returns (index, bus): "scsi.2" gives
     * (2, "scsi"). Extra parts are ignored, so "scsi.2.x" also gives (2, "scsi"). A label with no
     * dot, a non-numeric index or a null label all throw NutanixActionException "Invalid disk
     * label", since the underlying exception is caught.
     */
    public static Pair<Integer, String> resolveDiskInfo(String diskLabel) throws NutanixActionException {
        try {
            String[] diskInfo = diskLabel.split("\\.");
            return new Pair<>(Integer.valueOf(diskInfo[1]), diskInfo[0]);
        } catch (Exception ex) {
            throw new NutanixActionException(NutanixActionException.NutanixFailureReason.GENERIC, "Invalid disk label");
        }
    }

    /**
     * Builds the create request and, as a side effect, records in state the settings applied after
     * creation: VM features, affinity, guest tool, boot config and machine type. Scalar fields
     * come from protobuf getters, so fields never set at backup arrive as 0 or empty strings. NICs
     * follow the ticket's MAC to network map; disks follow the ticket's DiskTickets plus empty
     * CD-ROM drives rebuilt from the saved disk info.
     */
    private static CreateDtoUhuraVmConfigDTO getRestoreVmConfig(RecoveryState state, NutanixBackup.Vm.Config config,
                                                                OperationTicket restoreTicket) throws ActionException {
        CreateDtoUhuraVmConfigDTO createVmConfigDTO = new CreateDtoUhuraVmConfigDTO();

        // Everything in the productionRecovery block is restored only for a full restore; other
        // restores get just name, sizing, NICs, disks, boot and customization.
        boolean productionRecovery = restoreTicket.isFullRestore();

        // The VM name comes from the ticket, not from the saved config; sizing and description are
        // copied on every restore.
        createVmConfigDTO.name(restoreTicket.getName())
                .description(config.getDescription())
                .memoryMb(config.getMemoryMb())
                .memoryReservationMb(config.getMemoryReservationMb())
                .numCoresPerVcpu(config.getNumCoresPerVcpu())
                .numVcpus(config.getNumVcpus())
                .guestDriverVersion(config.getGuestDriverVersion())
                .vcpuReservationHz(config.getVcpuReservationHz());

        if (productionRecovery) {
            if (VersionComparator.isAboveOrEqual65(restoreTicket.getApiVersion())) {
                if (config.hasClearAffinity()) {
                    createVmConfigDTO.clearAffinity(config.getClearAffinity());
                }
            }
            createVmConfigDTO.haPriority(config.getHaPriority())
                    .timezone(config.getTimezone());

            //gpu config
            if (config.getVmGpusCount() > 0) {
                // Only device id, type and vendor are sent per GPU, with type and vendor mapped by
                // constant name through convertTo.
                List<CreateDtoUhuraGPUConfigDTO> vmGpus = new ArrayList<>(config.getVmGpusCount());

                for (NutanixBackup.Vm.Config.GPUConfigDTO gpuConfig : config.getVmGpusList()) {
                    CreateDtoUhuraGPUConfigDTO vmGpu = new CreateDtoUhuraGPUConfigDTO()
                            .deviceId(gpuConfig.getDeviceId())
                            .gpuType(convertTo(CreateDtoUhuraGPUConfigDTO.GpuTypeEnum.class, gpuConfig.getGpuType()))
                            .gpuVendor(convertTo(CreateDtoUhuraGPUConfigDTO.GpuVendorEnum.class, gpuConfig.getGpuVendor()));
                    vmGpus.add(vmGpu);
                }
                createVmConfigDTO.setVmGpus(vmGpus);
            }
            //vm features
            Map<String, Boolean> vmFeatures = new HashMap<>();
            for (NutanixBackup.Vm.Config.FeatureMap featureMap : config.getVmFeaturesList()) {
                vmFeatures.put(featureMap.getKey(), featureMap.getValue());
            }
            state.addRecoverConfigs(RecoveryState.RecoverConfigTypeEnum.VM_FEATURES, vmFeatures);

            //affinity config
            if (config.hasAffinity() && !config.getAffinity().getHostUuidsList().isEmpty()) {
                AffinityConfigDTO affinityConfigDTO = new AffinityConfigDTO()
                        .setPolicy(convertTo(AffinityConfigDTO.AffinityPolicyEnum.class, config.getAffinity().getPolicy()))
                        .setHostUuids(config.getAffinity().getHostUuidsList());
                state.addRecoverConfigs(RecoveryState.RecoverConfigTypeEnum.AFFINITY, affinityConfigDTO);
            }

            // Guest tool settings are restored only when the saved config was enabled; the
            // application flags are copied into a HashMap for the DTO.
            if (config.hasGuestTool() && config.getGuestTool().getEnabled()) {
                ManageGuestToolConfigDTO guestToolConfigDTO = new ManageGuestToolConfigDTO();
                HashMap<String, Boolean> guestToolApplication = new HashMap<>();
                for (NutanixBackup.Vm.Config.GuestToolApplicationMap applicationMap : config.getGuestTool().getApplicationsList()) {
                    guestToolApplication.put(applicationMap.getKey(), applicationMap.getValue());
                }
                guestToolConfigDTO.setEnabled(config.getGuestTool().getEnabled())
                        .setApplications(guestToolApplication);
                // guest tool is applied later from the recover configs
                state.addRecoverConfigs(RecoveryState.RecoverConfigTypeEnum.GUEST_TOOL, guestToolConfigDTO);
            }
        }

        // network config
        HashMap<String, NutanixBackup.Vm.Config.VMNicSpecDTO> configNics = new HashMap<>();
        // Keyed by MAC so each NIC requested by the ticket can find its saved spec; with duplicate
        // MACs the last spec wins.
        for (NutanixBackup.Vm.Config.VMNicSpecDTO nic : config.getVmNicsList()) {
            configNics.put(nic.getMacAddress(), nic);
        }

        List<CreateDtoAcropolisVMNicSpecDTO> vmNics = new ArrayList<>();
        // The NIC list follows the ticket, not the backup: a ticket MAC with no saved spec still
        // gets a NIC with E1000 and no IP request, and saved NICs whose MAC is not in the ticket
        // are not created.
        for (String macAddress : restoreTicket.getNicsMap().keySet()) {
            NutanixBackup.Vm.Config.VMNicSpecDTO configNic = configNics.get(macAddress);

            CreateDtoAcropolisVMNicSpecDTO.AdapterTypeEnum adapterType = configNic != null
                    ? convertTo(CreateDtoAcropolisVMNicSpecDTO.AdapterTypeEnum.class, configNic.getAdapterType())
                    : CreateDtoAcropolisVMNicSpecDTO.AdapterTypeEnum.E1000;

            String networkUuid = restoreTicket.getNicsMap().get(macAddress);

            // requestIp is false when no spec exists, which keeps the next check from
            // dereferencing a null configNic. Example: a spec with requestIp true and an empty
            // ipAddress requests an IP with no fixed address, leaving requestedIpAddress null.
            boolean requestIp = configNic != null && configNic.getRequestIp();
            String requestedIpAddress = null;
            if (requestIp && !configNic.getIpAddress().isEmpty()) {
                requestedIpAddress = configNic.getIpAddress();
            }

            CreateDtoAcropolisVMNicSpecDTO vmNic = new CreateDtoAcropolisVMNicSpecDTO()
                    .networkUuid(networkUuid)
                    .adapterType(adapterType)
                    .requestIp(requestIp)
                    .requestedIpAddress(requestedIpAddress);

            // These NIC fields are sent only when the API version passes isAboveOrEqual65 and the
            // saved spec has them set.
            if (VersionComparator.isAboveOrEqual65(restoreTicket.getApiVersion())) {
                if (configNic != null) {
                    if (configNic.hasIsConnected()) {
                        vmNic.setIsConnected(configNic.getIsConnected());
                    }

                    if (configNic.hasNicUuid()) {
                        vmNic.setNicUuid(configNic.getNicUuid());
                    }
                    if (configNic.hasVlanMode()) {
                        // VLAN mode is mapped here by name through fromValue, while backup stored
                        // it by ordinal.
                        vmNic.setVlanMode(CreateDtoAcropolisVMNicSpecDTO.VlanModeEnum.fromValue(configNic.getVlanMode().name()));
                    }
                }
            }

            // When the ticket asks for generated MACs the MAC is left unset on the create request;
            // otherwise the original MAC is reused.
            if (!restoreTicket.shouldGenerateMac()) {
                vmNic.setMacAddress(macAddress);
            }
            vmNics.add(vmNic);
        }
        createVmConfigDTO.setVmNics(vmNics);

        //disks config
        HashMap<String, NutanixBackup.Vm.Config.VmDiskInfoDTO> configDisks = new HashMap<>();
        // Keyed by disk label; a saved disk with no address set gets the protobuf default address,
        // whose label is empty.
        for (NutanixBackup.Vm.Config.VmDiskInfoDTO diskInfo : config.getVmDiskInfoList()) {
            configDisks.put(diskInfo.getDiskAddress().getDiskLabel(), diskInfo);
        }
        List<CreateDtoUhuraVMDiskDTO> vmDisks = new ArrayList<>();
        // Bus and index come from the saved disk info with the same label, or else are parsed from
        // the ticket's label. That parse happens before the skip check below, so every ticket
        // without a saved entry needs a label of the form bus.index even when it is then skipped.
        for (String key : restoreTicket.getDisksTickets().keySet()) {
            DiskTicket disk = restoreTicket.getDisksTickets().get(key);
            NutanixBackup.Vm.Config.VmDiskInfoDTO configDisk = configDisks.get(disk.getLabel());
            int deviceIndex;
            CreateDtoAcropolisVMDiskAddressDTO.DeviceBusEnum deviceBus;
            if (configDisk != null) {
                deviceIndex = configDisk.getDiskAddress().getDeviceIndex();
                deviceBus = convertTo(CreateDtoAcropolisVMDiskAddressDTO.DeviceBusEnum.class, configDisk.getDiskAddress().getDeviceBus());
            } else {
                Pair<Integer, String> diskInfo = resolveDiskInfo(disk.getLabel());
                deviceIndex = diskInfo.getOne();
                deviceBus = resolveDeviceBusType(diskInfo.getTwo());
            }
            // Tickets that already carry a latest file name are not added here; only tickets
            // without one become new disk specs.
            if (disk.getLatestFileName() != null && !disk.getLatestFileName().isEmpty()) {
                continue;
            }
            CreateDtoUhuraVMDiskDTO createVMDiskDTO = new CreateDtoUhuraVMDiskDTO();

            // Size and storage container come from the ticket, not from the saved disk info.
            createVMDiskDTO.vmDiskCreate(new CreateDtoUhuraVmDiskCreateDTO()
                    .size(disk.getCapacity())
                    .storageContainerUuid(disk.getStorageContainerUuid()));

            CreateDtoAcropolisVMDiskAddressDTO diskAddress = new CreateDtoAcropolisVMDiskAddressDTO()
                    .deviceIndex(deviceIndex)
                    .deviceBus(deviceBus);
            createVMDiskDTO.diskAddress(diskAddress);
            vmDisks.add(createVMDiskDTO);
        }
        //cd rom disk config
        List<Pair<NutanixBackup.Vm.Config.VMDiskAddressDTO.DeviceBusEnum, Integer>> recoverCDRomDisksInfo = new ArrayList<>();
        // Each saved CD-ROM is recreated as an empty drive at its old bus and index, and its
        // position is remembered so isSupportBootConfig can reject a boot disk that points at a
        // CD-ROM.
        for (NutanixBackup.Vm.Config.VmDiskInfoDTO disk : config.getVmDiskInfoList()) {
            if (disk.hasIsCdrom() && disk.getIsCdrom()) {
                NutanixBackup.Vm.Config.VMDiskAddressDTO diskAddress = disk.getDiskAddress();
                recoverCDRomDisksInfo.add(new Pair<>(diskAddress.getDeviceBus(), diskAddress.getDeviceIndex()));
                CreateDtoAcropolisVMDiskAddressDTO recoverDiskAddress = new CreateDtoAcropolisVMDiskAddressDTO();
                recoverDiskAddress.deviceIndex(diskAddress.getDeviceIndex()).deviceBus(convertTo(CreateDtoAcropolisVMDiskAddressDTO.DeviceBusEnum.class, diskAddress.getDeviceBus()));
                // Marked both CD-ROM and empty, so no media or size is given.
                CreateDtoUhuraVMDiskDTO createVMDiskDTO = new CreateDtoUhuraVMDiskDTO().isCdrom(true).isEmpty(true).diskAddress(recoverDiskAddress);
                vmDisks.add(createVMDiskDTO);
            }
        }
        createVmConfigDTO.setVmDisks(vmDisks);

        //boot config
        if (config.hasBoot()) {
            NutanixBackup.Vm.Config.BootConfigDTO bootConfig = config.getBoot();
            // The boot config and machine type go to state only when isSupportBootConfig accepts
            // the boot config; the UEFI flag below is sent with the create request regardless of
            // that check.
            if (isSupportBootConfig(bootConfig, recoverCDRomDisksInfo, restoreTicket)) {
                state.addRecoverConfigs(RecoveryState.RecoverConfigTypeEnum.BOOT, getUpdateBootConfig(bootConfig));
                if (config.hasMachineType()) {
                    state.addRecoverConfigs(RecoveryState.RecoverConfigTypeEnum.MACHINE_TYPE, config.getMachineType());
                }
            }
            // Uses isAbove65, a separate check from the isAboveOrEqual65 calls elsewhere; when it
            // fails, UEFI boot is not set at creation.
            if (VersionComparator.isAbove65(restoreTicket.getApiVersion())) {
                if (config.getBoot().getUefiBoot()) {
                    createVmConfigDTO.setBoot(new CreateDtoAcropolisBootConfigDTO().uefiBoot(true));
                }
            }
        }

        //customization config
        if (config.hasVmCustomizationConfig()) {
            // Restored on every restore, full or not; the datasource type is mapped by name
            // through convertTo.
            NutanixBackup.Vm.Config.VMCustomizationConfigDTO customizationConfig = config.getVmCustomizationConfig();
            List<CreateDtoAcropolisFileToInjectDTO> filesToInjectList = new ArrayList<>();
            for (NutanixBackup.Vm.Config.VMCustomizationConfigDTO.FileToInjectDTO configFileToInjectDTO : customizationConfig.getFilesToInjectListList()) {
                CreateDtoAcropolisFileToInjectDTO fileToInjectDTO = new CreateDtoAcropolisFileToInjectDTO();
                fileToInjectDTO.destinationPath(configFileToInjectDTO.getDestinationPath())
                        .sourcePath(configFileToInjectDTO.getSourcePath());
                filesToInjectList.add(fileToInjectDTO);
            }
            CreateDtoAcropolisVMCustomizationConfigDTO restoreCustomizationConfig = new CreateDtoAcropolisVMCustomizationConfigDTO()
                    .datasourceType(convertTo(CreateDtoAcropolisVMCustomizationConfigDTO.DatasourceTypeEnum.class, config.getVmCustomizationConfig().getDatasourceType()))
                    .freshInstall(customizationConfig.getFreshInstall())
                    .userdata(customizationConfig.getUserdata())
                    .userdataPath(customizationConfig.getUserdataPath())
                    .filesToInjectList(filesToInjectList);
            createVmConfigDTO.setVmCustomizationConfig(restoreCustomizationConfig);
        }

        // Sent with the create request whenever saved, in addition to being recorded in state when
        // the boot config is accepted.
        if (config.hasMachineType()) {
            createVmConfigDTO.setMachineType(config.getMachineType());
        }

        return createVmConfigDTO;
    }

    /**
     * Converts the saved boot config into an update DTO, mapping order entries, device type and
     * disk bus by constant name through convertTo. Only fields present in the protobuf message are
     * set, and the disk address keeps just index and bus.
     */
    private static UpdateDtoAcropolisBootConfigDTO getUpdateBootConfig(NutanixBackup.Vm.Config.BootConfigDTO bootConfig) {
        UpdateDtoAcropolisBootConfigDTO boot = new UpdateDtoAcropolisBootConfigDTO();
        if (bootConfig.getBootDeviceOrderCount() > 0) {
            List<UpdateDtoAcropolisBootConfigDTO.BootDeviceOrderEnum> bootDeviceOrder = new ArrayList<>();
            for (NutanixBackup.Vm.Config.BootConfigDTO.BootDeviceTypeEnum orderEnum : bootConfig.getBootDeviceOrderList()) {
                UpdateDtoAcropolisBootConfigDTO.BootDeviceOrderEnum bootDeviceOrderEnum = convertTo(
                        UpdateDtoAcropolisBootConfigDTO.BootDeviceOrderEnum.class,
                        orderEnum
                );
                bootDeviceOrder.add(bootDeviceOrderEnum);
            }
            boot.setBootDeviceOrder(bootDeviceOrder);
        }

        if (bootConfig.hasBootDeviceType()) {
            UpdateDtoAcropolisBootConfigDTO.BootDeviceTypeEnum bootDeviceType = convertTo(UpdateDtoAcropolisBootConfigDTO.BootDeviceTypeEnum.class,
                    bootConfig.getBootDeviceType());
            boot.setBootDeviceType(bootDeviceType);
        }
        if (bootConfig.hasDiskAddress()) {
            NutanixBackup.Vm.Config.VMDiskAddressDTO configDiskAddress = bootConfig.getDiskAddress();
            UpdateDtoAcropolisVMDiskAddressDTO diskAddress = new UpdateDtoAcropolisVMDiskAddressDTO()
                    .deviceIndex(configDiskAddress.getDeviceIndex())
                    .deviceBus(convertTo(UpdateDtoAcropolisVMDiskAddressDTO.DeviceBusEnum.class, configDiskAddress.getDeviceBus()));
            boot.setDiskAddress(diskAddress);
        }
        if (bootConfig.hasMacAddr()) {
            // hasMacAddr alone is not enough: an empty MAC string is left out of the update.
            if (bootConfig.getMacAddr() != null && !bootConfig.getMacAddr().isEmpty()) {
                boot.setMacAddr(bootConfig.getMacAddr());
            }
        }

        if (bootConfig.hasUefiBoot()) {
            boot.setUefiBoot(bootConfig.getUefiBoot());
        }
        if (bootConfig.hasSecureBoot()) {
            boot.setSecureBoot(bootConfig.getSecureBoot());
        }
        if (bootConfig.hasHardwareVirtualization()) {
            boot.setHardwareVirtualization(bootConfig.getHardwareVirtualization());
        }

        return boot;
    }

    /**
     * Rejects a boot config that restore will not apply: one with no boot device type on versions
     * passing isBelow65, any that boots from a NIC, and any whose disk address matches the bus and
     * index of a recreated CD-ROM. Example: with a CD-ROM rebuilt at IDE index 0, a boot disk
     * address of IDE 0 returns false while SCSI 0 returns true.
     */
    private static boolean isSupportBootConfig(
            NutanixBackup.Vm.Config.BootConfigDTO bootConfig,
            List<Pair<NutanixBackup.Vm.Config.VMDiskAddressDTO.DeviceBusEnum, Integer>> recoverCDRomDisksInfo,
            OperationTicket restoreTicket) {
        if (VersionComparator.isBelow65(restoreTicket.getApiVersion())) {
            if (!bootConfig.hasBootDeviceType()) {
                return false;
            }
        }

        // Checked on every version, so a NIC boot type is never carried over.
        if (bootConfig.hasBootDeviceType() && bootConfig.getBootDeviceType() == NutanixBackup.Vm.Config.BootConfigDTO.BootDeviceTypeEnum.NIC) {
            return false;
        }
        for (Pair<NutanixBackup.Vm.Config.VMDiskAddressDTO.DeviceBusEnum, Integer> cdRomDiskInfo : recoverCDRomDisksInfo) {
            // Enum constants are singletons, so == compares the bus correctly; the index is
            // compared as an int after unboxing.
            if (cdRomDiskInfo.getOne() == bootConfig.getDiskAddress().getDeviceBus() &&
                    cdRomDiskInfo.getTwo().intValue() == bootConfig.getDiskAddress().getDeviceIndex()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The target VM is taken from the DTO's own uuid, so the DTO must carry it.
     */
    public static void updateVm(UpdateDtoUhuraVmConfigDTO updateDtoUhuraVmConfigDTO, NutanixService service) throws ActionException {
        service.updateVm(updateDtoUhuraVmConfigDTO.getUuid(), updateDtoUhuraVmConfigDTO);
    }

    //todo check enum keys match
    public static <E extends Enum<E>> E convertTo(Class<E> toType, Enum value) {
        // Maps an enum to the constant of another type with the same string form: String.valueOf
        // gives the source's toString, which must equal a constant name of toType or Enum.valueOf
        // throws IllegalArgumentException. Example: a protobuf DeviceBusEnum SCSI becomes the DTO
        // constant named SCSI. A null value returns null.
        return null == value ? null : Enum.valueOf(toType, String.valueOf(value));
    }

    /**
     * Carries state through one backup or restore: the inherited API version, the serialized
     * config, the NIC and disk maps and the per-disk tickets. Setters return this so calls can be
     * chained.
     */
    public static class OperationTicket extends Attribute.OperationTicket {
        private String name;
        private ByteString vmConfig;
        private Map<String, String> nicsMap; // MAC -> Network
        private NicTicket[] nicsTickets;
        /**
         * Keys are disk uuids; resolveDisks handles only snapshot disks whose uuid is a key here.
         */
        private HashMap<String, String> disksMap;
        private HashMap<String, DiskTicket> disksTickets; // FilePath -> DiskTicket
        private String cluster;
        /**
         * When true, getRestoreVmConfig leaves every NIC's MAC unset.
         */
        private boolean shouldGenerateMac;

        public String getName() {
            return name;
        }

        public OperationTicket setName(String name) {
            this.name = name;
            return this;
        }

        public ByteString getVmConfig() {
            return vmConfig;
        }

        public Map<String, String> getNicsMap() {
            return nicsMap;
        }

        public OperationTicket setNicsMap(Map<String, String> nicsMap) {
            this.nicsMap = nicsMap;
            return this;
        }

        public NicTicket[] getNicsTickets() {
            return nicsTickets;
        }

        public OperationTicket setDisksMap(HashMap<String, String> disksMap) {
            this.disksMap = disksMap;
            return this;
        }

        public Map<String, String> getDisksMap() {
            return disksMap;
        }

        public OperationTicket setDisksTickets(HashMap<String, DiskTicket> disksTickets) {
            this.disksTickets = disksTickets;
            return this;
        }

        public HashMap<String, DiskTicket> getDisksTickets() {
            return disksTickets;
        }

        /**
         * Requires setDisksTickets to have been called with a map; otherwise disksTickets is null
         * and get throws NullPointerException.
         */
        public DiskTicket getDiskTicket(String fileName) {
            return disksTickets.get(fileName);
        }

        public void setDiskTicket(String fileName, DiskTicket ticket) {
            disksTickets.put(fileName, ticket);
        }

        /**
         * backup() stores NutanixBackup.Vm.toByteString() here.
         */
        public OperationTicket setVmConfig(ByteString vmConfig) {
            this.vmConfig = vmConfig;
            return this;
        }

        public OperationTicket setNicsTickets(NicTicket[] nicsTickets) {
            this.nicsTickets = nicsTickets;
            return this;
        }

        public String getCluster() {
            return cluster;
        }

        public OperationTicket setCluster(String cluster) {
            this.cluster = cluster;
            return this;
        }

        public boolean shouldGenerateMac() {
            return shouldGenerateMac;
        }

        public OperationTicket setGenerateMac(boolean shouldGenerateMac) {
            this.shouldGenerateMac = shouldGenerateMac;
            return this;
        }
    }

    /**
     * Pairs one NIC's network name, held as label, with its MAC; enumNics builds one per NIC and
     * both fields are fixed at construction.
     */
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

        public String getMac() {
            return mac;
        }
    }

    /**
     * Per-disk record shared by resolveDisks and restore. baseFileUuid, baseFileName and
     * latestFileName describe the snapshot side; uuid, targetBaseFileName and targetLatestFileName
     * are set by restore from the created disk. label holds the disk address that restore parses
     * as bus.index.
     */
    public static class DiskTicket {
        private String uuid;
        private String backupUuid;
        private String baseFileUuid;
        private String baseFileName;
        private String latestFileName;
        private String targetBaseFileName;
        private String targetLatestFileName;
        /**
         * Bytes, from the virtual disk's capacity; stays 0 until set and is sent as the size of
         * any disk created for this ticket.
         */
        private long capacity;
        private String label;
        private String storageContainerUuid;
        private String targetAttachDiskUuid;

        public DiskTicket setUuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public DiskTicket setBaseFileName(String baseFileName) {
            this.baseFileName = baseFileName;
            return this;
        }

        public DiskTicket setBaseFileUuid(String baseFileUuid) {
            this.baseFileUuid = baseFileUuid;
            return this;
        }

        public DiskTicket setTargetBaseFileName(String targetBaseFileName) {
            this.targetBaseFileName = targetBaseFileName;
            return this;
        }

        public String getTargetLatestFileName() {
            return targetLatestFileName;
        }

        public DiskTicket setTargetLatestFileName(String targetLatestFileName) {
            this.targetLatestFileName = targetLatestFileName;
            return this;
        }

        public DiskTicket setLatestFileName(String latestFileName) {
            this.latestFileName = latestFileName;
            return this;
        }

        public DiskTicket setCapacity(long capacity) {
            this.capacity = capacity;
            return this;
        }

        public DiskTicket setLabel(String label) {
            this.label = label;
            return this;
        }

        public String getStorageContainerUuid() {
            return storageContainerUuid;
        }

        public DiskTicket setStorageContainerUuid(String storageContainerUuid) {
            this.storageContainerUuid = storageContainerUuid;
            return this;
        }

        public String getTargetAttachDiskUuid() {
            return targetAttachDiskUuid;
        }

        public DiskTicket setTargetAttachDiskUuid(String targetAttachDiskUuid) {
            this.targetAttachDiskUuid = targetAttachDiskUuid;
            return this;
        }

        public String getLatestFileName() {
            return latestFileName;
        }

        public String getBaseFileName() {
            return baseFileName;
        }

        public String getUuid() {
            return uuid;
        }

        public String getBaseFileUuid() {
            return baseFileUuid;
        }

        public String getTargetBaseFileName() {
            return targetBaseFileName;
        }

        public long getCapacity() {
            return capacity;
        }

        public String getLabel() {
            return label;
        }

        public String getBackupUuid() {
            return backupUuid;
        }

        public DiskTicket setBackupUuid(String backupUuid) {
            this.backupUuid = backupUuid;
            return this;
        }


        @Override
        public String toString() {

            // Prints every field, nulls included, so a ticket can be logged whole.
            return "DiskTicket{" +
                    "uuid='" + uuid + '\'' +
                    ", backupUuid='" + backupUuid + '\'' +
                    ", baseFileUuid='" + baseFileUuid + '\'' +
                    ", baseFileName='" + baseFileName + '\'' +
                    ", latestFileName='" + latestFileName + '\'' +
                    ", targetBaseFileName='" + targetBaseFileName + '\'' +
                    ", targetLatestFileName='" + targetLatestFileName + '\'' +
                    ", capacity=" + capacity +
                    ", label='" + label + '\'' +
                    ", storageContainerUuid='" + storageContainerUuid + '\'' +
                    ", targetAttachDiskUuid='" + targetAttachDiskUuid + '\'' +
                    '}';
        }
    }
}
