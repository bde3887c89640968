package com.ralvidex.nbr.controller.vme.utils;

import com.company.product.libs.vme.exception.HttpException;
import com.company.product.libs.vme.exception.VmeFailures;
import com.company.product.libs.vme.model.ClusterRefDto;
import com.company.product.libs.vme.model.ContainerDetailDto;
import com.company.product.libs.vme.model.DataStoreDto;
import com.company.product.libs.vme.model.GroupDto;
import com.company.product.libs.vme.model.InstanceDto;
import com.company.product.libs.vme.model.InstanceTagDto;
import com.company.product.libs.vme.model.InstanceTypeDto;
import com.company.product.libs.vme.model.NetworkDto;
import com.company.product.libs.vme.model.NetworkInterfaceDto;
import com.company.product.libs.vme.model.ProvisionConfigDto;
import com.company.product.libs.vme.model.ProvisionTypeDto;
import com.company.product.libs.vme.model.RefDto;
import com.company.product.libs.vme.model.ServerDto;
import com.company.product.libs.vme.model.ServicePlanDto;
import com.company.product.libs.vme.model.StorageControllerDto;
import com.company.product.libs.vme.model.VmeVolumes;
import com.company.product.libs.vme.model.VolumeDto;
import com.company.product.libs.vme.model.ZonePoolOptionDto;
import com.company.product.libs.vme.model.ZonePoolOptionsResponse;
import com.company.product.libs.vme.service.VmeService;
import com.company.product.libs.vme.service.connection.VmeHttpResponse;
import com.company.product.libs.vme.util.JsonUtils;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.vme.backup.remote.protocol.VmeBackup;
import com.ralvidex.nbr.controller.vme.execution.VmeActionException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

public class Vm {

	private static final String PATH_API_INSTANCES = "/api/instances";
	private static final String INSTANCE_TYPE_CODE = "mvm";
	private static final String DEFAULT_INSTANCE_CONTEXT = "production";
	private static final String MVM_PLAN_CODE_PREFIX = "kvm-vm";
	private static final String MVM_PROVISION_TYPE_CODE = "kvm";
	private static final String KVM_PROVISION_TYPE_CODE = "kvm";
	private static final String NIC_TYPE_VIRTIO = "virtio";

	// Manager rejection of a create request, and the marker of a duplicate instance name in it.
	private static final int HTTP_BAD_REQUEST = 400;
	/**
	 * Matched as a substring of the 400 response body.
	 */
	private static final String NAME_NOT_UNIQUE_MARKER = "must be unique";

	// Storage type of a recovered volume, and the bus type ids of the KVM controller types and
	// disk modes.
	private static final long DISK_STORAGE_TYPE = 1L;
	/**
	 * Looked up with lowercased codes. Any other controller type code has no bus type id.
	 */
	private static final Map<String, Long> CONTROLLER_TYPE_IDS = Map.of(
			"kvm-ide", 7L, "kvm-sata", 8L, "kvm-virtio-blk", 9L, "kvm-virtio-scsi", 10L);

	private static final Map<String, Long> DISK_MODE_TYPE_IDS = Map.of(
			"ide", 7L, "sata", 8L, "virtio", 9L, "scsi", 10L);

	// Controller mount points read "id:bus:typeId:unit"; a controller type without a reported
	// capacity offers 24 units per bus.
	private static final int MOUNT_POINT_SEGMENTS = 4;
	private static final int MOUNT_POINT_BUS_SEGMENT = 1;
	private static final int MOUNT_POINT_TYPE_SEGMENT = 2;
	private static final int MOUNT_POINT_UNIT_SEGMENT = 3;
	private static final int DEFAULT_CONTROLLER_CAPACITY = 24;
	private static final int MAX_CONTROLLER_BUSES = 8;

	private static final String DISK_VOLUME_CATEGORY = "disk";

	private static final long PROVISION_POLL_INTERVAL_MS = 3000L;
	/**
	 * 2 h, which equals the "120 min" in the wait messages.
	 */
	private static final long PROVISION_TIMEOUT_MS = 2 * 60 * 60 * 1000L;
	private static final long PROVISION_REPORT_INTERVAL_MS = 60 * 1000L;
	/**
	 * How long a disk may stay provisioned without an address, or shared-name disks stay off their
	 * slots, before the wait fails.
	 */
	private static final long PROVISION_UNADDRESSABLE_GRACE_MS = 2 * 60 * 1000L;
	private static final String PROVISIONED_VOLUME_STATUS = "provisioned";
	private static final String RBD_DISK_TYPE = "rbd";
	private static final String PROVISION_FAILED_STATUS = "failed";
	private static final String PROVISION_ERROR_STATUS = "error";
	private static final long CLEANUP_TIMEOUT_MS = 5 * 60 * 1000L;

	private static final long BYTES_PER_KIB = 1024L;
	private static final long BYTES_PER_MIB = 1024L * 1024L;
	private static final long KIB_PER_GIB = 1024L * 1024L;

	private Vm() {
	}

	/**
	 * Serialize the configuration of one guest server of a Morpheus instance.
	 *
	 * @param instance the instance to back up
	 * @param serverId the guest server to capture, or null when the instance has a single backing
	 *                 server
	 * @throws VmeActionException when the server cannot be singled out among the instance's
	 *                            backing servers
	 */
	public static byte[] backup(InstanceDto instance, Long serverId) throws VmeActionException {
		narrowToBackingServer(instance, serverId);
		return backup(instance);
	}

	/**
	 * Narrow {@code instance} to the guest server a backup action captures. With a known
	 * {@code serverId} the matching member is singled out; without one the instance is accepted
	 * only when a single backing server exists.
	 *
	 * @throws VmeActionException when the server cannot be singled out or carries no disk of its own
	 */
	private static void narrowToBackingServer(InstanceDto instance, Long serverId)
			throws VmeActionException {
		if (null == serverId) {
			// With no server id, an instance with zero or one backing server is accepted
			// unchanged. Only more than one fails.
			requireSingleBackingServer(instance, null);
			return;
		}
		if (null == instance.getContainerDetails()) {
			// Without container details the server can be trusted only when it is the only one.
			requireSingleBackingServer(instance, serverId);
			return;
		}

		// Every detail entry of the server is kept. Disk attribution below uses the first entry's
		// server.
		List<ContainerDetailDto> mine = new ArrayList<>();
		for (ContainerDetailDto detail : instance.getContainerDetails()) {
			if (null != detail.getServer() && serverId.equals(detail.getServer().getId())) {
				mine.add(detail);
			}
		}
		if (mine.isEmpty()) {
			requireSingleBackingServer(instance, serverId);
			return;
		}

		// The server count and the uuid set must be taken before setContainerDetails narrows the
		// details to this server. Otherwise a count based on the details would see only one
		// server, and the other servers' disks would be missing from the set.
		boolean multiNode = backingServerCount(instance) > 1;
		Set<String> attributableUuids = multiNode ? volumeUuidsOfEveryBackingServer(instance) : null;
		// This mutates the caller's instance. From here on, backup(instance) sees only this
		// server's details and, on a multi-server instance, only its volumes.
		instance.setContainerDetails(mine);
		narrowVolumes(instance, mine.get(0).getServer(), attributableUuids);
	}

	// Uuids of the volumes every backing server reports, collected before the container details
	// are narrowed: an instance volume outside this set belongs to no reported server.
	private static Set<String> volumeUuidsOfEveryBackingServer(InstanceDto instance) {
		Set<String> uuids = new HashSet<>();
		if (null == instance.getContainerDetails()) {
			return uuids;
		}
		for (ContainerDetailDto detail : instance.getContainerDetails()) {
			ServerDto server = detail.getServer();
			if (null == server || null == server.getVolumes()) {
				continue;
			}
			for (VolumeDto volume : server.getVolumes()) {
				if (null != volume.getUuid()) {
					uuids.add(volume.getUuid());
				}
			}
		}
		return uuids;
	}

	private static void requireSingleBackingServer(InstanceDto instance, Long serverId)
			throws VmeActionException {
		int backing = backingServerCount(instance);
		if (backing > 1) {
			throw new VmeActionException(VmeActionException.VmeFailureReason.MEMBER_CONFIG_AMBIGUOUS,
					"VME backup: instance " + instance.getId() + " is backed by " + backing
							+ " guest servers and server " + serverId
							+ " could not be singled out; refusing to capture another server's configuration");
		}
	}

	// The number of guest servers backing the instance; a server entry without an id still
	// counts as one.
	private static int backingServerCount(InstanceDto instance) {
		// A non-empty servers list takes precedence over the container details.
		if (null != instance.getServers() && !instance.getServers().isEmpty()) {
			return instance.getServers().size();
		}
		if (null == instance.getContainerDetails()) {
			return 0;
		}
		Set<Long> ids = new HashSet<>();
		int anonymous = 0;
		for (ContainerDetailDto detail : instance.getContainerDetails()) {
			if (null != detail.getServer() && null != detail.getServer().getId()) {
				ids.add(detail.getServer().getId());
			} else if (null != detail.getServer()) {
				anonymous++;
			}
		}
		// Each distinct server id counts once, and each server without an id counts once, while a
		// detail without a server is not counted. For example, details for servers 5, 5 and one
		// without an id give 2.
		return ids.size() + anonymous;
	}

	// With a single backing server the flat volume list is kept. With several, it is narrowed to
	// the data disks the given server reports, matched by uuid; a disk that cannot be attributed
	// fails the backup.
	private static void narrowVolumes(InstanceDto instance, ServerDto server,
			Set<String> attributableUuids) throws VmeActionException {
		boolean multiNode = null != attributableUuids;
		// On a single-server instance a non-empty list is kept as is. On a multi-server instance,
		// every instance data disk must belong to some server, every disk of this server must
		// appear in the instance list, and at least one must match.
		if (null != instance.getVolumes() && !instance.getVolumes().isEmpty()) {
			if (!multiNode) {
				return;
			}
			Long serverId = null != server ? server.getId() : null;
			// The data disks this guest server reports, by uuid.
			Set<String> memberVolumeUuids = new HashSet<>();
			if (null != server && null != server.getVolumes()) {
				for (VolumeDto volume : server.getVolumes()) {
					if (!isDataDisk(volume)) {
						continue;
					}
					if (null == volume.getUuid()) {
						throw new VmeActionException(VmeActionException.VmeFailureReason.MEMBER_CONFIG_AMBIGUOUS,
								"VME backup: disk \"" + volume.getName() + "\" of guest server " + serverId
										+ " has no uuid, so it cannot be matched to instance " + instance.getId()
										+ "'s volumes");
					}
					memberVolumeUuids.add(volume.getUuid());
				}
			}
			Set<String> instanceVolumeUuids = new HashSet<>();
			List<VolumeDto> memberVolumes = new ArrayList<>();
			for (VolumeDto volume : instance.getVolumes()) {
				if (!isDataDisk(volume)) {
					continue;
				}
				if (null == volume.getUuid() || !attributableUuids.contains(volume.getUuid())) {
					// A disk attached to no reported guest server: the disks of this member
					// cannot be established.
					throw new VmeActionException(VmeActionException.VmeFailureReason.MEMBER_CONFIG_AMBIGUOUS,
							"VME backup: disk \"" + volume.getName() + "\" of instance " + instance.getId()
									+ " belongs to no reported guest server, so the disks of server "
									+ serverId + " cannot be established");
				}
				instanceVolumeUuids.add(volume.getUuid());
				if (memberVolumeUuids.contains(volume.getUuid())) {
					memberVolumes.add(volume);
				}
			}
			for (String memberVolumeUuid : memberVolumeUuids) {
				if (!instanceVolumeUuids.contains(memberVolumeUuid)) {
					// A disk of the server that the instance does not list would be missing
					// from the captured disk set.
					throw new VmeActionException(VmeActionException.VmeFailureReason.MEMBER_CONFIG_AMBIGUOUS,
							"VME backup: guest server " + serverId + " reports disk " + memberVolumeUuid
									+ ", which instance " + instance.getId()
									+ " does not list; refusing to capture an incomplete disk set");
				}
			}
			if (memberVolumes.isEmpty()) {
				throw new VmeActionException(VmeActionException.VmeFailureReason.MEMBER_CONFIG_AMBIGUOUS,
						"VME backup: guest server " + serverId + " of instance " + instance.getId()
								+ " has no disk of its own in the instance's volume list");
			}
			instance.setVolumes(memberVolumes);
			return;
		}
		// An empty or missing volume list passes on a single-server instance but fails on a
		// multi-server one.
		if (multiNode) {
			// No volume list while several guest servers back the instance: the disks of this
			// server cannot be established.
			throw new VmeActionException(VmeActionException.VmeFailureReason.MEMBER_CONFIG_AMBIGUOUS,
					"VME backup: instance " + instance.getId() + " reports no volumes, so the disks of"
							+ " guest server " + (null != server ? server.getId() : null) + " cannot be established");
		}
	}

