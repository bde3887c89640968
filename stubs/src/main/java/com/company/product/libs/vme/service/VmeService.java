// Stand-in for the VME manager and its REST client: an in-memory manager that keeps its catalogs, hosts and
// instances as the JSON it serves, creates instances with their disks and NICs, and applies PUT and DELETE.
package com.company.product.libs.vme.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import com.company.product.libs.vme.model.DataStoresResponse;
import com.company.product.libs.vme.model.GroupsResponse;
import com.company.product.libs.vme.model.InstanceDto;
import com.company.product.libs.vme.model.InstanceTypesResponse;
import com.company.product.libs.vme.model.NetworkDto;
import com.company.product.libs.vme.model.ProvisionTypesResponse;
import com.company.product.libs.vme.model.ServerDto;
import com.company.product.libs.vme.model.ServicePlansResponse;
import com.company.product.libs.vme.model.ZonePoolOptionsResponse;
import com.company.product.libs.vme.service.connection.VmeHttpResponse;
import com.company.product.libs.vme.util.JsonUtils;

@SuppressWarnings({ "nls", "unchecked" })
public class VmeService {

    private static final String INSTANCES_PATH = "/api/instances";
    private static final String SERVERS_PATH = "/api/servers/";
    private static final BigDecimal BYTES_PER_GIB = BigDecimal.valueOf(1L << 30);
    /**
     * Controller type code, disk mode and device name prefix of each bus type id.
     */
    private static final Map<Long, String[]> BUS_TYPES = Map.of(
            7L, new String[] { "kvm-ide", "ide", "hd" }, 8L, new String[] { "kvm-sata", "sata", "sd" },
            9L, new String[] { "kvm-virtio-blk", "virtio", "vd" }, 10L, new String[] { "kvm-virtio-scsi", "scsi", "sd" });
    private static final long DEFAULT_BUS_TYPE = 9L;
    private static final List<String> INSTANCE_VOLUME_KEYS = List.of(
            "id", "uuid", "name", "category", "maxStorage", "rootVolume", "storageProfile", "datastore");

    private final Map<String, Object> state;
    /**
     * Why the provisioning of an instance failed, by instance id.
     */
    private final Map<Long, String> failures = new HashMap<>();
    private long nextId = 1000L;

    /**
     * @param stateJson the manager's content, a JSON object of lists: zones, groups (with zones),
     *                  servicePlans, instanceTypes, provisionTypes, datastores (with zoneId, a path
     *                  or an RBD pool, and optionally freeSpace), networks (with cidr), pools (with
     *                  zoneId), servers (the KVM hosts) and instances (with zoneId)
     */
    public VmeService(String stateJson) {
        state = JsonUtils.fromJson(stateJson, Map.class);
    }

    public ServicePlansResponse listServicePlans() {
        return dto(Map.of("servicePlans", records("servicePlans")), ServicePlansResponse.class);
    }

    public GroupsResponse listGroups() {
        return dto(Map.of("groups", records("groups")), GroupsResponse.class);
    }

    public InstanceTypesResponse listInstanceTypes() {
        return dto(Map.of("instanceTypes", records("instanceTypes")), InstanceTypesResponse.class);
    }

    public ProvisionTypesResponse listProvisionTypes() {
        return dto(Map.of("provisionTypes", records("provisionTypes")), ProvisionTypesResponse.class);
    }

    public DataStoresResponse listDataStores(Long zoneId) {
        return dto(Map.of("datastores", inZone("datastores", zoneId)), DataStoresResponse.class);
    }

    /**
     * The resource pools of the cloud; this manager does not narrow them by group or provision type.
     */
    public ZonePoolOptionsResponse listZonePoolOptions(Long zoneId, Long groupId, Long provisionTypeId) {
        return dto(Map.of("data", inZone("pools", zoneId)), ZonePoolOptionsResponse.class);
    }

    public List<NetworkDto> listNetworks() {
        return Arrays.asList(dto(records("networks"), NetworkDto[].class));
    }

    public ServerDto getServer(Long id) {
        return dto(find("servers", id), ServerDto.class);
    }

    /**
     * The instance, or null once it is deleted.
     */
    public InstanceDto getInstance(long id) {
        return dto(find("instances", id), InstanceDto.class);
    }

    public String getInstanceFailureDetail(long id) {
        return failures.get(id);
    }

    public boolean isErrorCode(int statusCode) {
        return statusCode < 200 || statusCode > 299;
    }

