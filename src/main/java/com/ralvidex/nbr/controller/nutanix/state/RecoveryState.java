package com.ralvidex.nbr.controller.nutanix.state;

import java.util.EnumMap;
import java.util.Map;

/**
 * The state of a Nutanix restore: the settings that the restore defers until the VM exists, kept
 * by kind for the step that applies them.
 */
public class RecoveryState {

    public enum RecoverConfigTypeEnum {
        VM_FEATURES, AFFINITY, GUEST_TOOL, BOOT, MACHINE_TYPE
    }

    private final Map<RecoverConfigTypeEnum, Object> recoverConfigs = new EnumMap<>(RecoverConfigTypeEnum.class);

    public void addRecoverConfigs(RecoverConfigTypeEnum type, Object config) {
        recoverConfigs.put(type, config);
    }

    public Map<RecoverConfigTypeEnum, Object> getRecoverConfigs() {
        return recoverConfigs;
    }
}