	/**
	 * Serialize the Morpheus instance configuration into a backup config message.
	 *
	 * @param instance the instance to back up
	 */
	public static byte[] backup(InstanceDto instance) {
		Map<String, Object> config = new LinkedHashMap<>();
		config.put("name", instance.getName());
		config.put("vmId", instance.getId());
		config.put("uuid", instance.getUuid());
		config.put("externalId", guestServerExternalId(instance));
		config.put("instanceContext", instance.getInstanceContext());
		config.put("coreCount", instance.getMaxCores());
		// Memory is truncated to whole MiB. For example, 4,294,967,296 bytes gives 4096.
		config.put("memoryMb", instance.getMaxMemory() != null ? instance.getMaxMemory() / BYTES_PER_MIB : null);
		config.put("description", instance.getDescription());
		config.put("hostName", instance.getHostName());
		config.put("notes", instance.getNotes());
		config.put("coresPerSocket", instance.getCoresPerSocket());
		config.put("maxCpu", instance.getMaxCpu());
		config.put("firewallEnabled", instance.getFirewallEnabled());
		// Tags as {name, value} pairs.
		config.put("tags", tags(instance));
		// Firmware and placement state lives on the backing server; the provision config
		// carries some of the same flags, so the server wins and the config is the fallback.
		ServerDto backingServer = backingServer(instance);
		ProvisionConfigDto provision = instance.getConfig();
		config.put("uefi", firmwareFlag(
				null != backingServer ? backingServer.getUefi() : null,
				null != provision ? provision.getUefi() : null));
		config.put("tpm", firmwareFlag(
				null != backingServer ? backingServer.getTpm() : null,
				null != provision ? provision.getTpm() : null));
		config.put("secureBoot", firmwareFlag(
				null != backingServer ? backingServer.getSecureBoot() : null,
				null != provision ? provision.getSecureBoot() : null));
		config.put("placementStrategy", null != backingServer ? backingServer.getPlacementStrategy() : null);
		if (null != instance.getConfig()) {
			config.put("userData", instance.getConfig().getUserData());
			config.put("timezone", instance.getConfig().getTimezone());
			config.put("nestedVirtualization", instance.getConfig().getNestedVirtualization());
			config.put("disableGraphics", instance.getConfig().getDisableGraphics());
			config.put("attachVirtIODrivers", instance.getConfig().getAttachVirtIODrivers());
			config.put("qemuArgs", instance.getConfig().getQemuArgs());
			config.put("expose", sorted(instance.getConfig().getExpose()));
		}
		config.put("ports", PortSettings.capture(instance));
		if (null != instance.getLayout()) {
			config.put("layoutId", instance.getLayout().getId());
		}
		if (null != instance.getPlan()) {
			config.put("planId", instance.getPlan().getId());
			// The code names the target plan when the recovered VM is created (see
			// chooseTargetPlan); the id is source-manager-local.
			config.put("planCode", instance.getPlan().getCode());
		}
		config.put("cloudId", instance.getZoneId());
		config.put("cloud", refMap(instance.getCloud()));
		config.put("cluster", clusterMap(instance.getCluster()));
		// The group is looked up by name on the target when no target group is selected.
		config.put("group", refMap(instance.getGroup()));
		config.put("host", hostPlacement(instance));
		// The OS type lives on the backing server; the recovered instance's server is re-typed
		// to this id after creation.
		config.put("osTypeId", osTypeId(instance));
		// Sorted so the captured configuration does not depend on the manager's response order.
		config.put("labels", sorted(instance.getLabels()));
		config.put("disks", disks(instance));
		// Controller types, capacities and reserved units guide disk slot placement at recovery.
		config.put("controllers", controllers(instance));
		config.put("nics", nics(instance));
		// Record what the backup actually captured.
		String configJson = JsonUtils.toJson(config);
		PluginInfoService.getService().info(PluginInfoService.Component.VME, "VME backup: captured VM configuration for \""
				+ instance.getName() + "\": " + describeCapturedConfig(config), new Object[0]);
		VmeBackup.Vm.Config.Builder message = VmeBackup.Vm.Config.newBuilder().setJsonData(configJson);
		return VmeBackup.Vm.newBuilder().setConfig(message).build().toByteArray();
	}

	/**
	 * Create the recovered instance on the target manager from a backed-up configuration.
	 *
	 * @return the id of the created instance
	 */
	public static long createVm(VmeService service, String jsonData, RecoveryTarget target) throws Exception {
		// Without a backup JSON an empty map is used, so every optional setting is omitted and the
		// defaults below apply.
		Map<?, ?> source = null != jsonData ? (Map<?, ?>) JsonUtils.fromJson(jsonData, Map.class) : new LinkedHashMap<>();
		Map<String, Object> instance = new LinkedHashMap<>();
		instance.put("name", target.getName());
		Object instanceContext = source.get("instanceContext");
		// A missing or empty context defaults to "production".
		instance.put("instanceContext",
				instanceContext instanceof String && !((String) instanceContext).isEmpty() ? instanceContext
						: DEFAULT_INSTANCE_CONTEXT);
		Long groupId = null != target.getGroupId() ? target.getGroupId()
				: resolveTargetGroupId(service, source.get("group"), target.getZoneId());
		instance.put("site", idMap(groupId));
		instance.put("instanceType", Map.of("code", INSTANCE_TYPE_CODE));
		Long layoutId = resolveTargetLayoutId(service);
		// The MVM layout found on the target wins, and the layout given on the target is the
		// fallback.
		instance.put("layout", idMap(null != layoutId ? layoutId : target.getLayoutId()));
		ServicePlanDto plan = resolveTargetPlan(service, source);
		instance.put("plan", idMap(plan.getId()));
		putIfPresent(instance, "description", source.get("description"));
		putIfPresent(instance, "hostName", source.get("hostName"));
		putIfPresent(instance, "notes", source.get("notes"));
		putIfPresent(instance, "coresPerSocket", source.get("coresPerSocket"));
		putIfPresent(instance, "maxCpu", source.get("maxCpu"));
		putIfPresent(instance, "firewallEnabled", source.get("firewallEnabled"));
		putIfPresent(instance, "labels", source.get("labels"));
		putIfPresent(instance, "tags", source.get("tags"));
		ProvisionTypeDto kvmType = kvmProvisionType(service);
		Map<String, Object> config = new LinkedHashMap<>();
		// These two are always sent, so the instance is created without an image and powered off.
		config.put("noImage", true);
		config.put("provisionPoweredOff", true);
		putIfPresent(config, "uefi", source.get("uefi"));
		putIfPresent(config, "tpm", source.get("tpm"));
		putIfPresent(config, "secureBoot", source.get("secureBoot"));
		putIfPresent(config, "userData", source.get("userData"));
		putIfPresent(config, "timezone", source.get("timezone"));
		putIfPresent(config, "nestedVirtualization", source.get("nestedVirtualization"));
		putIfPresent(config, "disableGraphics", source.get("disableGraphics"));
		putIfPresent(config, "attachVirtIODrivers", source.get("attachVirtIODrivers"));
		putIfPresent(config, "expose", source.get("expose"));
		putIfPresent(config, "qemuArgs", normalizeNumber(source.get("qemuArgs")));
		// The host id, resource pool and pool provider type are sent only when a target host is
		// chosen. A missing pool does not stop the create.
		if (null != target.getHostId()) {
			config.put("kvmHostId", target.getHostId());
			ZonePoolOptionDto pool = resolveResourcePool(service, target, kvmType);
			if (null != pool) {
				config.put("resourcePoolId", pool.getValue());
				if (null != pool.getProviderType()) {
					config.put("poolProviderType", pool.getProviderType());
				}
			}
		}
		List<DataStoreDto> targetDatastores = targetDatastores(service, target.getZoneId());
		Map<String, Long> datastoreIdByUuid = targetDatastoreIndex(targetDatastores);
		// Building the volumes also records the requested disks on the target, and it can throw
		// before any network or create call is made.
		List<Map<String, Object>> volumes = buildVolumes(source, target, datastoreIdByUuid);
		// Runs after the datastore ids are resolved, so only datastores that some volume actually
		// uses are checked.
		assertTargetDatastoresAvailable(volumes, targetDatastores);
		// The target network catalog is read only when the NICs' IP settings need it.
		Map<Long, NetworkDto> targetNetworks = NicIpSettings.needsTargetNetworks(source)
				? NicIpSettings.targetNetworks(service) : null;
		List<Map<String, Object>> networkInterfaces = buildNetworkInterfaces(source, target, kvmType, targetNetworks);
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("zoneId", target.getZoneId());
		body.put("instance", instance);
		body.put("config", config);
		body.put("volumes", volumes);
		body.put("networkInterfaces", networkInterfaces);
		List<Map<String, Object>> ports = PortSettings.request(source);
		// Resets the port state left from any earlier create with this target, before a retry can
		// set portsDropped.
		target.setRequestedPorts(ports).setPortsDropped(false);
		if (null != ports) {
			body.put("ports", ports);
		}
		Map<String, Object> servicePlanOptions = servicePlanOptions(plan, source);
		// An empty option map is left out of the body.
		if (!servicePlanOptions.isEmpty()) {
			body.put("servicePlanOptions", servicePlanOptions);
		}
		VmeHttpResponse response = createInstance(service, target, body, networkInterfaces);
		Map<?, ?> created = (Map<?, ?>) JsonUtils.fromJson(response.getContent(), Map.class);
		// An id that is missing or not a number fails with the response's status and content, even
		// though the instance may exist on the manager.
		if (created.get("instance") instanceof Map) {
			Object id = ((Map<?, ?>) created.get("instance")).get("id");
			if (id instanceof Number) {
				return ((Number) id).longValue();
			}
		}
		throw new HttpException(response.getStatusCode(), "Instance created but id missing in response",
				response.getContent());
	}

	/**
	 * Post the create request. A rejected request is retried without the Ports entries, then
	 * without the NICs' IP settings; a name clash on a retry reports the original rejection.
	 */
	static VmeHttpResponse createInstance(VmeService service, RecoveryTarget target, Map<String, Object> body,
			List<Map<String, Object>> networkInterfaces) throws Exception {
		try {
			return postCreate(service, target.getName(), body);
		} catch (HttpException ex) {
			// Only a 400 rejection triggers a retry. The first retry removes the Ports entries,
			// and only if the body still has them, so this branch runs at most once per create.
			if (ex.getResponseCode() == HTTP_BAD_REQUEST && null != body.remove("ports")) {
				PluginInfoService.getService().warn(PluginInfoService.Component.VME,
						"VME recovery: the manager rejected the create request of \"" + target.getName()
								+ "\" with the Ports entries of the source VM (" + ex.getManagerMessage()
								+ "); retrying without them", new Object[0]);
				target.setPortsDropped(true);
				try {
					// The retry goes back through createInstance rather than postCreate. A second
					// 400 can therefore still take the IP-settings retry below.
					return createInstance(service, target, body, networkInterfaces);
				} catch (VmeActionException retryEx) {
					// A duplicate name on a retry is replaced by the first rejection. A duplicate
					// name on the first attempt is not an HttpException, so it is not caught here
					// and propagates as ALREADY_EXISTS directly.
					if (VmeActionException.VmeFailureReason.ALREADY_EXISTS == retryEx.getVmeReason()) {
						throw ex;
					}
					throw retryEx;
				}
			}
			// The networkInterfaces list is the same object as the body's "networkInterfaces"
			// entry, so whatever withoutIpSettings changes in those entries is included when the
			// same body is posted again.
			if (ex.getResponseCode() == HTTP_BAD_REQUEST
					&& NicIpSettings.withoutIpSettings(networkInterfaces, target.getRequestedNics())) {
				PluginInfoService.getService().warn(PluginInfoService.Component.VME,
						"VME recovery: the manager rejected the create request of \"" + target.getName()
								+ "\" with the IP settings of its network interfaces (" + ex.getManagerMessage()
								+ "); retrying without them", new Object[0]);
				try {
					return postCreate(service, target.getName(), body);
				} catch (VmeActionException retryEx) {
					if (VmeActionException.VmeFailureReason.ALREADY_EXISTS == retryEx.getVmeReason()) {
						throw ex;
					}
					throw retryEx;
				}
			}
			throw ex;
		}
	}

