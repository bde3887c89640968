package com.ralvidex.nbr.controller.vme.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.company.product.libs.vme.model.InstanceDto;
import com.company.product.libs.vme.model.PortDto;

/**
 * The Ports entries of an instance: captured with its backup and requested again for the
 * recovered VM.
 */
public final class PortSettings {

    private PortSettings() {
    }

    /**
     * The instance's ports as {name, port, lb} entries, or null when it exposes none.
     */
    static List<Map<String, Object>> capture(InstanceDto instance) {
        List<Map<String, Object>> ports = new ArrayList<>();
        if (null != instance.getPorts()) {
            for (PortDto port : instance.getPorts()) {
                if (null != port && null != port.getPort()) {
                    ports.add(entry(port.getName(), port.getPort().longValue(), port.getLb()));
                }
            }
        }
        return ports.isEmpty() ? null : ports;
    }

    /**
     * The create request's Ports entries for the backed-up ones, or null when there are none.
     */
    static List<Map<String, Object>> request(Map<?, ?> source) {
        List<Map<String, Object>> ports = new ArrayList<>();
        if (source.get("ports") instanceof List) {
            for (Object element : (List<?>) source.get("ports")) {
                // An entry without a port number cannot be exposed again.
                if (element instanceof Map<?, ?> port && port.get("port") instanceof Number number) {
                    ports.add(entry(port.get("name"), number.longValue(), port.get("lb")));
                }
            }
        }
        return ports.isEmpty() ? null : ports;
    }

    private static Map<String, Object> entry(Object name, long port, Object lb) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("name", name);
        entry.put("port", port);
        entry.put("lb", lb);
        return entry;
    }
}