    /**
     * Creates an instance; a request the manager cannot carry out gets 400 with the reason as
     * "msg".
     */
    public VmeHttpResponse apiPost(String path, String json) {
        if (!INSTANCES_PATH.equals(path)) {
            return error(404, "Unknown path " + path);
        }
        try {
            long id = create(JsonUtils.fromJson(json, Map.class));
            return new VmeHttpResponse(200, JsonUtils.toJson(Map.of("instance", Map.of("id", id))));
        } catch (IllegalArgumentException ex) {
            return error(400, ex.getMessage());
        }
    }

    /**
     * Sets the fields of a host or guest server given under "server".
     */
    public VmeHttpResponse apiPut(String path, String json) {
        Map<String, Object> server = path.startsWith(SERVERS_PATH)
                ? server(Long.valueOf(path.substring(SERVERS_PATH.length()))) : null;
        if (null == server) {
            return error(404, "Not found: " + path);
        }
        server.putAll(map(map(JsonUtils.fromJson(json, Map.class)).get("server")));
        return new VmeHttpResponse(200, JsonUtils.toJson(Map.of("success", true)));
    }

    public VmeHttpResponse apiDelete(String path) {
        Map<String, Object> instance = path.startsWith(INSTANCES_PATH + "/")
                ? find("instances", Long.valueOf(path.substring(INSTANCES_PATH.length() + 1))) : null;
        if (null == instance) {
            return error(404, "Not found: " + path);
        }
        records("instances").remove(instance);
        return new VmeHttpResponse(200, JsonUtils.toJson(Map.of("success", true)));
    }

    private long create(Map<String, Object> body) {
        Map<String, Object> request = map(body.get("instance"));
        Map<String, Object> config = map(body.get("config"));
        Long zoneId = number(body.get("zoneId"));
        Map<String, Object> zone = find("zones", zoneId);
        check(null != zone, "Cloud " + zoneId + " not found");
        for (Map<String, Object> other : records("instances")) {
            check(!Objects.equals(request.get("name"), other.get("name")), "Instance name must be unique");
        }
        Map<String, Object> group = find("groups", id(request.get("site")));
        check(null != group && list(group.get("zones")).stream().anyMatch(ref -> sameId(map(ref), zoneId)),
                "Group " + id(request.get("site")) + " not found in cloud " + zoneId);
        Map<String, Object> plan = find("servicePlans", id(request.get("plan")));
        check(null != plan, "Service plan " + id(request.get("plan")) + " not found");
        Map<String, Object> host = find("servers", config.get("kvmHostId"));
        check(null == config.get("kvmHostId") || null != host, "Host " + config.get("kvmHostId") + " not found");
        for (Object entry : list(body.get("ports"))) {
            Long port = number(map(entry).get("port"));
            for (Map<String, Object> other : inZone("instances", zoneId)) {
                check(list(other.get("ports")).stream().noneMatch(used -> Objects.equals(port, number(map(used).get("port")))),
                        "Port " + port + " is already in use in cloud " + zone.get("name"));
            }
        }
        long instanceId = nextId++;
        List<Map<String, Object>> controllers = new ArrayList<>();
        List<Map<String, Object>> volumes = provisionVolumes(list(body.get("volumes")), zoneId, instanceId, controllers);
        Map<String, Object> server = new LinkedHashMap<>();
        server.put("id", nextId++);
        server.put("name", request.get("name"));
        server.put("externalId", UUID.randomUUID().toString());
        server.put("uefi", config.get("uefi"));
        server.put("tpm", config.get("tpm"));
        server.put("secureBoot", config.get("secureBoot"));
        server.put("parentServer", null != host ? ref(host) : null);
        server.put("volumes", volumes);
        server.put("controllers", controllers);
        server.put("interfaces", attachInterfaces(list(body.get("networkInterfaces"))));

        Map<String, Object> instance = new LinkedHashMap<>(request);
        Map<String, Object> options = map(body.get("servicePlanOptions"));
        instance.put("id", instanceId);
        instance.put("uuid", UUID.randomUUID().toString());
        instance.put("maxCores", options.getOrDefault("maxCores", plan.get("maxCores")));
        instance.put("maxMemory", options.getOrDefault("maxMemory", plan.get("maxMemory")));
        instance.putIfAbsent("coresPerSocket", options.get("coresPerSocket"));
        instance.put("zoneId", zoneId);
        instance.put("cloud", ref(zone));
        instance.put("group", ref(group));
        instance.put("plan", ref(plan));
        instance.put("config", config);
        instance.put("controllers", controllers);
        instance.put("ports", body.get("ports"));
        List<Map<String, Object>> instanceVolumes = new ArrayList<>();
        Map<Object, Long> usedSpace = new HashMap<>();
        for (Map<String, Object> volume : volumes) {
            Map<String, Object> copy = new LinkedHashMap<>();
            INSTANCE_VOLUME_KEYS.forEach(key -> copy.put(key, volume.get(key)));
            instanceVolumes.add(copy);
            Map<String, Object> datastore = find("datastores", id(volume.get("datastore")));
            long used = usedSpace.merge(datastore.get("id"), (Long) volume.get("maxStorage"), Long::sum);
            Long free = number(datastore.get("freeSpace"));
            if (null != free && used > free) {
                failures.put(instanceId, "Not enough free space on datastore " + datastore.get("name"));
            }
        }
        instance.put("volumes", instanceVolumes);
        instance.put("status", failures.containsKey(instanceId) ? "failed" : "stopped");
        instance.put("containerDetails", List.of(Map.of("server", server)));
        records("instances").add(instance);
        return instanceId;
    }