	@SuppressWarnings("unchecked")
	private static VmeHttpResponse postCreate(VmeService service, String name, Map<String, Object> body)
			throws Exception {
		// The request JSON is serialized before the masking below. The masked copy is built from
		// new maps, so the body that is sent keeps the real user data.
		String requestJson = JsonUtils.toJson(body);
		// The casts below assume the body carries "instance", "config", "volumes" and
		// "networkInterfaces". createVm always puts all four.
		Map<?, ?> servicePlanOptions = (Map<?, ?>) body.get("servicePlanOptions");
		PluginInfoService.getService().info(PluginInfoService.Component.VME,
				"VME recovery: creating instance \"" + name + "\" via POST /api/instances with "
						+ describeCreateRequest((Map<String, Object>) body.get("instance"),
								(Map<String, Object>) body.get("config"),
								(List<Map<String, Object>>) body.get("volumes"),
								(List<Map<String, Object>>) body.get("networkInterfaces"))
						+ (null == servicePlanOptions ? "" : ", plan options " + servicePlanOptions.keySet())
						+ (body.get("ports") instanceof List
								? ", " + ((List<?>) body.get("ports")).size() + " Ports entr(ies)" : ""),
				new Object[0]);
		// User data can carry credentials, so it is masked in the logged body.
		String loggedJson = requestJson;
		if (body.get("config") instanceof Map && null != ((Map<?, ?>) body.get("config")).get("userData")) {
			Map<String, Object> loggedConfig = new LinkedHashMap<>((Map<String, Object>) body.get("config"));
			loggedConfig.put("userData", "***");
			Map<String, Object> loggedBody = new LinkedHashMap<>(body);
			loggedBody.put("config", loggedConfig);
			loggedJson = JsonUtils.toJson(loggedBody);
		}
		PluginInfoService.getService().debug(PluginInfoService.Component.VME,
				"VME recovery: POST /api/instances request body for \"{0}\": {1}", new Object[] { name, loggedJson });
		try {
			VmeHttpResponse response = service.apiPost(PATH_API_INSTANCES, requestJson);
			// The error status is turned into an HttpException inside the try, so the catch below
			// also checks it for a duplicate name.
			if (service.isErrorCode(response.getStatusCode())) {
				throw new HttpException(response.getStatusCode(), "Failed to create instance", response.getContent());
			}
			return response;
		} catch (HttpException ex) {
			// A 400 whose body contains the uniqueness marker becomes ALREADY_EXISTS. Any other
			// failure is rethrown unchanged.
			if (ex.getResponseCode() == HTTP_BAD_REQUEST && ex.getResponseBody() != null
					&& ex.getResponseBody().contains(NAME_NOT_UNIQUE_MARKER)) {
				throw new VmeActionException(VmeActionException.VmeFailureReason.ALREADY_EXISTS);
			}
			throw ex;
		}
	}

	/**
	 * The network interface entries of the create request, one per backed-up NIC that is mapped
	 * to a target network; the requests are recorded on the recovery target.
	 */
	static List<Map<String, Object>> buildNetworkInterfaces(Map<?, ?> source, RecoveryTarget target,
			ProvisionTypeDto kvmType, Map<Long, NetworkDto> targetNetworks) {
		List<Map<String, Object>> networkInterfaces = new ArrayList<>();
		List<NicIpSettings.RequestedNic> requested = new ArrayList<>();
		if (source.get("nics") instanceof List) {
			int position = 0;
			for (Object element : (List<?>) source.get("nics")) {
				if (!(element instanceof Map<?, ?> nic)) {
					continue;
				}
				// The position counts every map entry in the NIC list, including NICs dropped
				// below for lacking a network, so it stays the source position.
				int nicPosition = position++;
				Object mac = nic.get("mac");
				Long networkId = networkForNic(target, mac);
				// A NIC without a mapped target network is left out of the request entirely.
				if (null == networkId) {
					continue;
				}
				Map<String, Object> networkInterface = new LinkedHashMap<>();
				networkInterface.put("network", idMap(networkId));
				Long nicTypeId = nicTypeId(kvmType, nic);
				if (null != nicTypeId) {
					networkInterface.put("networkInterfaceTypeId", nicTypeId);
				}
				String requestedMac = null;
				// The source MAC is requested only when MAC generation is off and the MAC is a
				// non-empty string.
				if (!target.isGenerateMac() && mac instanceof String && !((String) mac).isEmpty()) {
					networkInterface.put("macAddress", mac);
					requestedMac = (String) mac;
				}
				requested.add(NicIpSettings.request(nic, nicPosition, networkInterface, requestedMac, networkId,
						targetNetworks));
				networkInterfaces.add(networkInterface);
			}
		}
		// Overwrites any earlier NIC requests on the target, even when the list is empty.
		target.setRequestedNics(requested);
		return networkInterfaces;
	}

	/**
	 * Wait until the manager has provisioned every requested disk of the recovered VM with an
	 * addressable image.
	 *
	 * @throws ActionException when the manager fails the instance, provisions an unusable volume,
	 *                         or does not finish in time
	 */
	public static InstanceDto awaitProvisionedDisks(VmeService service, long instanceId, List<RequestedDisk> requested,
			long minCapacityBytes, IStopToken stopToken) throws Exception {
		long started = System.currentTimeMillis();
		long deadline = started + PROVISION_TIMEOUT_MS;
		long nextReport = started + PROVISION_REPORT_INTERVAL_MS;
		Map<RequestedDisk, Long> unaddressableSince = new HashMap<>();
		Long unidentifiedSince = null;
		String pending = "the manager has not reported the instance yet";
		while (System.currentTimeMillis() < deadline) {
			// The stop flag is checked before each poll, so a stop takes effect within one poll
			// interval of 3 s.
			if (null != stopToken && Boolean.TRUE.equals(stopToken.getStopFlag())) {
				throw new StoppedActionException();
			}
			InstanceDto instance = service.getInstance(instanceId);
			if (null != instance) {
				String status = instance.getStatus();
				if (PROVISION_FAILED_STATUS.equalsIgnoreCase(status) || PROVISION_ERROR_STATUS.equalsIgnoreCase(status)) {
					String detail = instance.getStatusMessage();
					if (null == detail || detail.isEmpty()) {
						detail = service.getInstanceFailureDetail(instanceId);
					}
					throw new ActionException(ActionException.FailureReason.TARGET_OBJECT_CANNOT_BE_CREATED,
							"The manager reported the recovered VM in a '" + status + "' state"
									+ (null != detail && !detail.isEmpty() ? ": " + detail : ""));
				}
				List<VolumeDto> volumes = serverVolumes(instance);
				Map<RequestedDisk, VolumeDto> matched = matchProvisioned(requested, volumes);
				// Success requires every requested disk to be matched and every match to have an
				// image path or an RBD pool/image name.
				if (matched.size() == requested.size()
						&& matched.values().stream().allMatch(volume -> null != imagePath(volume))) {
					// The size check runs only on success and only against a positive minimum. A
					// volume that reports no size, or a size of zero, is not checked.
					if (minCapacityBytes > 0L) {
						for (VolumeDto volume : matched.values()) {
							if (volume.getMaxStorage() != null && volume.getMaxStorage() > 0L
									&& volume.getMaxStorage() < minCapacityBytes) {
								throw new ActionException(ActionException.FailureReason.TARGET_OBJECT_CANNOT_BE_CREATED,
										"The manager provisioned volume \"" + volume.getName() + "\" smaller ("
												+ volume.getMaxStorage() + " B) than the smallest source disk ("
												+ minCapacityBytes + " B) — fractional volume sizing was not honored");
							}
						}
					}
					logProvisionedDisks(instance, volumes);
					return instance;
				}
				pending = describePendingVolumes(instance, requested, matched);
				long now = System.currentTimeMillis();
				// Disks sharing a name can only be told apart by their requested slots.
				if (sharedNamesProvisionedButUnmatched(requested, matched, volumes)) {
					// The grace timer starts the first time shared-name disks are all provisioned
					// but not on their requested slots. It fails the wait after 2 minutes and
					// resets as soon as that condition clears.
					if (null == unidentifiedSince) {
						unidentifiedSince = now;
					} else if (now - unidentifiedSince >= PROVISION_UNADDRESSABLE_GRACE_MS) {
						throw new ActionException(ActionException.FailureReason.TARGET_OBJECT_CANNOT_BE_CREATED,
								"The recovered VM's disks " + describeUnmatched(requested, matched)
										+ " have no name or share one, and the manager did not provision them on the"
										+ " controller slots the request asked for, so they cannot be told apart");
					}
				} else {
					unidentifiedSince = null;
				}
				for (Map.Entry<RequestedDisk, VolumeDto> entry : matched.entrySet()) {
					VolumeDto volume = entry.getValue();
					if (null == imagePath(volume) && PROVISIONED_VOLUME_STATUS.equalsIgnoreCase(volume.getStatus())) {
						// putIfAbsent returns the first time this volume was seen as provisioned
						// without an address. The wait fails once that time is 2 minutes or more
						// in the past.
						Long since = unaddressableSince.putIfAbsent(entry.getKey(), now);
						if (null != since && now - since >= PROVISION_UNADDRESSABLE_GRACE_MS) {
							throw new ActionException(ActionException.FailureReason.TARGET_OBJECT_CANNOT_BE_CREATED,
									"The manager provisioned volume \"" + volume.getName()
											+ "\" of the recovered VM on " + datastoreLabel(volume)
											+ " as disk type \"" + volume.getDiskType()
											+ "\" but reports no image path or pool/image name for it; recovery to"
											+ " this storage type is not supported. Choose another target datastore.");
						}
						continue;
					}
					// A volume that gains an address, or leaves the provisioned status, restarts
					// its grace period.
					unaddressableSince.remove(entry.getKey());
				}
			}
			if (System.currentTimeMillis() >= nextReport) {
				// The message text says 120 min, which is PROVISION_TIMEOUT_MS, and so does the
				// timeout message below. Change them together.
				PluginInfoService.getService().info(PluginInfoService.Component.VME,
						"Waiting for the manager to provision the recovered VM's disks (instance " + instanceId + ", "
								+ (System.currentTimeMillis() - started) / 60000L + " of 120 min): " + pending,
						new Object[0]);
				// Advancing by a fixed step, rather than from now, keeps reports on whole-minute
				// marks after start.
				nextReport += PROVISION_REPORT_INTERVAL_MS;
			}
			Thread.sleep(PROVISION_POLL_INTERVAL_MS);
		}
		throw new ActionException(ActionException.FailureReason.TARGET_OBJECT_CANNOT_BE_CREATED,
				"Timed out after 120 min waiting for the recovered VM's disks to be provisioned (instance "
						+ instanceId + "): " + pending);
	}

	private static String describePendingVolumes(InstanceDto instance, List<RequestedDisk> requested,
			Map<RequestedDisk, VolumeDto> matched) {
		StringBuilder text = new StringBuilder("instance status \"").append(instance.getStatus()).append("\"");
		for (RequestedDisk disk : requested) {
			VolumeDto volume = matched.get(disk);
			text.append("; volume \"").append(disk.describe()).append("\" ");
			if (null == volume) {
				text.append("not reported yet");
				continue;
			}
			if (null == imagePath(volume)) {
				text.append("status \"").append(volume.getStatus()).append("\", disk type \"")
						.append(volume.getDiskType()).append("\" on ").append(datastoreLabel(volume))
						.append(", no image path or pool/image name yet");
				continue;
			}
			text.append("ready");
		}
		return text.toString();
	}

	/**
	 * Whether an unmatched requested disk without a unique name already has as many addressable
	 * volumes of its name as requests carry it, so only its slot keeps it unmatched.
	 */
	static boolean sharedNamesProvisionedButUnmatched(List<RequestedDisk> requested,
			Map<RequestedDisk, VolumeDto> matched, List<VolumeDto> volumes) {
		for (RequestedDisk disk : requested) {
			if (matched.containsKey(disk)) {
				continue;
			}
			// A request without a name also counts the other nameless requests, because
			// requestedWithName compares names with Objects.equals.
			long wanted = requestedWithName(requested, disk.getName());
			if (null != disk.getName() && wanted < 2L) {
				continue;
			}
			long addressable = 0L;
			for (VolumeDto volume : volumes) {
				if (sameName(disk, volume) && null != imagePath(volume)) {
					addressable++;
				}
			}
			// Being true means that as many addressable volumes with this name exist as requests
			// carry it, so only the slot keeps the disk unmatched. For example, two "data"
			// requests with two addressable "data" volumes on other units.
			if (addressable >= wanted) {
				return true;
			}
		}
		return false;
	}

