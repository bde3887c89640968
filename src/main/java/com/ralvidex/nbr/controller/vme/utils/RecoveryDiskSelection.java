package com.ralvidex.nbr.controller.vme.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The backed-up disks a recovery restores, and where.
 */
public final class RecoveryDiskSelection {

    private RecoveryDiskSelection() {
    }

    /**
     * The canonical text of a captured disk id or device name: null for null or empty, and a whole
     * number without a fraction, so that a JSON 1.0 gives "1".
     */
    static String identifierKey(Object value) {
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            if (number == Math.rint(number) && !Double.isInfinite(number)) {
                return String.valueOf(((Number) value).longValue());
            }
        }
        String text = null != value ? String.valueOf(value) : null;
        return null == text || text.isEmpty() ? null : text;
    }

    /**
     * The job's choice: each selected disk, by its captured id or device name, with its target
     * datastore, a datastore unique id or a numeric id.
     */
    public static final class Selection {

        private final Map<String, String> datastores = new LinkedHashMap<>();

        public Selection(Map<?, String> datastoresByDisk) {
            datastoresByDisk.forEach((disk, datastore) -> datastores.put(identifierKey(disk), datastore));
        }

        public int size() {
            return datastores.size();
        }

        public boolean isSelected(String id, String label) {
            return null != key(id, label);
        }

        public String datastoreFor(String id, String label) {
            String key = key(id, label);
            return null != key ? datastores.get(key) : null;
        }

        // The id is looked up before the label.
        private String key(String id, String label) {
            if (null != id && datastores.containsKey(id)) {
                return id;
            }
            return null != label && datastores.containsKey(label) ? label : null;
        }
    }
}