    /**
     * The server's copies of the requested volumes, each on its requested controller slot, or on
     * the next free unit of the bus when the slot is taken or none was asked for.
     */
    private List<Map<String, Object>> provisionVolumes(List<Object> requested, Long zoneId, long instanceId,
            List<Map<String, Object>> controllers) {
        List<Map<String, Object>> volumes = new ArrayList<>();
        Set<String> taken = new HashSet<>();
        Map<String, Integer> devices = new HashMap<>();
        for (Object element : requested) {
            Map<String, Object> request = map(element);
            Map<String, Object> datastore = find("datastores", request.get("datastoreId"));
            check(null != datastore && Objects.equals(zoneId, number(datastore.get("zoneId"))),
                    "Datastore " + request.get("datastoreId") + " not found in cloud " + zoneId);
            String[] slot = String.valueOf(request.get("controllerMountPoint")).split(":");
            boolean pinned = 4 == slot.length;
            long type = pinned ? Long.parseLong(slot[2]) : DEFAULT_BUS_TYPE;
            long bus = pinned ? Long.parseLong(slot[1]) : 0L;
            long unit = pinned ? Long.parseLong(slot[3]) : 0L;
            String[] busType = BUS_TYPES.get(type);
            check(null != busType, "Unknown controller type " + type);
            while (!taken.add(type + ":" + bus + ":" + unit)) {
                unit++;
            }
            Map<String, Object> controller = controller(controllers, busType[0], bus);
            Map<String, Object> volume = new LinkedHashMap<>();
            volume.put("id", nextId++);
            volume.put("uuid", UUID.randomUUID().toString());
            volume.put("name", request.get("name"));
            volume.put("category", "disk");
            volume.put("maxStorage", new BigDecimal(String.valueOf(request.get("size"))).multiply(BYTES_PER_GIB).longValue());
            volume.put("rootVolume", request.get("rootVolume"));
            volume.put("storageProfile", request.get("storageProfile"));
            volume.put("datastore", ref(datastore));
            volume.put("status", "provisioned");
            volume.put("controllerId", controller.get("id"));
            volume.put("controllerMountPoint", controller.get("id") + ":" + bus + ":" + type + ":" + unit);
            volume.put("diskMode", busType[1]);
            volume.put("deviceDisplayName", busType[2] + (char) ('a' + devices.merge(busType[2], 1, Integer::sum) - 1));
            String image = "vm-" + instanceId + "-disk-" + volumes.size();
            if (null != datastore.get("pool")) {
                volume.put("diskType", "rbd");
                volume.put("poolName", datastore.get("pool"));
                volume.put("volumeName", image);
            } else if (null != datastore.get("path")) {
                volume.put("diskType", "qcow2");
                volume.put("volumePath", datastore.get("path") + "/" + image + ".qcow2");
            }
            volumes.add(volume);
        }
        return volumes;
    }