	private static String describeUnmatched(List<RequestedDisk> requested, Map<RequestedDisk, VolumeDto> matched) {
		StringBuilder text = new StringBuilder();
		for (RequestedDisk disk : requested) {
			if (!matched.containsKey(disk)) {
				text.append(text.length() == 0 ? "" : ", ").append('"').append(disk.describe()).append('"');
			}
		}
		return text.toString();
	}

	private static String datastoreLabel(VolumeDto volume) {
		DataStoreDto datastore = volume.getDatastore();
		if (null == datastore) {
			return "an unknown datastore";
		}
		return "datastore \"" + datastore.getName() + "\" (" + datastore.getId() + ")";
	}

	private static void logProvisionedDisks(InstanceDto instance, List<VolumeDto> volumes) {
		StringBuilder disks = new StringBuilder();
		for (VolumeDto volume : volumes) {
			if (disks.length() > 0) {
				disks.append(", ");
			}
			disks.append(volume.getName())
					.append(" (dev ").append(volume.getDeviceDisplayName())
					.append(", bus ").append(volume.getDiskMode())
					.append(", mount ").append(volume.getControllerMountPoint())
					.append(')');
		}
		PluginInfoService.getService().info(PluginInfoService.Component.VME,
				"Recovered VM \"" + instance.getName() + "\": provisioned disks: " + disks, new Object[0]);
	}

