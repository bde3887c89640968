package com.ralvidex.nbr.controller.vme.utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.company.product.libs.vme.model.NetworkDto;
import com.company.product.libs.vme.model.NetworkInterfaceDto;
import com.company.product.libs.vme.service.VmeService;

/**
 * The IP settings of a VM's network interfaces: captured with its backup, and requested again for
 * the recovered VM where the target network can hold them.
 */
public final class NicIpSettings {

    private static final String IP_MODE = "ipMode";
    private static final String IP_ADDRESS = "ipAddress";
    private static final String STATIC_MODE = "static";
    private static final String DHCP_MODE = "dhcp";

    private NicIpSettings() {
    }

    /**
     * What was asked for one NIC of the recovered VM.
     */
    public static final class RequestedNic {

        private final String macAddress;
        private final String ipMode;
        private final String ipAddress;
        // Set when the manager rejected the IP settings and the VM was created without them.
        private boolean ipSettingsDropped;

        private RequestedNic(String macAddress, String ipMode, String ipAddress) {
            this.macAddress = macAddress;
            this.ipMode = ipMode;
            this.ipAddress = ipAddress;
        }

        public String getMacAddress() {
            return macAddress;
        }

        public String getIpMode() {
            return ipMode;
        }

        public String getIpAddress() {
            return ipAddress;
        }

        public boolean isIpSettingsDropped() {
            return ipSettingsDropped;
        }
    }

    static void capture(Map<String, Object> nicEntry, NetworkInterfaceDto nic) {
        if (null != nic.getIpMode()) {
            nicEntry.put(IP_MODE, nic.getIpMode());
        }
        if (null != nic.getIpAddress()) {
            nicEntry.put(IP_ADDRESS, nic.getIpAddress());
        }
    }

    /**
     * Whether a backed-up NIC has a static address, which is kept only where the target network's
     * range holds it.
     */
    static boolean needsTargetNetworks(Map<?, ?> source) {
        if (source.get("nics") instanceof List) {
            for (Object element : (List<?>) source.get("nics")) {
                if (element instanceof Map<?, ?> nic && null != staticAddress(nic)) {
                    return true;
                }
            }
        }
        return false;
    }

    static Map<Long, NetworkDto> targetNetworks(VmeService service) throws Exception {
        Map<Long, NetworkDto> networks = new LinkedHashMap<>();
        for (NetworkDto network : service.listNetworks()) {
            if (null != network.getId()) {
                networks.putIfAbsent(network.getId(), network);
            }
        }
        return networks;
    }

    /**
     * Writes the source NIC's IP mode and static address into the create entry. A static address
     * outside the target network's range, or a static mode without an address, is requested as
     * DHCP.
     */
    static RequestedNic request(Map<?, ?> sourceNic, int sourcePosition, Map<String, Object> networkInterface,
            String requestedMac, Long networkId, Map<Long, NetworkDto> targetNetworks) {
        Object mode = sourceNic.get(IP_MODE);
        String ipMode = mode instanceof String && !((String) mode).isEmpty() ? (String) mode : null;
        String ipAddress = null;
        if (STATIC_MODE.equalsIgnoreCase(ipMode)) {
            ipAddress = staticAddress(sourceNic);
            NetworkDto network = null != targetNetworks ? targetNetworks.get(networkId) : null;
            if (null == ipAddress || (null != network && !inRange(ipAddress, network.getCidr()))) {
                ipMode = DHCP_MODE;
                ipAddress = null;
            }
        }
        if (null != ipMode) {
            networkInterface.put(IP_MODE, ipMode);
        }
        if (null != ipAddress) {
            networkInterface.put(IP_ADDRESS, ipAddress);
        }
        return new RequestedNic(requestedMac, ipMode, ipAddress);
    }

    /**
     * Removes the IP settings from the create entries and marks the NICs that had them.
     *
     * @return whether any entry had IP settings
     */
    static boolean withoutIpSettings(List<Map<String, Object>> networkInterfaces, List<RequestedNic> requested) {
        boolean stripped = false;
        for (Map<String, Object> networkInterface : networkInterfaces) {
            boolean hadMode = null != networkInterface.remove(IP_MODE);
            boolean hadAddress = null != networkInterface.remove(IP_ADDRESS);
            stripped |= hadMode || hadAddress;
        }
        if (stripped && null != requested) {
            for (RequestedNic nic : requested) {
                nic.ipSettingsDropped = null != nic.ipMode;
            }
        }
        return stripped;
    }

    private static String staticAddress(Map<?, ?> nic) {
        Object address = nic.get(IP_ADDRESS);
        return STATIC_MODE.equalsIgnoreCase(String.valueOf(nic.get(IP_MODE))) && address instanceof String
                && !((String) address).isEmpty() ? (String) address : null;
    }

    /**
     * Whether an IPv4 address lies in a CIDR range; true where either cannot be read, so the
     * manager decides.
     */
    private static boolean inRange(String address, String cidr) {
        String[] range = null != cidr ? cidr.split("/") : new String[0];
        Long network = range.length == 2 ? ipv4(range[0]) : null;
        Long host = ipv4(address);
        if (null == network || null == host || !range[1].matches("\\d+") || Integer.parseInt(range[1]) > 32) {
            return true;
        }
        long mask = 0xFFFFFFFFL << (32 - Integer.parseInt(range[1])) & 0xFFFFFFFFL;
        return (network & mask) == (host & mask);
    }

    private static Long ipv4(String text) {
        String[] octets = text.split("\\.");
        if (octets.length != 4) {
            return null;
        }
        long value = 0L;
        for (String octet : octets) {
            if (!octet.matches("\\d{1,3}") || Integer.parseInt(octet) > 255) {
                return null;
            }
            value = value << 8 | Integer.parseInt(octet);
        }
        return value;
    }
}
