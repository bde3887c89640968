// Stand-in for the Proxmox VE API client library: reads the indexed device keys of a raw PVE VM config ("scsi0", "net0", "ipconfig0"...) into models.
package com.company.product.libs.proxmox.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.company.product.libs.proxmox.model.CloudInitIpconfig;
import com.company.product.libs.proxmox.model.HostPCI;
import com.company.product.libs.proxmox.model.SerialPort;
import com.company.product.libs.proxmox.model.USBDevice;
import com.company.product.libs.proxmox.model.VirtualDisk;
import com.company.product.libs.proxmox.model.VirtualNic;
import com.company.product.libs.proxmox.model.VmCpuInfo;
import com.google.gson.JsonObject;

public final class ProxmoxApiUtils {

    private static final Pattern DISK_KEY = Pattern.compile("(ide|sata|scsi|virtio)\\d+|efidisk0|tpmstate0");
    private static final Pattern UNUSED_KEY = Pattern.compile("unused\\d+");
    private static final Pattern NET_KEY = Pattern.compile("net\\d+");
    private static final Pattern SIZE = Pattern.compile("(\\d+(?:\\.\\d+)?)([KMGT]?)");
    private static final Pattern INDEX = Pattern.compile("\\d+$");

    private ProxmoxApiUtils() {
    }

    public static List<VirtualDisk> getVirtualDiskList(JsonObject config) {
        return getDisks(config, DISK_KEY);
    }

    public static List<VirtualDisk> getUnusedDiskList(JsonObject config) {
        return getDisks(config, UNUSED_KEY);
    }

    public static List<VirtualNic> getVirtualNicList(JsonObject config) {
        List<VirtualNic> nics = new ArrayList<>();
        for (String key : keys(config, NET_KEY)) {
            String value = config.get(key).getAsString();
            int comma = value.indexOf(',');
            String model = comma < 0 ? value : value.substring(0, comma);
            int equals = model.indexOf('=');
            JsonObject nic = properties(comma < 0 ? "" : value.substring(comma + 1), "model");
            nic.addProperty("name", key);
            nic.addProperty("uuid", model);
            nic.addProperty("model", equals < 0 ? model : model.substring(0, equals));
            nic.addProperty("mac", equals < 0 ? null : model.substring(equals + 1));
            nics.add(JsonUtils.fromJsonObject(nic, VirtualNic.class));
        }
        return nics;
    }

    public static List<CloudInitIpconfig> getCloudInitIpconfigs(JsonObject config) {
        List<CloudInitIpconfig> ipconfigs = new ArrayList<>();
        for (String key : keys(config, Pattern.compile("ipconfig\\d+"))) {
            JsonObject ipconfig = properties(config.get(key).getAsString(), "ip");
            ipconfig.addProperty("num", index(key));
            ipconfigs.add(JsonUtils.fromJsonObject(ipconfig, CloudInitIpconfig.class));
        }
        return ipconfigs;
    }

    public static List<SerialPort> getSerialPorts(JsonObject config) {
        return getNumbered(config, "serial", SerialPort.class);
    }

    public static List<USBDevice> getUSBDevices(JsonObject config) {
        return getNumbered(config, "usb", USBDevice.class);
    }

    public static List<HostPCI> getHostPCI(JsonObject config) {
        return getNumbered(config, "hostpci", HostPCI.class);
    }

    /**
     * From "host,flags=+md-clear;+pcid": the type and one field per known flag, holding the flag
     * as written. Null when the config has no cpu key.
     */
    public static VmCpuInfo getVmCpuInfo(JsonObject config) {
        if (!config.has("cpu")) {
            return null;
        }
        JsonObject cpu = properties(config.get("cpu").getAsString(), "cputype");
        JsonObject info = new JsonObject();
        info.add("type", cpu.get("cputype"));
        if (cpu.has("flags")) {
            for (String flag : cpu.get("flags").getAsString().split(";")) {
                info.addProperty(flag.replaceFirst("^[+-]", ""), flag);
            }
        }
        return JsonUtils.fromJsonObject(info, VmCpuInfo.class);
    }

    /**
     * Bytes of a PVE size ("32G", "528K", "1.5G", or bytes without a unit); 0 for null.
     */
    public static long parseSize(String size) {
        Matcher matcher = size == null ? null : SIZE.matcher(size.trim());
        if (matcher == null || !matcher.matches()) {
            return 0L;
        }
        int shift = 10 * " KMGT".indexOf(matcher.group(2).isEmpty() ? " " : matcher.group(2));
        return Math.round(Double.parseDouble(matcher.group(1)) * (1L << shift));
    }

    /**
     * The split of "value,key=value,..." into an object; a part without a key goes under
     * firstKey.
     */
    public static JsonObject properties(String value, String firstKey) {
        JsonObject properties = new JsonObject();
        for (String part : value.split(",")) {
            int equals = part.indexOf('=');
            if (equals > 0) {
                properties.addProperty(part.substring(0, equals), part.substring(equals + 1));
            } else if (!part.isEmpty()) {
                properties.addProperty(firstKey, part);
            }
        }
        return properties;
    }

    private static List<VirtualDisk> getDisks(JsonObject config, Pattern pattern) {
        List<VirtualDisk> disks = new ArrayList<>();
        for (String key : keys(config, pattern)) {
            JsonObject disk = properties(config.get(key).getAsString(), "file");
            String volume = disk.remove("file").getAsString();
            String size = disk.has("size") ? disk.remove("size").getAsString() : null;
            long bytes = parseSize(size);
            boolean onStorage = volume.contains(":");
            disk.addProperty("name", key);
            disk.addProperty("uuid", volume);
            disk.addProperty("storage", onStorage ? volume : null);
            if (!disk.has("format") && onStorage) {
                disk.addProperty("format", volume.endsWith(".qcow2") ? "qcow2" : volume.endsWith(".vmdk") ? "vmdk" : "raw");
            }
            disk.addProperty("originalSizeStr", size);
            disk.addProperty("size", bytes / 1024);
            disk.addProperty("sizeInBytes", bytes);
            disk.addProperty("supportCbt", onStorage && !disk.has("media"));
            disks.add(JsonUtils.fromJsonObject(disk, VirtualDisk.class));
        }
        return disks;
    }

    private static <T> List<T> getNumbered(JsonObject config, String prefix, Class<T> type) {
        List<T> devices = new ArrayList<>();
        for (String key : keys(config, Pattern.compile(prefix + "\\d+"))) {
            JsonObject device = new JsonObject();
            device.addProperty("num", index(key));
            device.add("value", config.get(key));
            devices.add(JsonUtils.fromJsonObject(device, type));
        }
        return devices;
    }

    /**
     * The keys that match, by name and then by index, so "scsi2" comes before "scsi10".
     */
    private static List<String> keys(JsonObject config, Pattern pattern) {
        return config.keySet().stream()
                .filter(key -> pattern.matcher(key).matches())
                .sorted(Comparator.comparing((String key) -> INDEX.matcher(key).replaceFirst(""))
                        .thenComparingInt(ProxmoxApiUtils::index))
                .collect(Collectors.toList());
    }

    private static int index(String key) {
        Matcher matcher = INDEX.matcher(key);
        return matcher.find() ? Integer.parseInt(matcher.group()) : 0;
    }
}