	/**
	 * Delete a recovered instance once its status allows it, and wait until it is gone.
	 */
	public static void deleteRecoveredVm(VmeService service, String instanceId) throws Exception {
		// A non-numeric id throws NumberFormatException before any call is made.
		long id = Long.parseLong(instanceId);
		long deadline = System.currentTimeMillis() + CLEANUP_TIMEOUT_MS;
		Exception lastError = null;
		boolean deleteAccepted = false;
		while (System.currentTimeMillis() < deadline) {
			InstanceDto instance = service.getInstance(id);
			// The instance counts as gone once the manager no longer returns it. This is the only
			// successful exit.
			if (null == instance) {
				return;
			}
			if (isDeletable(instance.getStatus())) {
				try {
					// The delete is sent again on every poll while the status allows it, until the
					// instance disappears.
					service.apiDelete(PATH_API_INSTANCES + "/" + id);
					deleteAccepted = true;
				} catch (Exception ex) {
					lastError = ex;
				}
			}
			Thread.sleep(PROVISION_POLL_INTERVAL_MS);
		}
		// On timeout, a recorded delete failure is thrown in place of the timeout error, even if a
		// later delete was accepted.
		if (null != lastError) {
			throw lastError;
		}
		throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR,
				deleteAccepted ? "Timed out waiting for the recovered VM to be removed"
						: "Timed out waiting for the recovered VM to become deletable");
	}

	private static boolean isDeletable(String status) {
		// A missing status and any status not listed below count as deletable. The comparison
		// ignores case.
		if (null == status) {
			return true;
		}
		switch (status.toLowerCase()) {
			case "provisioning":
			case "deploying":
			case "pending":
			case "starting":
			case "stopping":
			case "removing":
			case "resizing":
				return false;
			default:
				return true;
		}
	}

	/**
	 * The data disks every backing server of the instance reports.
	 */
	public static List<VolumeDto> serverVolumes(InstanceDto instance) {
		List<VolumeDto> volumes = new ArrayList<>();
		if (null == instance.getContainerDetails()) {
			return volumes;
		}
		for (ContainerDetailDto detail : instance.getContainerDetails()) {
			if (null != detail.getServer() && null != detail.getServer().getVolumes()) {
				for (VolumeDto volume : detail.getServer().getVolumes()) {
					if (VmeVolumes.isDataDisk(volume)) {
						volumes.add(volume);
					}
				}
			}
		}
		return volumes;
	}

	/**
	 * The volume's image path, or "rbd:pool/image" for an RBD volume without one; null when
	 * neither is reported.
	 */
	public static String imagePath(VolumeDto volume) {
		String path = volume.getVolumePath();
		if (null != path && !path.isEmpty()) {
			return path;
		}
		if (RBD_DISK_TYPE.equalsIgnoreCase(volume.getDiskType())) {
			String pool = volume.getPoolName();
			String image = null != volume.getVolumeName() && !volume.getVolumeName().isEmpty()
					? volume.getVolumeName() : volume.getExternalId();
			if (null != pool && !pool.isEmpty() && null != image && !image.isEmpty()) {
				return "rbd:" + pool + "/" + image;
			}
		}
		return null;
	}

	private static List<Map<String, Object>> tags(InstanceDto instance) {
		if (null == instance.getTags() || instance.getTags().isEmpty()) {
			return null;
		}
		List<Map<String, Object>> tags = new ArrayList<>();
		for (InstanceTagDto tag : instance.getTags()) {
			// Tags without a name are dropped, and a list left empty is stored as null.
			if (null == tag || null == tag.getName()) {
				continue;
			}
			Map<String, Object> entry = new LinkedHashMap<>();
			entry.put("name", tag.getName());
			entry.put("value", tag.getValue());
			tags.add(entry);
		}
		// Sorted by name so the captured order is stable.
		tags.sort(Comparator.comparing(item -> String.valueOf(item.get("name"))));
		return tags.isEmpty() ? null : tags;
	}

	private static List<Map<String, Object>> controllers(InstanceDto instance) {
		List<StorageControllerDto> source = instance.getControllers();
		if (null == source || source.isEmpty()) {
			return null;
		}
		List<Map<String, Object>> controllers = new ArrayList<>();
		for (StorageControllerDto controller : source) {
			if (null == controller || null == controller.getId()) {
				continue;
			}
			Map<String, Object> entry = new LinkedHashMap<>();
			entry.put("id", controller.getId());
			entry.put("name", controller.getName());
			entry.put("typeCode", null != controller.getType() ? controller.getType().getCode() : null);
			entry.put("busNumber", controller.getBusNumber());
			// Unit capacity of the controller, used as the capacity of its type at recovery.
			entry.put("maxDevices", controller.getMaxDevices());
			// A unit on which recovery places no disk.
			entry.put("reservedUnitNumber", controller.getReservedUnitNumber());
			controllers.add(entry);
		}
		// Sorted by id so the captured order is stable.
		controllers.sort(Comparator.comparing(item -> String.valueOf(item.get("id"))));
		// The sort above compares ids as text, so ids 9 and 10 come out as 10, 9. An empty result
		// is returned as null, the same as a missing list.
		return controllers.isEmpty() ? null : controllers;
	}

	/**
	 * One-line summary of a captured configuration for the job log: which top-level settings are
	 * present (non-null) and how many disks, NICs and controllers were read. A field that is absent
	 * from this list was never captured, and so explains a value that will not reach the recovered
	 * VM.
	 */
	private static String describeCapturedConfig(Map<String, Object> config) {
		List<String> present = new ArrayList<>();
		for (Map.Entry<String, Object> entry : config.entrySet()) {
			if (null != entry.getValue()) {
				present.add(entry.getKey());
			}
		}
		return present.size() + " settings " + present
				+ ", disks=" + size(config.get("disks"))
				+ ", controllers=" + size(config.get("controllers"))
				+ ", nics=" + size(config.get("nics"))
				+ ", tags=" + size(config.get("tags"));
	}

	private static int size(Object value) {
		return value instanceof List ? ((List<?>) value).size() : 0;
	}

	// A sorted copy with nulls last, or null for an empty list.
	private static List<String> sorted(List<String> values) {
		if (null == values || values.isEmpty()) {
			return null;
		}
		List<String> copy = new ArrayList<>(values);
		copy.sort(Comparator.nullsLast(Comparator.naturalOrder()));
		return copy;
	}

	/**
	 * One-line summary of what is sent to the manager as a create request: the top-level setting
	 * keys on the instance and config, and per disk the requested name and addressing, per NIC its
	 * IP mode. A setting that does not appear here was absent from the request.
	 */
	private static String describeCreateRequest(Map<String, Object> instance, Map<String, Object> config,
			List<Map<String, Object>> volumes, List<Map<String, Object>> networkInterfaces) {
		StringBuilder slots = new StringBuilder();
		for (Map<String, Object> volume : volumes) {
			Object mountPoint = volume.get("controllerMountPoint");
			slots.append(slots.length() == 0 ? "" : ", ")
					.append(volume.get("name"))
					.append(null != mountPoint ? "@" + mountPoint : "@auto");
		}
		List<Object> ipModes = new ArrayList<>();
		for (Map<String, Object> networkInterface : networkInterfaces) {
			ipModes.add(networkInterface.getOrDefault("ipMode", "-"));
		}
		return "instance settings " + instance.keySet()
				+ ", config settings " + config.keySet()
				+ ", " + volumes.size() + " disk(s) [" + slots + "]"
				+ ", " + networkInterfaces.size() + " NIC(s) (IP modes " + ipModes + ")";
	}

	/**
	 * Compare a recovered instance against the backed-up configuration and warn about every
	 * setting the manager did not apply.
	 *
	 * @param created  the instance the backup was recovered into, as returned by the manager
	 * @param jsonData the backed-up configuration JSON, or {@code null} when no config was restored
	 */
	public static void reportUnappliedSettings(InstanceDto created, String jsonData) {
		if (null == created || null == jsonData) {
			return;
		}
		Map<?, ?> source = (Map<?, ?>) JsonUtils.fromJson(jsonData, Map.class);
		if (null == source) {
			return;
		}
		ProvisionConfigDto config = created.getConfig();
		List<String> missing = new ArrayList<>();
		checkApplied(missing, source, "description", created.getDescription());
		checkApplied(missing, source, "hostName", created.getHostName());
		checkApplied(missing, source, "notes", created.getNotes());
		checkApplied(missing, source, "coresPerSocket", created.getCoresPerSocket());
		checkApplied(missing, source, "labels", created.getLabels());
		checkApplied(missing, source, "tags", created.getTags());
		checkApplied(missing, source, "userData", null != config ? config.getUserData() : null);
		checkApplied(missing, source, "timezone", null != config ? config.getTimezone() : null);
		checkApplied(missing, source, "expose", null != config ? config.getExpose() : null);
		checkApplied(missing, source, "qemuArgs", null != config ? config.getQemuArgs() : null);
		checkApplied(missing, source, "nestedVirtualization",
				null != config ? config.getNestedVirtualization() : null);
		checkApplied(missing, source, "disableGraphics", null != config ? config.getDisableGraphics() : null);
		checkApplied(missing, source, "attachVirtIODrivers",
				null != config ? config.getAttachVirtIODrivers() : null);
		ServerDto createdServer = backingServer(created);
		checkFirmwareApplied(missing, source, "uefi", null != createdServer ? createdServer.getUefi() : null);
		checkFirmwareApplied(missing, source, "tpm", null != createdServer ? createdServer.getTpm() : null);
		checkFirmwareApplied(missing, source, "secureBoot",
				null != createdServer ? createdServer.getSecureBoot() : null);
		missing.addAll(misplacedDisks(created, source));
		if (!missing.isEmpty()) {
			PluginInfoService.getService().warn(PluginInfoService.Component.VME, "Recovered VM \"" + created.getName()
					+ "\" does not match the source VM in: " + String.join(", ", missing)
					+ ". The manager did not apply these; the recovered disk data is unaffected.", new Object[0]);
		}
	}

	private static void checkFirmwareApplied(List<String> missing, Map<?, ?> source, String key, Boolean applied) {
		// Only flags that were true on the source are checked. A source false that came back true
		// is not reported.
		if (!Boolean.TRUE.equals(source.get(key))) {
			return;
		}
		if (!Boolean.TRUE.equals(applied)) {
			missing.add(key);
		}
	}

	// A backed-up setting counts as missing when the recovered value is absent or, for
	// non-list values, differs in text; lists are only checked for presence.
	private static void checkApplied(List<String> missing, Map<?, ?> source, String key, Object applied) {
		Object wanted = source.get(key);
		if (null == wanted || (wanted instanceof List && ((List<?>) wanted).isEmpty())) {
			return;
		}
		if (null == applied || (applied instanceof List && ((List<?>) applied).isEmpty())) {
			missing.add(key);
			return;
		}
		// Non-list values compare as text after normalizing numbers, so a backed-up 2.0 matches a
		// recovered 2. Lists count as applied whenever they are non-empty.
		if (!(wanted instanceof List) && !(applied instanceof List)
				&& !normalizedText(wanted).equals(normalizedText(applied))) {
			missing.add(key);
		}
	}

	private static String normalizedText(Object value) {
		return String.valueOf(normalizeNumber(value));
	}

	/**
	 * The source disks whose recovered volume, found by a unique name, sits on a different
	 * controller unit than the source disk did.
	 */
	private static List<String> misplacedDisks(InstanceDto created, Map<?, ?> source) {
		List<String> misplaced = new ArrayList<>();
		if (!(source.get("disks") instanceof List) || null == created.getVolumes()) {
			return misplaced;
		}
		Map<String, VolumeDto> byName = new LinkedHashMap<>();
		// Counted separately because byName keeps only the first volume of each name.
		Map<String, Integer> nameCounts = new HashMap<>();
		for (VolumeDto volume : serverVolumes(created)) {
			if (isDataDisk(volume) && null != volume.getName()) {
				byName.putIfAbsent(volume.getName(), volume);
				nameCounts.merge(volume.getName(), 1, Integer::sum);
			}
		}
		for (Object element : (List<?>) source.get("disks")) {
			if (!(element instanceof Map<?, ?> disk)) {
				continue;
			}
			Integer wantedUnit = sourceUnitNumber(disk);
			String name = requestedVolumeName(disk);
			VolumeDto volume = null != name ? byName.get(name) : null;
			// A name that occurs more than once on the recovered VM is skipped, because the volume
			// it maps to cannot be told apart. Disks without a source unit are skipped as well.
			if (null == wantedUnit || null == volume || nameCounts.get(name) > 1) {
				continue;
			}
			Long actualUnit = mountPointSegment(volume.getControllerMountPoint(), MOUNT_POINT_UNIT_SEGMENT);
			// Only the unit number is compared. A disk on the right unit of another bus or
			// controller type is not reported.
			if (null != actualUnit && actualUnit != wantedUnit.intValue()) {
				misplaced.add("disk \"" + name + "\" controller unit");
			}
		}
		return misplaced;
	}

	private static List<Map<String, Object>> disks(InstanceDto instance) {
		List<Map<String, Object>> disks = new ArrayList<>();
		if (null == instance.getVolumes()) {
			return disks;
		}
		// Device names, disk modes and controller placement live on the server's own copy of
		// each volume, joined by uuid.
		Map<String, VolumeDto> guestVolumes = guestVolumesByUuid(instance);
		Map<Long, String> controllerTypes = controllerTypesById(instance);
		for (VolumeDto volume : instance.getVolumes()) {
			if (!isDataDisk(volume)) {
				continue;
			}
			Map<String, Object> entry = new LinkedHashMap<>();
			// A disk without a uuid, or without a server copy, is captured without disk mode,
			// controller or mount point, so it can be placed only by its controller type or disk
			// mode.
			VolumeDto guestVolume = null != volume.getUuid() ? guestVolumes.get(volume.getUuid()) : null;
			String deviceName = null != guestVolume ? guestVolume.getDeviceDisplayName() : null;
			entry.put("id", volume.getId());
			entry.put("name", VmeVolumes.diskLabel(volume.getName(), deviceName,
					null != volume.getId() ? String.valueOf(volume.getId()) : null));
			entry.put("uuid", volume.getUuid());
			entry.put("rootVolume", volume.getRootVolume());
			// Capacity is truncated to whole KiB. For example, 10,737,418,240 bytes gives
			// 10,485,760.
			entry.put("capacityKb", volume.getMaxStorage() != null ? volume.getMaxStorage() / BYTES_PER_KIB : null);
			entry.put("storageProfile", volume.getStorageProfile());
			if (null != guestVolume) {
				// The controller travels by type code: the controller id is local to the source
				// manager.
				entry.put("diskMode", guestVolume.getDiskMode());
				// Null when the volume's controller id is not among the controllers the servers
				// report.
				entry.put("controllerType", controllerTypes.get(guestVolume.getControllerId()));
				// The source slot address, reused as the requested slot at recovery.
				entry.put("controllerMountPoint", guestVolume.getControllerMountPoint());
				entry.put("deviceName", deviceName);
			}
			if (null != volume.getDatastore()) {
				Map<String, Object> datastore = new LinkedHashMap<>();
				datastore.put("id", volume.getDatastore().getId());
				datastore.put("name", volume.getDatastore().getName());
				entry.put("datastore", datastore);
			}
			disks.add(entry);
		}
		return disks;
	}

	private static List<Map<String, Object>> nics(InstanceDto instance) {
		List<Map<String, Object>> nics = new ArrayList<>();
		if (null == instance.getContainerDetails()) {
			return nics;
		}
		for (ContainerDetailDto detail : instance.getContainerDetails()) {
			ServerDto server = detail.getServer();
			if (null == server || null == server.getInterfaces()) {
				continue;
			}
			for (NetworkInterfaceDto nic : server.getInterfaces()) {
				Map<String, Object> entry = new LinkedHashMap<>();
				entry.put("name", nic.getName());
				entry.put("mac", nic.getMacAddress());
				entry.put("network", refMap(nic.getNetwork()));
				if (null != nic.getType()) {
					entry.put("type", codeRefMap(nic.getType()));
				}
				// NicIpSettings adds the NIC's IP settings to the same entry.
				NicIpSettings.capture(entry, nic);
				nics.add(entry);
			}
		}
		return nics;
	}

	private static Map<String, Object> refMap(RefDto ref) {
		if (null == ref) {
			return null;
		}
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("id", ref.getId());
		map.put("name", ref.getName());
		return map;
	}

	private static Map<String, Object> codeRefMap(RefDto ref) {
		if (null == ref) {
			return null;
		}
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("id", ref.getId());
		map.put("code", ref.getCode());
		map.put("name", ref.getName());
		return map;
	}

	private static Map<String, VolumeDto> guestVolumesByUuid(InstanceDto instance) {
		Map<String, VolumeDto> volumes = new LinkedHashMap<>();
		for (VolumeDto volume : serverVolumes(instance)) {
			if (null != volume.getUuid()) {
				volumes.put(volume.getUuid(), volume);
			}
		}
		return volumes;
	}

	private static Map<Long, String> controllerTypesById(InstanceDto instance) {
		Map<Long, String> types = new LinkedHashMap<>();
		if (null == instance.getContainerDetails()) {
			return types;
		}
		// A controller id reported by several servers keeps the last type seen.
		for (ContainerDetailDto detail : instance.getContainerDetails()) {
			ServerDto server = detail.getServer();
			if (null == server || null == server.getControllers()) {
				continue;
			}
			for (StorageControllerDto controller : server.getControllers()) {
				if (null != controller.getId() && null != controller.getType()) {
					types.put(controller.getId(), controller.getType().getCode());
				}
			}
		}
		return types;
	}

	// External id of the first backing server that reports one.
	private static String guestServerExternalId(InstanceDto instance) {
		if (null == instance.getContainerDetails()) {
			return null;
		}
		for (ContainerDetailDto detail : instance.getContainerDetails()) {
			ServerDto server = detail.getServer();
			// The details are scanned in order, so on a multi-server instance the first server
			// that has the value decides, for this and the similar lookups below.
			if (null != server && null != server.getExternalId()) {
				return server.getExternalId();
			}
		}
		return null;
	}

	private static Map<String, Object> clusterMap(ClusterRefDto cluster) {
		if (null == cluster) {
			return null;
		}
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("id", cluster.getId());
		map.put("name", cluster.getName());
		return map;
	}

	/**
	 * The host the guest runs on, taken from the parent server of its backing server.
	 */
	private static Map<String, Object> hostPlacement(InstanceDto instance) {
		if (null == instance.getContainerDetails()) {
			return null;
		}
		for (ContainerDetailDto detail : instance.getContainerDetails()) {
			ServerDto server = detail.getServer();
			if (null != server && null != server.getParentServer()) {
				Map<String, Object> map = new LinkedHashMap<>();
				map.put("id", server.getParentServer().getId());
				map.put("name", server.getParentServer().getName());
				return map;
			}
		}
		return null;
	}

	private static Long osTypeId(InstanceDto instance) {
		if (null == instance.getContainerDetails()) {
			return null;
		}
		for (ContainerDetailDto detail : instance.getContainerDetails()) {
			ServerDto server = detail.getServer();
			if (null != server && null != server.getServerOs()) {
				return server.getServerOs().getId();
			}
		}
		return null;
	}

	// Id of the first backing server that reports one.
	static Long serverId(InstanceDto instance) {
		if (null == instance.getContainerDetails()) {
			return null;
		}
		for (ContainerDetailDto detail : instance.getContainerDetails()) {
			if (null != detail.getServer() && null != detail.getServer().getId()) {
				return detail.getServer().getId();
			}
		}
		return null;
	}

	/**
	 * Set the OS type of the created instance's backing server to the source VM's OS type.
	 */
	public static void setServerOs(VmeService service, InstanceDto created, Long osTypeId) throws Exception {
		if (null == osTypeId) {
			return;
		}
		// Only the first backing server with an id is re-typed. With no OS type or no server id,
		// no call is made.
		Long serverId = serverId(created);
		if (null == serverId) {
			return;
		}
		Map<String, Object> body = Map.of("server", Map.of("serverOs", idMap(osTypeId)));
		service.apiPut("/api/servers/" + serverId, JsonUtils.toJson(body));
	}

	/**
	 * The server backing the VM, or null for payloads that carry no servers.
	 */
	public static ServerDto backingServer(InstanceDto instance) {
		if (null == instance || null == instance.getContainerDetails()) {
			return null;
		}
		for (ContainerDetailDto detail : instance.getContainerDetails()) {
			// The first detail with a server is used, whether or not that server has an id.
			if (null != detail.getServer()) {
				return detail.getServer();
			}
		}
		return null;
	}

	/**
	 * Server-level flags outrank the provision config; null means neither reported one.
	 */
	private static Boolean firmwareFlag(Boolean fromServer, Boolean fromConfig) {
		return null != fromServer ? fromServer : fromConfig;
	}

	/**
	 * Pick the service plan for a recovered VM on the target manager.
	 *
	 * @throws ActionException when no KVM VM plan is available on the target
	 */
	private static ServicePlanDto resolveTargetPlan(VmeService service, Map<?, ?> source) throws Exception {
		return chooseTargetPlan(service.listServicePlans().getServicePlans(), source);
	}

	/**
	 * The source plan by code when it still covers the source VM's cores and memory; otherwise
	 * the smallest KVM VM plan that covers them, or the largest one when none does.
	 */
	static ServicePlanDto chooseTargetPlan(List<ServicePlanDto> plans, Map<?, ?> source) throws ActionException {
		// A missing core or memory count is read as 0, so every plan covers it.
		long cores = source.get("coreCount") instanceof Number ? ((Number) source.get("coreCount")).longValue() : 0L;
		long memoryMb = source.get("memoryMb") instanceof Number
				? ((Number) source.get("memoryMb")).longValue() : 0L;
		Object sourcePlanCode = source.get("planCode");
		if (sourcePlanCode instanceof String && null != plans) {
			for (ServicePlanDto plan : plans) {
				if (isMvmVmPlan(plan) && null != plan.getCode()
						&& ((String) sourcePlanCode).equalsIgnoreCase(plan.getCode()) && null != plan.getId()) {
					long planCores = null != plan.getMaxCores() ? plan.getMaxCores() : 0L;
					long planMemoryMb = null != plan.getMaxMemory() ? plan.getMaxMemory() / BYTES_PER_MIB : 0L;
					if (planCores >= cores && planMemoryMb >= memoryMb) {
						return plan;
					}
				}
			}
		}
		ServicePlanDto smallestFitting = null;
		ServicePlanDto largest = null;
		if (null != plans) {
			for (ServicePlanDto plan : plans) {
				if (!isMvmVmPlan(plan) || null == plan.getId()) {
					continue;
				}
				// Strict comparisons keep the earliest listed plan on equal size, both for the
				// largest and for the smallest fitting.
				if (null == largest || planSize(plan) > planSize(largest)) {
					largest = plan;
				}
				long planCores = null != plan.getMaxCores() ? plan.getMaxCores() : 0L;
				long planMemoryMb = null != plan.getMaxMemory() ? plan.getMaxMemory() / BYTES_PER_MIB : 0L;
				if (planCores >= cores && planMemoryMb >= memoryMb
						&& (null == smallestFitting || planSize(plan) < planSize(smallestFitting))) {
					// Strict comparison keeps the first listed plan among fitting plans of equal
					// size.
					smallestFitting = plan;
				}
			}
		}
		ServicePlanDto chosen = null != smallestFitting ? smallestFitting : largest;
		if (null == chosen) {
			throw new ActionException(ActionException.FailureReason.TARGET_OBJECT_CANNOT_BE_CREATED,
					"No MVM service plan is available on the target manager to place the recovered VM");
		}
		return chosen;
	}

	// A KVM plan by provision type, or by its code prefix when no type is reported.
	private static boolean isMvmVmPlan(ServicePlanDto plan) {
		if (null != plan.getProvisionType() && null != plan.getProvisionType().getCode()) {
			// When a provision type code is reported it decides alone, matched case-sensitively,
			// and the code prefix is not consulted.
			return "kvm".equals(plan.getProvisionType().getCode());
		}
		return null != plan.getCode() && plan.getCode().startsWith(MVM_PLAN_CODE_PREFIX);
	}

	/**
	 * The source VM's cores and memory for a plan that allows custom values.
	 */
	static Map<String, Object> servicePlanOptions(ServicePlanDto plan, Map<?, ?> source) {
		Map<String, Object> options = new LinkedHashMap<>();
		if (Boolean.TRUE.equals(plan.getCustomCores())) {
			Object cores = source.get("coreCount");
			// Prefers the backed-up core count, then the plan's maximum, then 1. Cores per socket
			// defaults to 1.
			long maxCores = cores instanceof Number ? ((Number) cores).longValue()
					: null != plan.getMaxCores() ? plan.getMaxCores().longValue() : 1L;
			options.put("maxCores", maxCores);
			Object coresPerSocket = source.get("coresPerSocket");
			options.put("coresPerSocket", coresPerSocket instanceof Number ? ((Number) coresPerSocket).longValue() : 1L);
		}
		if (Boolean.TRUE.equals(plan.getCustomMaxMemory())) {
			Object memoryMb = source.get("memoryMb");
			// Megabytes back to bytes. For example, 4096 MB gives 4,294,967,296.
			Long maxMemory = memoryMb instanceof Number ? Long.valueOf(((Number) memoryMb).longValue() * BYTES_PER_MIB)
					: null != plan.getMaxMemory() ? Long.valueOf(plan.getMaxMemory().longValue()) : null;
			if (null != maxMemory) {
				options.put("maxMemory", maxMemory);
			}
		}
		return options;
	}

	/**
	 * The target group of the recovered VM: the source VM's group by name when it contains the
	 * target cloud, otherwise the lowest-id group that contains it, with a warning.
	 *
	 * @throws ActionException when the group catalog cannot be read or no group contains the
	 *                         target cloud
	 */
	static Long resolveTargetGroupId(VmeService service, Object sourceGroup, Long targetZoneId)
			throws ActionException {
		List<GroupDto> groups;
		try {
			groups = service.listGroups().getGroups();
		} catch (Exception ex) {
			// A manager that cannot be reached is reported as such, and any other read failure as
			// an unavailable catalog.
			if (VmeFailures.isManagerUnavailable(ex)) {
				throw VmeActionException.fromManagerCall(ex, false);
			}
			throw new VmeActionException(VmeActionException.VmeFailureReason.TARGET_CATALOG_UNAVAILABLE,
					"Failed to read the target manager's group catalog to resolve the recovered VM's group", ex);
		}
		if (null == groups) {
			groups = new ArrayList<>();
		}
		Object name = sourceGroup instanceof Map ? ((Map<?, ?>) sourceGroup).get("name") : null;
		boolean sourceGroupExists = false;
		if (name instanceof String && !((String) name).isEmpty()) {
			for (GroupDto group : groups) {
				if (name.equals(group.getName())) {
					// The names must match exactly. With no target cloud, the first group of that
					// name is taken without checking where it sits.
					if (null == targetZoneId || aggregatesZone(group, targetZoneId)) {
						return group.getId();
					}
					// The source group exists but does not contain the target cloud.
					sourceGroupExists = true;
				}
			}
		}
		GroupDto chosen = null;
		// With no target cloud, aggregatesZone is false for every group, so there is no fallback
		// and the method throws unless a name match was taken above.
		for (GroupDto group : groups) {
			if (null != group.getId() && aggregatesZone(group, targetZoneId)
					&& (null == chosen || group.getId() < chosen.getId())) {
				chosen = group;
			}
		}
		if (null != chosen) {
			PluginInfoService.getService().warn(PluginInfoService.Component.VME, "The source VM's group "
					+ describeSourceGroup(sourceGroup)
					+ (sourceGroupExists ? " does not contain the target cloud"
							: " does not exist on the target manager")
					+ "; the recovered VM is placed into \"" + chosen.getName()
					+ "\" (id " + chosen.getId() + "), which contains the target cloud."
					+ " Select a target group in the recovery job to override.", new Object[0]);
			return chosen.getId();
		}
		throw new ActionException(ActionException.FailureReason.TARGET_OBJECT_CANNOT_BE_CREATED,
				"The source VM's group " + describeSourceGroup(sourceGroup)
						+ (sourceGroupExists ? " does not contain the target cloud"
								: " does not exist on the target manager")
						+ ", and no group there contains the recovery's target cloud."
						+ " Select a target group in the recovery job.");
	}

	private static boolean aggregatesZone(GroupDto group, Long zoneId) {
		if (null == zoneId || null == group.getZones()) {
			return false;
		}
		for (RefDto zone : group.getZones()) {
			if (zoneId.equals(zone.getId())) {
				return true;
			}
		}
		return false;
	}

	private static String describeSourceGroup(Object sourceGroup) {
		Object name = sourceGroup instanceof Map ? ((Map<?, ?>) sourceGroup).get("name") : null;
		if (name instanceof String && !((String) name).isEmpty()) {
			return "\"" + name + "\"";
		}
		Long id = sourceRefId(sourceGroup);
		return null != id ? "id " + id : "(none recorded)";
	}

	// The first layout of the MVM instance type on the target, or null when it cannot be read.
	private static Long resolveTargetLayoutId(VmeService service) {
		try {
			List<InstanceTypeDto> instanceTypes = service.listInstanceTypes().getInstanceTypes();
			if (null == instanceTypes) {
				return null;
			}
			for (InstanceTypeDto instanceType : instanceTypes) {
				if (INSTANCE_TYPE_CODE.equalsIgnoreCase(instanceType.getCode())
						&& null != instanceType.getInstanceTypeLayouts()
						&& !instanceType.getInstanceTypeLayouts().isEmpty()) {
					// The first listed layout of the type is used. Any read failure yields null,
					// and createVm then falls back to the target's layout id.
					return ((RefDto) instanceType.getInstanceTypeLayouts().get(0)).getId();
				}
			}
			return null;
		} catch (Exception ex) {
			PluginInfoService.getService().warn(PluginInfoService.Component.VME,
					"Failed to resolve the MVM layout on the target manager", ex);
			return null;
		}
	}

	private static ProvisionTypeDto kvmProvisionType(VmeService service) {
		try {
			List<ProvisionTypeDto> provisionTypes = service.listProvisionTypes().getProvisionTypes();
			if (null == provisionTypes) {
				return null;
			}
			for (ProvisionTypeDto provisionType : provisionTypes) {
				if (MVM_PROVISION_TYPE_CODE.equalsIgnoreCase(provisionType.getCode())) {
					return provisionType;
				}
			}
		} catch (Exception ex) {
			PluginInfoService.getService().warn(PluginInfoService.Component.VME,
					"Failed to read the target manager's provision types", ex);
		}
		return null;
	}

	/**
	 * The target's virtio NIC type, or the KVM type's first NIC type when none is virtio.
	 */
	private static Long virtioNicTypeId(ProvisionTypeDto kvmType) {
		if (null == kvmType || null == kvmType.getNetworkTypes() || kvmType.getNetworkTypes().isEmpty()) {
			return null;
		}
		for (RefDto nicType : kvmType.getNetworkTypes()) {
			// A name equal to "virtio", or a code containing it, matches regardless of case. When
			// none matches, the first type is used even if it is not virtio.
			if (NIC_TYPE_VIRTIO.equalsIgnoreCase(nicType.getName())
					|| (null != nicType.getCode() && nicType.getCode().toLowerCase().contains(NIC_TYPE_VIRTIO))) {
				return nicType.getId();
			}
		}
		return ((RefDto) kvmType.getNetworkTypes().get(0)).getId();
	}

	private static Long nicTypeId(ProvisionTypeDto kvmType, Map<?, ?> sourceNic) {
		Object type = sourceNic.get("type");
		Object code = type instanceof Map ? ((Map<?, ?>) type).get("code") : null;
		if (code instanceof String && null != kvmType && null != kvmType.getNetworkTypes()) {
			// Mapped by code; a code unknown on the target falls back to the virtio type.
			for (RefDto nicType : kvmType.getNetworkTypes()) {
				if (((String) code).equalsIgnoreCase(nicType.getCode())) {
					return nicType.getId();
				}
			}
		}
		return virtioNicTypeId(kvmType);
	}

	/**
	 * The target bus type id of a backed-up disk: from its controller mount point, else from its
	 * controller type code, else from its disk mode.
	 */
	private static Long diskBusTypeId(Map<?, ?> disk) {
		// The precedence is mount point, then controller type code, then disk mode. The codes are
		// lowercased before lookup, so they match in any case.
		Long typeId = mountPointTypeId(disk.get("controllerMountPoint"));
		if (null == typeId && disk.get("controllerType") instanceof String) {
			typeId = CONTROLLER_TYPE_IDS.get(((String) disk.get("controllerType")).toLowerCase());
		}
		if (null == typeId && disk.get("diskMode") instanceof String) {
			typeId = DISK_MODE_TYPE_IDS.get(((String) disk.get("diskMode")).toLowerCase());
		}
		return typeId;
	}

	private static Long mountPointTypeId(Object mountPoint) {
		return mountPointSegment(mountPoint, MOUNT_POINT_TYPE_SEGMENT);
	}

	private static Integer sourceBusNumber(Map<?, ?> disk) {
		Long bus = mountPointSegment(disk.get("controllerMountPoint"), MOUNT_POINT_BUS_SEGMENT);
		return null != bus ? bus.intValue() : null;
	}

	private static Integer sourceUnitNumber(Map<?, ?> disk) {
		Long unit = mountPointSegment(disk.get("controllerMountPoint"), MOUNT_POINT_UNIT_SEGMENT);
		return null != unit ? unit.intValue() : null;
	}

	private static Long mountPointSegment(Object mountPoint, int segment) {
		if (!(mountPoint instanceof String)) {
			return null;
		}
		String[] segments = ((String) mountPoint).split(":");
		// Requires exactly four colon-separated segments, and the requested one must be an
		// integer, negative allowed. For example, "-1:0:8:2" gives bus 0, type 8, unit 2, while
		// "0:8:2" gives null for every segment.
		if (segments.length != MOUNT_POINT_SEGMENTS || !segments[segment].matches("-?\\d+")) {
			return null;
		}
		return Long.valueOf(segments[segment]);
	}

	private static Map<Long, Integer> controllerCapacities(Map<?, ?> source) {
		return controllerFacts(source, "maxDevices");
	}

	private static Map<Long, Integer> controllerReservedUnits(Map<?, ?> source) {
		return controllerFacts(source, "reservedUnitNumber");
	}

	private static Map<Long, Integer> controllerFacts(Map<?, ?> source, String key) {
		Map<Long, Integer> facts = new LinkedHashMap<>();
		if (!(source.get("controllers") instanceof List)) {
			return facts;
		}
		for (Object element : (List<?>) source.get("controllers")) {
			if (!(element instanceof Map<?, ?> controller)) {
				continue;
			}
			Object typeCode = controller.get("typeCode");
			Object value = controller.get(key);
			if (!(typeCode instanceof String) || !(value instanceof Number)) {
				continue;
			}
			Long typeId = CONTROLLER_TYPE_IDS.get(((String) typeCode).toLowerCase());
			if (null != typeId) {
				// The largest value reported for a type applies to every controller of that type.
				facts.merge(typeId, ((Number) value).intValue(), Math::max);
			}
		}
		return facts;
	}

	/**
	 * Places disks onto bus addresses: source placements are claimed first, then the remaining
	 * disks fill free units starting from the source bus. One instance scopes a whole create, so
	 * occupied slots stay claimed across disks.
	 */
	private static final class SlotAllocator {

		private final Map<Long, Integer> capacities;
		private final Map<Long, Integer> reservedUnits;
		private final Set<String> taken = new HashSet<>();

		private SlotAllocator(Map<Long, Integer> capacities, Map<Long, Integer> reservedUnits) {
			this.capacities = capacities;
			this.reservedUnits = reservedUnits;
		}

		/**
		 * The source slot when it is free; null routes the disk through free-slot allocation.
		 */
		private int[] claimSourceSlot(Long busTypeId, Integer sourceBus, Integer sourceUnit) {
			// A missing or negative source unit, or a unit that is out of capacity or reserved,
			// leaves the disk to allocateFreeSlot.
			if (null == sourceUnit || sourceUnit < 0) {
				return null;
			}
			// A missing or negative source bus falls back to bus 0.
			int bus = (null != sourceBus && sourceBus >= 0) ? sourceBus : 0;
			if (addressable(busTypeId, sourceUnit) && reserve(busTypeId, bus, sourceUnit)) {
				return new int[] { bus, sourceUnit };
			}
			return null;
		}

		private int[] allocateFreeSlot(Long busTypeId, Integer sourceBus) {
			int bus = (null != sourceBus && sourceBus >= 0) ? sourceBus : 0;
			// Scans 8 buses from the source bus upward, and units 0 to capacity − 1 on each. When
			// all are taken, the result is null and the disk is sent without a mount point.
			for (int candidateBus = bus; candidateBus < bus + MAX_CONTROLLER_BUSES; candidateBus++) {
				for (int unit = 0; unit < capacity(busTypeId); unit++) {
					if (addressable(busTypeId, unit) && reserve(busTypeId, candidateBus, unit)) {
						return new int[] { candidateBus, unit };
					}
				}
			}
			return null;
		}

		private int capacity(Long busTypeId) {
			Integer capacity = capacities.get(busTypeId);
			// A missing, zero or negative capacity falls back to 24 units.
			return null != capacity && capacity > 0 ? capacity : DEFAULT_CONTROLLER_CAPACITY;
		}

		private boolean addressable(Long busTypeId, int unit) {
			if (unit >= capacity(busTypeId)) {
				return false;
			}
			// The controller type's reserved unit never receives a disk; a negative value
			// reserves none.
			Integer reserved = reservedUnits.get(busTypeId);
			return null == reserved || reserved < 0 || reserved != unit;
		}

		private boolean reserve(Long busTypeId, int bus, int unit) {
			// The key includes the bus type id, so equal bus and unit numbers on different
			// controller types do not collide.
			return taken.add(busTypeId + ":" + bus + ":" + unit);
		}
	}

	private static void putIfPresent(Map<String, Object> target, String key, Object value) {
		if (null != value) {
			target.put(key, value);
		}
	}

	/**
	 * A whole floating-point number, as parsed from JSON, becomes a long; any other value is
	 * returned as is.
	 */
	private static Object normalizeNumber(Object value) {
		// A whole Double, as a JSON parse may produce, becomes a long: 2.0 becomes 2, while 2.5 is
		// left as is. NaN and infinities are also returned unchanged.
		if (value instanceof Number && !(value instanceof Long) && !(value instanceof Integer)) {
			double number = ((Number) value).doubleValue();
			if (number == Math.floor(number) && !Double.isInfinite(number)) {
				return (long) number;
			}
		}
		return value;
	}

	/**
	 * The resource pool of the selected target host: the pool named like the host's server group,
	 * else the one with its id; null when there is no host or no such pool.
	 */
	private static ZonePoolOptionDto resolveResourcePool(VmeService service, RecoveryTarget target,
			ProvisionTypeDto kvmType) {
		// The host, zone and KVM provision type id must all be known, or no pool is looked up.
		if (null == target.getHostId() || null == target.getZoneId() || null == kvmType || null == kvmType.getId()) {
			return null;
		}
		try {
			ServerDto host = service.getServer(target.getHostId());
			if (null == host || null == host.getServerGroup()) {
				return null;
			}
			ZonePoolOptionsResponse response = service.listZonePoolOptions(target.getZoneId(), target.getGroupId(),
					kvmType.getId());
			if (null == response || null == response.getData()) {
				return null;
			}
			ZonePoolOptionDto byId = null;
			for (ZonePoolOptionDto option : response.getData()) {
				// Options without a value are skipped, because the value is what goes into
				// resourcePoolId.
				if (null == option.getValue()) {
					continue;
				}
				// A name match wins; an id match is only the fallback.
				if (null != option.getName() && option.getName().equals(host.getServerGroup().getName())) {
					// A name match returns at once, even after an earlier id match.
					return option;
				}
				if (null == byId && null != option.getId() && option.getId().equals(host.getServerGroup().getId())) {
					byId = option;
				}
			}
			return byId;
		} catch (Exception ex) {
			// The pool is optional: a read failure does not abort the recovery.
			PluginInfoService.getService().warn(PluginInfoService.Component.VME,
					"Failed to resolve the target host's resource pool", ex);
			return null;
		}
	}

	// Orders plans by cores first, then by memory.
	private static long planSize(ServicePlanDto plan) {
		long cores = null != plan.getMaxCores() ? plan.getMaxCores() : 0L;
		long memory = null != plan.getMaxMemory() ? plan.getMaxMemory() : 0L;
		// Cores outweigh memory as long as a plan's memory stays below 10^12 bytes. For example, 2
		// cores with 4 GiB give 2,004,294,967,296, which ranks below 3 cores with 1 GiB.
		return cores * 1_000_000_000_000L + memory;
	}

	private static Map<String, Object> idMap(Long id) {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("id", id);
		return map;
	}

	/**
	 * The volume size in GiB, with the capacity rounded up to a whole MiB.
	 */
	private static BigDecimal sizeGib(Object name, Object capacityKb) throws ActionException {
		// A missing or non-numeric capacity is read as 0 and rejected below.
		long kb = capacityKb instanceof Number ? ((Number) capacityKb).longValue() : 0L;
		if (kb <= 0) {
			throw new ActionException(ActionException.FailureReason.TARGET_OBJECT_CANNOT_BE_CREATED,
					"The backup carries no capacity for disk \"" + name + "\" — cannot size the recovered volume");
		}
		// Rounds the KiB count up to a whole multiple of 1024 KiB, which is one MiB, and then
		// divides by the KiB in a GiB. For example, 1,500,000 KiB rounds up to 1,500,160 KiB (1465
		// MiB), which is 1.4306640625 GiB. The divisor is a power of two, so BigDecimal.divide
		// always gives an exact result and never throws for lack of a rounding mode.
		long alignedKb = (kb + BYTES_PER_KIB - 1) & ~(BYTES_PER_KIB - 1);
		return new BigDecimal(alignedKb).divide(BigDecimal.valueOf(KIB_PER_GIB));
	}

	private static boolean isDataDisk(VolumeDto volume) {
		return VmeVolumes.isDataDisk(volume);
	}

	private static Long sourceRefId(Object ref) {
		if (ref instanceof Map) {
			Object id = ((Map<?, ?>) ref).get("id");
			if (id instanceof Number) {
				return ((Number) id).longValue();
			}
		}
		return null;
	}

	private static List<DataStoreDto> targetDatastores(VmeService service, Long zoneId) throws Exception {
		if (null == zoneId) {
			return new ArrayList<>();
		}
		List<DataStoreDto> datastores = service.listDataStores(zoneId).getDatastores();
		return null != datastores ? datastores : new ArrayList<>();
	}

	/**
	 * The target cloud's datastores keyed by id.
	 */
	public static Map<Long, DataStoreDto> targetDatastoresById(VmeService service, Long zoneId) throws Exception {
		Map<Long, DataStoreDto> byId = new LinkedHashMap<>();
		for (DataStoreDto datastore : targetDatastores(service, zoneId)) {
			if (null != datastore.getId()) {
				byId.putIfAbsent(datastore.getId(), datastore);
			}
		}
		return byId;
	}

	private static Map<String, Long> targetDatastoreIndex(List<DataStoreDto> datastores) {
		Map<String, Long> index = new LinkedHashMap<>();
		for (DataStoreDto datastore : datastores) {
			if (null != datastore.getUniqueId() && null != datastore.getId()) {
				// A later datastore with the same unique id overwrites the earlier one, while
				// targetDatastoresById keeps the first.
				index.put(datastore.getUniqueId(), datastore.getId());
			}
		}
		return index;
	}

	/**
	 * Fails when a datastore chosen for a volume is reported offline or inactive by the target
	 * manager.
	 *
	 * @throws VmeActionException when a chosen datastore is unusable
	 */
	static void assertTargetDatastoresAvailable(List<Map<String, Object>> volumes,
			List<DataStoreDto> datastores) throws VmeActionException {
		Map<Long, DataStoreDto> byId = new HashMap<>();
		for (DataStoreDto datastore : datastores) {
			if (null != datastore.getId()) {
				byId.putIfAbsent(datastore.getId(), datastore);
			}
		}
		Set<Long> checked = new HashSet<>();
		List<String> unavailable = new ArrayList<>();
		for (Map<String, Object> volume : volumes) {
			Object id = volume.get("datastoreId");
			DataStoreDto datastore = id instanceof Number ? byId.get(((Number) id).longValue()) : null;
			// Each datastore is reported once, however many volumes use it. An id missing from the
			// target list is not checked.
			if (null == datastore || !checked.add(datastore.getId())) {
				continue;
			}
			// An offline datastore is reported as offline even if it is also inactive. A null flag
			// counts as available.
			String state = Boolean.FALSE.equals(datastore.getOnline()) ? "offline"
					: Boolean.FALSE.equals(datastore.getActive()) ? "inactive" : null;
			if (null != state) {
				unavailable.add("\"" + datastore.getName() + "\" (" + datastore.getId() + ") is " + state);
			}
		}
		if (!unavailable.isEmpty()) {
			throw new VmeActionException(VmeActionException.VmeFailureReason.TARGET_DATASTORE_UNAVAILABLE,
					"The recovered VM cannot be created: the target datastore "
							+ String.join(", ", unavailable)
							+ " on the HPE Morpheus manager. Bring the datastore online and active, or select"
							+ " another target datastore");
		}
	}

	/**
	 * Resolves a selected datastore identifier to a target datastore id: by unique id, else as a
	 * plain numeric id.
	 */
	private static Long resolveTargetDatastoreId(String identifier, Map<String, Long> datastoreIdByUuid) {
		if (null == identifier || identifier.isEmpty()) {
			return null;
		}
		// The unique id is tried first, so a numeric-looking unique id resolves through the index
		// before it could be read as a plain id.
		Long byUuid = datastoreIdByUuid.get(identifier);
		if (null != byUuid) {
			return byUuid;
		}
		return identifier.matches("\\d+") ? Long.valueOf(identifier) : null;
	}

	/**
	 * A volume requested for the recovered VM, used to match the provisioned volumes back to the
	 * source disks by name and requested controller slot.
	 */
	public static final class RequestedDisk {
		/**
		 * equals and hashCode are not overridden, so two requests with the same fields are still
		 * separate keys in the matched and unaddressableSince maps.
		 */
		private final String name;
		private final String sourceId;
		private final String sourceDevice;
		private final Long busTypeId;
		private final Integer bus;
		private final Integer unit;

		public RequestedDisk(String name, String sourceId, String sourceDevice, Long busTypeId,
				Integer bus, Integer unit) {
			this.name = name;
			this.sourceId = sourceId;
			this.sourceDevice = sourceDevice;
			this.busTypeId = busTypeId;
			this.bus = bus;
			this.unit = unit;
		}

		public String getName() {
			return name;
		}

		public String getSourceId() {
			return sourceId;
		}

		public String getSourceDevice() {
			return sourceDevice;
		}

		boolean onRequestedSlot(VolumeDto volume) {
			if (null == busTypeId || null == bus || null == unit) {
				return false;
			}
			String mountPoint = volume.getControllerMountPoint();
			// Only the bus, type and unit segments are compared. The first segment is ignored,
			// because the request sends -1 there while the manager may report its own controller
			// id.
			return Objects.equals(mountPointSegment(mountPoint, MOUNT_POINT_BUS_SEGMENT), bus.longValue())
					&& Objects.equals(mountPointSegment(mountPoint, MOUNT_POINT_TYPE_SEGMENT), busTypeId)
					&& Objects.equals(mountPointSegment(mountPoint, MOUNT_POINT_UNIT_SEGMENT), unit.longValue());
		}

		public String describe() {
			return null != unit ? name + "@" + bus + ":" + busTypeId + ":" + unit : String.valueOf(name);
		}
	}

	/**
	 * Matches provisioned volumes to requested disks: a uniquely named disk by name, a disk
	 * sharing its name by name and requested controller slot.
	 */
	public static Map<RequestedDisk, VolumeDto> matchProvisioned(List<RequestedDisk> requested,
			List<VolumeDto> volumes) {
		Map<RequestedDisk, VolumeDto> matched = new LinkedHashMap<>();
		List<VolumeDto> free = new ArrayList<>(volumes);
		// First pass: a name carried by exactly one request is matched by name alone. Running it
		// first keeps the slot-based pass below from claiming those volumes.
		for (RequestedDisk disk : requested) {
			if (null == disk.getName() || 1L != requestedWithName(requested, disk.getName())) {
				continue;
			}
			claim(matched, free, disk, volume -> sameName(disk, volume));
		}
		// Second pass: shared or missing names need both the name and the requested slot to match.
		// A request without a slot never matches here, because onRequestedSlot returns false for
		// it.
		for (RequestedDisk disk : requested) {
			if (!matched.containsKey(disk)) {
				claim(matched, free, disk, volume -> sameName(disk, volume) && disk.onRequestedSlot(volume));
			}
		}
		return matched;
	}

	// How many requested disks carry the name.
	private static long requestedWithName(List<RequestedDisk> requested, String name) {
		long count = 0;
		for (RequestedDisk disk : requested) {
			if (Objects.equals(disk.getName(), name)) {
				count++;
			}
		}
		return count;
	}

	private static void claim(Map<RequestedDisk, VolumeDto> matched, List<VolumeDto> free,
			RequestedDisk disk, Predicate<VolumeDto> test) {
		Iterator<VolumeDto> iterator = free.iterator();
		while (iterator.hasNext()) {
			VolumeDto volume = iterator.next();
			if (test.test(volume)) {
				matched.put(disk, volume);
				iterator.remove();
				return;
			}
		}
	}

	private static boolean sameName(RequestedDisk disk, VolumeDto volume) {
		return Objects.equals(disk.getName(), volume.getName());
	}

	static String requestedVolumeName(Map<?, ?> disk) {
		Object name = disk.get("name");
		Object deviceName = disk.get("deviceName");
		Object id = disk.get("id");
		return VmeVolumes.diskLabel(null != name ? String.valueOf(name) : null,
				null != deviceName ? String.valueOf(deviceName) : null,
				null != id ? normalizedText(id) : null);
	}

	/**
	 * Translate the selected backed-up disks into the manager's volume create entries, pin each
	 * disk's controller slot ({@code "-1:bus:typeId:unit"}) where its bus type is known, and record
	 * every request on the recovery target.
	 *
	 * @return the volume create entries for the recovered instance
	 * @throws ActionException when a selected disk has no target datastore or no capacity, or the
	 *                         configuration does not describe every selected disk
	 */
	static List<Map<String, Object>> buildVolumes(Map<?, ?> source, RecoveryTarget target,
			Map<String, Long> datastoreIdByUuid) throws ActionException {
		List<Map<?, ?>> selectedDisks = selectedConfigDisks(source, target.getDiskSelection());
		// The root flag is looked up only when the selection dropped some backed-up disk.
		// Otherwise the first disk is the root.
		int rootIndex = rootVolumeIndex(selectedDisks, configDiskCount(source) != selectedDisks.size());
		SlotAllocator slots = new SlotAllocator(controllerCapacities(source), controllerReservedUnits(source));
		// A null entry means the disk gets no controllerMountPoint, either because its bus type is
		// unknown or because no free slot was found.
		int[][] placements = new int[selectedDisks.size()][];
		// Source slots are claimed before any free-slot allocation, so a disk moved to a free
		// slot never takes another disk's source slot.
		for (int index = 0; index < selectedDisks.size(); index++) {
			Map<?, ?> disk = selectedDisks.get(index);
			Long busTypeId = diskBusTypeId(disk);
			if (null != busTypeId) {
				placements[index] = slots.claimSourceSlot(busTypeId, sourceBusNumber(disk),
						sourceUnitNumber(disk));
			}
		}
		for (int index = 0; index < selectedDisks.size(); index++) {
			Map<?, ?> disk = selectedDisks.get(index);
			Long busTypeId = diskBusTypeId(disk);
			if (null == busTypeId || null != placements[index]) {
				continue;
			}
			placements[index] = slots.allocateFreeSlot(busTypeId, sourceBusNumber(disk));
		}
		List<Map<String, Object>> volumes = new ArrayList<>();
		List<RequestedDisk> requested = new ArrayList<>();
		for (int index = 0; index < selectedDisks.size(); index++) {
			Map<?, ?> disk = selectedDisks.get(index);
			String name = requestedVolumeName(disk);
			// Each disk's datastore comes only from the disk selection. Without a selection no
			// datastore resolves, and this throws for the first disk.
			Long datastoreId = resolveTargetDatastoreId(datastoreForDisk(target, disk), datastoreIdByUuid);
			if (null == datastoreId) {
				throw new ActionException(ActionException.FailureReason.TARGET_OBJECT_CANNOT_BE_CREATED,
						"No target datastore could be resolved for the recovered VM's disk \"" + name
								+ "\" — select a datastore on the target for the recovery");
			}
			Map<String, Object> volume = new LinkedHashMap<>();
			volume.put("rootVolume", index == rootIndex);
			volume.put("name", name);
			// Throws when the disk carries no positive capacity, so a single disk without a size
			// fails the whole create.
			volume.put("size", sizeGib(name, disk.get("capacityKb")));
			volume.put("storageType", DISK_STORAGE_TYPE);
			volume.put("datastoreId", datastoreId);
			Object storageProfile = disk.get("storageProfile");
			if (storageProfile instanceof String && !((String) storageProfile).isEmpty()) {
				volume.put("storageProfile", storageProfile);
			}
			Long busTypeId = diskBusTypeId(disk);
			int[] slot = null != busTypeId ? placements[index] : null;
			if (null != slot) {
				// The request addresses the slot as "-1:bus:typeId:unit". For example, bus 0, type
				// 8, unit 2 gives "-1:0:8:2".
				volume.put("controllerMountPoint", "-1:" + slot[0] + ":" + busTypeId + ":" + slot[1]);
			}
			volumes.add(volume);
			requested.add(new RequestedDisk(name, RecoveryDiskSelection.identifierKey(disk.get("id")),
					RecoveryDiskSelection.identifierKey(disk.get("deviceName")), busTypeId,
					null != slot ? slot[0] : null, null != slot ? slot[1] : null));
		}
		RecoveryDiskSelection.Selection selection = target.getDiskSelection();
		// Fails when a selected disk identifier matched no backed-up disk, or when disks without
		// an identifier made the count differ.
		if (null != selection && volumes.size() != selection.size()) {
			throw new ActionException(ActionException.FailureReason.TARGET_OBJECT_CANNOT_BE_CREATED,
					"The backed-up VM configuration describes " + volumes.size()
							+ " of the " + selection.size() + " disks selected for recovery");
		}
		target.setRequestedDisks(requested);
		return volumes;
	}

	/**
	 * The backed-up disks selected for recovery: all of them without a selection, and always the
	 * disks that carry no identifier.
	 */
	static List<Map<?, ?>> selectedConfigDisks(Map<?, ?> source, RecoveryDiskSelection.Selection selection) {
		List<Map<?, ?>> selected = new ArrayList<>();
		if (!(source.get("disks") instanceof List)) {
			return selected;
		}
		for (Object element : (List<?>) source.get("disks")) {
			if (!(element instanceof Map<?, ?> disk)) {
				continue;
			}
			String id = RecoveryDiskSelection.identifierKey(disk.get("id"));
			String label = RecoveryDiskSelection.identifierKey(disk.get("deviceName"));
			// A disk with neither an id nor a device name is always included, because the
			// selection has no way to address it.
			if (null != selection && (null != id || null != label) && !selection.isSelected(id, label)) {
				continue;
			}
			selected.add(disk);
		}
		return selected;
	}

	private static int rootVolumeIndex(List<Map<?, ?>> selectedDisks, boolean anyDropped) {
		// An empty selection gives -1, so no volume is marked as root.
		if (selectedDisks.isEmpty()) {
			return -1;
		}
		if (anyDropped) {
			for (int index = 0; index < selectedDisks.size(); index++) {
				if (Boolean.TRUE.equals(selectedDisks.get(index).get("rootVolume"))) {
					return index;
				}
			}
		}
		return 0;
	}

	private static int configDiskCount(Map<?, ?> source) {
		if (!(source.get("disks") instanceof List)) {
			return 0;
		}
		int count = 0;
		for (Object element : (List<?>) source.get("disks")) {
			if (element instanceof Map<?, ?>) {
				count++;
			}
		}
		return count;
	}

	private static String datastoreForDisk(RecoveryTarget target, Map<?, ?> disk) {
		RecoveryDiskSelection.Selection selection = target.getDiskSelection();
		if (null == selection) {
			return null;
		}
		return selection.datastoreFor(RecoveryDiskSelection.identifierKey(disk.get("id")),
				RecoveryDiskSelection.identifierKey(disk.get("deviceName")));
	}

	private static Long networkForNic(RecoveryTarget target, Object mac) {
		Map<String, String> map = target.getNetworksByNicMac();
		if (null == map || null == mac) {
			return null;
		}
		// The MAC key is the string form of the captured value. A network id that is not a plain
		// number leaves the NIC unmapped.
		return toLong(map.get(String.valueOf(mac)));
	}

	private static Long toLong(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		// Only non-negative digit strings convert. "-5" and "5.0" give null.
		if (value instanceof String && ((String) value).matches("\\d+")) {
			return Long.valueOf((String) value);
		}
		return null;
	}

	public static class RecoveryTarget {
		private String name;
		private Long zoneId;
		private Long groupId;
		private Long hostId;
		private Long layoutId;
		private RecoveryDiskSelection.Selection diskSelection;
		private Map<String, String> networksByNicMac;
		// Leave the NICs' MAC addresses to the manager instead of requesting the source ones.
		private boolean generateMac;
		// The volume requests issued, to match the provisioned volumes against.
		private List<RequestedDisk> requestedDisks;
		// The NIC requests as built for the create request.
		private List<NicIpSettings.RequestedNic> requestedNics;
		// The Ports entries of the create request, and whether a retry dropped them.
		private List<Map<String, Object>> requestedPorts;
		private boolean portsDropped;

		public String getName() {
			return name;
		}

		public List<RequestedDisk> getRequestedDisks() {
			return requestedDisks;
		}

		public RecoveryTarget setRequestedDisks(List<RequestedDisk> requestedDisks) {
			this.requestedDisks = requestedDisks;
			return this;
		}

		public List<NicIpSettings.RequestedNic> getRequestedNics() {
			return requestedNics;
		}

		public RecoveryTarget setRequestedNics(List<NicIpSettings.RequestedNic> requestedNics) {
			this.requestedNics = requestedNics;
			return this;
		}

		public List<Map<String, Object>> getRequestedPorts() {
			return requestedPorts;
		}

		public RecoveryTarget setRequestedPorts(List<Map<String, Object>> requestedPorts) {
			this.requestedPorts = requestedPorts;
			return this;
		}

		public boolean isPortsDropped() {
			return portsDropped;
		}

		public RecoveryTarget setPortsDropped(boolean portsDropped) {
			this.portsDropped = portsDropped;
			return this;
		}

		public RecoveryTarget setName(String name) {
			this.name = name;
			return this;
		}

		public Long getZoneId() {
			return zoneId;
		}

		public RecoveryTarget setZoneId(Long zoneId) {
			this.zoneId = zoneId;
			return this;
		}

		public Long getGroupId() {
			return groupId;
		}

		public RecoveryTarget setGroupId(Long groupId) {
			this.groupId = groupId;
			return this;
		}

		public Long getHostId() {
			return hostId;
		}

		public RecoveryTarget setHostId(Long hostId) {
			this.hostId = hostId;
			return this;
		}

		public Long getLayoutId() {
			return layoutId;
		}

		public RecoveryTarget setLayoutId(Long layoutId) {
			this.layoutId = layoutId;
			return this;
		}

		public RecoveryDiskSelection.Selection getDiskSelection() {
			return diskSelection;
		}

		public RecoveryTarget setDiskSelection(RecoveryDiskSelection.Selection diskSelection) {
			this.diskSelection = diskSelection;
			return this;
		}

		public Map<String, String> getNetworksByNicMac() {
			return networksByNicMac;
		}

		public RecoveryTarget setNetworksByNicMac(Map<String, String> networksByNicMac) {
			this.networksByNicMac = networksByNicMac;
			return this;
		}

		public boolean isGenerateMac() {
			return generateMac;
		}

		public RecoveryTarget setGenerateMac(boolean generateMac) {
			this.generateMac = generateMac;
			return this;
		}
	}
}
