package com.ralvidex.nbr.controller.proxmox.utils;
import com.company.product.libs.proxmox.exception.ProxmoxNotFoundException;
import com.company.product.libs.proxmox.model.GetMachineTypesRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.MachineType;
import com.company.product.libs.proxmox.model.Storage;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.model.VmCpuInfo;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.google.gson.JsonObject;
import com.ralvidex.nbr.controller.PluginInfoService;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;

public class Vm {

	/**
	 * Returns the backed-up machine type when the node supports it or its machine types cannot be read;
	 * otherwise "q35" for a q35-based type, and null for any other type.
	 */
	private static String getRecoverMachineType(ProxmoxService service, String nodeId,
			VirtualMachineConfig virtualMachineConfigBackup) {
		String backupMachineType = virtualMachineConfigBackup.getMachine();
		if (backupMachineType == null) {
			return null;
		}
		try {
			List<MachineType> machineTypes = service.getMachineTypes(new GetMachineTypesRequest(nodeId))
					.getMachineTypes();
			// An empty or missing list is treated as unknown support, so the backed-up type is
			// kept.
			if (machineTypes == null || machineTypes.isEmpty()) {
				return backupMachineType;
			}
			if (machineTypes.stream().anyMatch(mt -> mt.getId().equals(backupMachineType))) {
				return backupMachineType;
			}
			if (!backupMachineType.contains("q35")) {
				return null;
			}
			return "q35";
		} catch (Throwable t) {
			PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX,
					"Cannot get machine type for the {0} host.", nodeId, t);
			return backupMachineType;
		}
	}

	public static String sizeInGbToString(double diskSizeInG) {
		// Locale.US forces "." as the separator whatever the default locale is. The value is
		// rounded to at most three decimals and trailing zeros are dropped, so 2.0 gives "2" and
		// 1.23456 gives "1.235".
		String formattedDiskSizeInG = new DecimalFormat("#.###", new DecimalFormatSymbols(Locale.US))
				.format(diskSizeInG);

		return formattedDiskSizeInG;
	}

	public static String buildVmCpuInfo(VmCpuInfo vmCpuInfo, String apiVersion) {
		String cpuInfo = vmCpuInfo.getType();
		List<String> flags = new ArrayList<>();
		// The nested-virt flag is only added from API 9.1 on.
		if (VersionComparator.isAboveOrEqual91(apiVersion) && !StringUtils.isEmpty(vmCpuInfo.getNestedVirt())) {
			flags.add(vmCpuInfo.getNestedVirt());
		}
		if (!StringUtils.isEmpty(vmCpuInfo.getMdClear())) {
			flags.add(vmCpuInfo.getMdClear());
		}
		if (!StringUtils.isEmpty(vmCpuInfo.getPcId())) {
			flags.add(vmCpuInfo.getPcId());
		}
		if (!StringUtils.isEmpty(vmCpuInfo.getSpecCtrl())) {
			flags.add(vmCpuInfo.getSpecCtrl());
		}
		if (!StringUtils.isEmpty(vmCpuInfo.getSsbd())) {
			flags.add(vmCpuInfo.getSsbd());
		}
		if (!StringUtils.isEmpty(vmCpuInfo.getIbpb())) {
			flags.add(vmCpuInfo.getIbpb());
		}
		if (!StringUtils.isEmpty(vmCpuInfo.getVirtSsbd())) {
			flags.add(vmCpuInfo.getVirtSsbd());
		}
		if (!StringUtils.isEmpty(vmCpuInfo.getAmdSsbd())) {
			flags.add(vmCpuInfo.getAmdSsbd());
		}
		if (!StringUtils.isEmpty(vmCpuInfo.getAmdNoSsb())) {
			flags.add(vmCpuInfo.getAmdNoSsb());
		}
		if (!StringUtils.isEmpty(vmCpuInfo.getPdpe1gb())) {
			flags.add(vmCpuInfo.getPdpe1gb());
		}
		if (!StringUtils.isEmpty(vmCpuInfo.getHvTlbFlush())) {
			flags.add(vmCpuInfo.getHvTlbFlush());
		}
		if (!StringUtils.isEmpty(vmCpuInfo.getHvEvmcs())) {
			flags.add(vmCpuInfo.getHvEvmcs());
		}
		if (!StringUtils.isEmpty(vmCpuInfo.getAes())) {
			flags.add(vmCpuInfo.getAes());
		}
		if (!flags.isEmpty()) {
			// All flags share one "flags=" key, joined by ";" in the order checked above. For
			// example, type "T" with md-clear "a" and aes "b" gives "T,flags=a;b".
			cpuInfo = cpuInfo + ",flags=" + String.join(";", flags);
		}
		return cpuInfo;
	}

	/**
	 * On DRBD storage, round a disk size in KiB up to a whole number of 1 MiB blocks.
	 */
	private static long alignSizeKbForStorage(long sizeKb, Storage targetStorage) {
		if (targetStorage != null && "drbd".equals(targetStorage.getType())) {
			// Rounds up to a whole multiple of 1024 KiB (1 MiB), e.g. 1500 -> 2048, while 2048
			// stays 2048. Sizes on other storage pass through unchanged.
			return (sizeKb + 1023L) & ~1023L;
		}
		return sizeKb;
	}

	/**
	 * The size at which a fresh disk is allocated.
	 */
	static String formatDiskAllocSizeGb(long sizeKb, Storage targetStorage) {
		double diskSizeInG = sizeKb / 1024d / 1024d;
		if (targetStorage != null && "drbd".equals(targetStorage.getType())) {
			// Ten decimals keep a 1 MiB-aligned size exact, since n MiB is n/1024 GiB and 1/1024 =
			// 0.0009765625. For example, 1049600 KiB gives "1.0009765625" here, where the
			// three-decimal format would give "1.001".
			return new DecimalFormat("0.##########", new DecimalFormatSymbols(Locale.US)).format(diskSizeInG);
		}
		return sizeInGbToString(diskSizeInG);
	}

	/**
	 * The exact size of a disk in GiB.
	 */
	static String formatExactDiskSizeGb(long sizeKb) {
		// Dividing by 2^20 always gives a terminating decimal, so this divide without a
		// MathContext does not throw. For example, 1536 KiB gives "0.00146484375". toPlainString
		// keeps exponent notation out of the text.
		return BigDecimal.valueOf(sizeKb).divide(BigDecimal.valueOf(1024L * 1024L))
				.toPlainString();
	}

	/**
	 * Drops disk devices that the VM no longer has from an "order=" boot setting.
	 */
	private static String updateBootDisks(VirtualMachineConfig vmConfig) {
		if (StringUtils.isEmpty(vmConfig.getBoot())) {
			return "";
		}
		if (!vmConfig.getBoot().startsWith("order=")) {
			return vmConfig.getBoot();
		}
		List<String> bootDevices = Arrays.stream(vmConfig.getBoot().substring("order=".length()).split(";")).toList();
		List<String> retainedBootDevices = new ArrayList<>();
		for (String device : bootDevices) {
			// Only ide, scsi, sata and virtio entries are checked against the disks. Any other
			// boot entry is always kept.
			boolean isDiskDevice = device.startsWith("ide") || device.startsWith("scsi") || device.startsWith("sata")
					|| device.startsWith("virtio");
			if (isDiskDevice && !vmConfig.getDisks().stream().anyMatch(disk -> device.equals(disk.getName()))) {
				continue;
			}
			retainedBootDevices.add(device);
		}
		// When nothing is left, the result is "" rather than a bare "order=".
		return retainedBootDevices.isEmpty() ? "" : "order=" + String.join(";", retainedBootDevices);
	}

	/**
	 * Result of probing a node for a recorded VM.
	 */
	public enum VmPresence { PRESENT, ABSENT, UNKNOWN }

	/**
	 * A 404 from Proxmox, a reply without a config, and a reply whose UUID is not the one recorded
	 * are all reported as ABSENT.
	 */
	private static VmPresence probeOnNode(String recoveredVm, String nodeId, ProxmoxService service) throws Exception {
		try {
			GetVirtualMachineConfigResponse response = service.getVirtualMachineConfig(
					new GetVirtualMachineConfigRequest(nodeId, ProxmoxIdentifierUtil.getVmIdAsLong(recoveredVm)));
			VirtualMachineConfig config = null == response ? null : response.getVmConfig();
			if (null == config) {
				return VmPresence.ABSENT;
			}
			// A VM that reuses the id but has a different UUID counts as ABSENT.
			return recoveredVm.equals(config.getUuid()) ? VmPresence.PRESENT : VmPresence.ABSENT;
		} catch (ProxmoxNotFoundException ex) {
			return VmPresence.ABSENT;
		}
	}

	public static VmPresence probeVmPresence(String recoveredVm, String nodeId, ProxmoxService service) {
		try {
			// ABSENT is reported as UNKNOWN, so this method only ever returns PRESENT or UNKNOWN.
			if (VmPresence.PRESENT == probeOnNode(recoveredVm, nodeId, service)) {
				return VmPresence.PRESENT;
			}
			PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX,
					"VM \"" + recoveredVm + "\" is not on node \"" + nodeId + "\". It may have been removed, or moved to "
							+ "another node while still running, so it is not treated as gone.");
			return VmPresence.UNKNOWN;
		} catch (Throwable t) {
			PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX,
					"Could not determine whether VM \"" + recoveredVm + "\" still exists", t);
			return VmPresence.UNKNOWN;
		}
	}

	/**
	 * True only when Proxmox confirms that a VM with the recorded id and UUID is on {@code nodeId}.
	 * A missing id, no recorded UUID, or a probe that does not confirm the VM returns false.
	 */
	public static boolean isConfirmedVm(String vmIdentifier, String nodeId, ProxmoxService service) {
		if (null == vmIdentifier || vmIdentifier.trim().isEmpty()) {
			return false;
		}
		if (ProxmoxIdentifierUtil.getVmUuid(vmIdentifier).trim().isEmpty()) {
			PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX,
					"VM \"{0}\" was recorded without a BIOS UUID, so it cannot be told apart from any other VM "
							+ "reusing its id and is left alone.",
					vmIdentifier);
			return false;
		}
		return VmPresence.PRESENT == probeVmPresence(vmIdentifier, nodeId, service);
	}

	/**
	 * Set the VM identity (SMBIOS) with a freshly generated UUID. For a new VM it is always set; otherwise
	 * only when the source smbios1 has attributes other than the uuid.
	 */
	static void applyRestoreSmbios1(JsonObject restoreVmJsonConfig, String sourceSmbios1, boolean isNewVm) {
		if (isNewVm) {
			// A new VM always gets smbios1, which is just "uuid=<random>" when the source has
			// none.
			restoreVmJsonConfig.addProperty("smbios1", buildRestoreSmbios1(sourceSmbios1));
			return;
		}
		if (StringUtils.isEmpty(sourceSmbios1)) {
			return;
		}
		List<String> subAttributes = Arrays.stream(sourceSmbios1.split(","))
				.filter(sub -> !sub.contains("uuid"))
				.collect(Collectors.toCollection(ArrayList::new));
		// A source holding only a uuid leaves smbios1 unset.
		if (!subAttributes.isEmpty()) {
			subAttributes.add("uuid=" + UUID.randomUUID());
			restoreVmJsonConfig.addProperty("smbios1", String.join(",", subAttributes));
		}
	}

	/**
	 * Build the restored VM smbios1 value: take the attributes from the source config but drop
	 * uuid=, then append a freshly generated uuid.
	 */
	static String buildRestoreSmbios1(String sourceSmbios1) {
		List<String> attributes = new ArrayList<>();
		if (!StringUtils.isEmpty(sourceSmbios1)) {
			// Only attributes beginning with "uuid=" are dropped.
			attributes = Arrays.stream(sourceSmbios1.split(","))
					.filter(sub -> !sub.startsWith("uuid="))
					.collect(Collectors.toCollection(ArrayList::new));
		}
		// A new random UUID is made on every call and always goes last, e.g.
		// "manufacturer=x,uuid=<new>".
		attributes.add("uuid=" + UUID.randomUUID());
		return String.join(",", attributes);
	}

}
