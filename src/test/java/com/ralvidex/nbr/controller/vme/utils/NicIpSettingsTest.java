package com.ralvidex.nbr.controller.vme.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.company.product.libs.vme.model.NetworkDto;
import com.company.product.libs.vme.util.JsonUtils;

class NicIpSettingsTest {

    @Test
    void requestKeepsAStaticAddressOnlyInsideTheTargetNetwork() {
        Map<Long, NetworkDto> networks = Map.of(
                5L, JsonUtils.fromJson("{\"id\": 5, \"cidr\": \"10.0.0.0/24\"}", NetworkDto.class),
                6L, JsonUtils.fromJson("{\"id\": 6, \"cidr\": \"192.168.1.0/24\"}", NetworkDto.class));
        Map<String, Object> source = Map.of("ipMode", "static", "ipAddress", "10.0.0.5");
        Map<String, Object> inside = new LinkedHashMap<>();
        Map<String, Object> outside = new LinkedHashMap<>();
        NicIpSettings.request(source, 0, inside, null, 5L, networks);
        NicIpSettings.request(source, 0, outside, null, 6L, networks);
        assertEquals(Map.of("ipMode", "static", "ipAddress", "10.0.0.5"), inside);
        assertEquals(Map.of("ipMode", "dhcp"), outside);
    }
}