    private Map<String, Object> controller(List<Map<String, Object>> controllers, String typeCode, long bus) {
        for (Map<String, Object> controller : controllers) {
            if (typeCode.equals(map(controller.get("type")).get("code")) && Objects.equals(bus, controller.get("busNumber"))) {
                return controller;
            }
        }
        Map<String, Object> controller = new LinkedHashMap<>();
        controller.put("id", nextId++);
        controller.put("name", typeCode + " " + bus);
        controller.put("type", Map.of("code", typeCode));
        controller.put("busNumber", bus);
        controllers.add(controller);
        return controller;
    }

    /**
     * The server's NICs; a static address must be free on its network.
     */
    private List<Map<String, Object>> attachInterfaces(List<Object> requested) {
        List<Map<String, Object>> interfaces = new ArrayList<>();
        for (Object element : requested) {
            Map<String, Object> request = map(element);
            Map<String, Object> network = find("networks", id(request.get("network")));
            check(null != network, "Network " + id(request.get("network")) + " not found");
            Object address = request.get("ipAddress");
            check(null == address || !addressInUse(network.get("id"), address),
                    "IP address " + address + " is already in use on network " + network.get("name"));
            long mac = nextId++;
            Map<String, Object> nic = new LinkedHashMap<>();
            nic.put("name", "eth" + interfaces.size());
            nic.put("macAddress", null != request.get("macAddress") ? request.get("macAddress")
                    : String.format("52:54:00:%02x:%02x:%02x", mac >> 16 & 0xff, mac >> 8 & 0xff, mac & 0xff));
            nic.put("network", ref(network));
            nic.put("type", networkType(request.get("networkInterfaceTypeId")));
            nic.put("ipMode", request.get("ipMode"));
            nic.put("ipAddress", address);
            interfaces.add(nic);
        }
        return interfaces;
    }

    private boolean addressInUse(Object networkId, Object address) {
        for (Map<String, Object> server : guestServers()) {
            for (Object nic : list(server.get("interfaces"))) {
                if (sameId(map(map(nic).get("network")), networkId) && address.equals(map(nic).get("ipAddress"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private Map<String, Object> networkType(Object id) {
        for (Map<String, Object> provisionType : records("provisionTypes")) {
            for (Object networkType : list(provisionType.get("networkTypes"))) {
                if (sameId(map(networkType), id)) {
                    return ref(map(networkType));
                }
            }
        }
        return null;
    }

    private Map<String, Object> server(Long id) {
        Map<String, Object> host = find("servers", id);
        if (null != host) {
            return host;
        }
        return guestServers().stream().filter(server -> sameId(server, id)).findFirst().orElse(null);
    }

    private List<Map<String, Object>> guestServers() {
        List<Map<String, Object>> servers = new ArrayList<>();
        for (Map<String, Object> instance : records("instances")) {
            for (Object detail : list(instance.get("containerDetails"))) {
                servers.add(map(map(detail).get("server")));
            }
        }
        return servers;
    }

    private List<Map<String, Object>> records(String collection) {
        return (List<Map<String, Object>>) state.computeIfAbsent(collection, key -> new ArrayList<>());
    }

    private List<Map<String, Object>> inZone(String collection, Long zoneId) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> record : records(collection)) {
            if (null != zoneId && zoneId.equals(number(record.get("zoneId")))) {
                found.add(record);
            }
        }
        return found;
    }

    private Map<String, Object> find(String collection, Object id) {
        for (Map<String, Object> record : records(collection)) {
            if (sameId(record, id)) {
                return record;
            }
        }
        return null;
    }

    private static boolean sameId(Map<String, Object> record, Object id) {
        Long wanted = number(id);
        return null != wanted && wanted.equals(number(record.get("id")));
    }

    private static Long id(Object ref) {
        return number(map(ref).get("id"));
    }

    private static Long number(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    private static Map<String, Object> map(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
    }

    private static List<Object> list(Object value) {
        return value instanceof List ? (List<Object>) value : new ArrayList<>();
    }

    private static Map<String, Object> ref(Map<String, Object> record) {
        Map<String, Object> ref = new LinkedHashMap<>();
        for (String key : List.of("id", "name", "code")) {
            ref.put(key, record.get(key));
        }
        return ref;
    }

    private static void check(boolean condition, String rejection) {
        if (!condition) {
            throw new IllegalArgumentException(rejection);
        }
    }

    private static VmeHttpResponse error(int status, String message) {
        return new VmeHttpResponse(status, JsonUtils.toJson(Map.of("success", false, "msg", message)));
    }

    private static <T> T dto(Object value, Class<T> type) {
        return JsonUtils.fromJson(JsonUtils.toJson(value), type);
    }
}
