package com.ralvidex.nbr.controller.hyperv.utils;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.utils.Attribute.OperationTicket;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.List;
import java.util.Objects;

/**
 * Copies the listed properties of Hyper-V settings objects, read and written through their
 * getters and setters, into the backup messages, back from them, or from one object onto another
 * where the value differs. A property is copied only when the source has it and its value is
 * not null, and only on hosts whose namespace has it.
 */
@SuppressWarnings("nls")
public class Attribute {

    private enum Kind {
        /** Copied every way. */
        VALUE,
        /** The object's own key: kept in a backup only, never written onto another object. */
        KEY,
        /** A reference to another object: kept in a backup as that object's InstanceID only. */
        REFERENCE
    }

    /**
     * A WMI property, the backup field that keeps it and the lowest namespace that has it (null
     * for every namespace).
     */
    public static class HypervAttributeDescriptor {
        private final String property;
        private final String field;
        private final String apiVersion;
        private final Kind kind;

        private HypervAttributeDescriptor(String property, String field, String apiVersion, Kind kind) {
            this.property = property;
            this.field = field;
            this.apiVersion = apiVersion;
            this.kind = kind;
        }

        /**
         * The namespaces are named so that a newer one sorts after an older one, e.g.
         * "virtualization/v2" before "virtualization/v2.2012R2" before "virtualization/v2.2016".
         */
        private boolean isSupported(OperationTicket ticket) {
            return null == apiVersion || (null != ticket.getApiVersion() && ticket.getApiVersion().compareTo(apiVersion) >= 0);
        }
    }

    /**
     * Read from the VM itself.
     */
    public static final List<HypervAttributeDescriptor> VM_ONLY_ATTRIBUTES = List.of(
            new HypervAttributeDescriptor("VirtualSystemSubType", "virtual_system_sub_type", null, Kind.VALUE));

    /**
     * Read from the snapshot when there is one.
     */
    public static final List<HypervAttributeDescriptor> VM_SNAPSHOT_ATTRIBUTES = List.of(
            new HypervAttributeDescriptor("VirtualNumaEnabled", "virtual_numa_enabled", null, Kind.VALUE),
            new HypervAttributeDescriptor("NetworkBootPreferredProtocol", "network_boot_preferred_protocol", "virtualization/v2.2016", Kind.VALUE));

    public static final List<HypervAttributeDescriptor> RESOURCE_ATTRIBUTES = List.of(
            new HypervAttributeDescriptor("InstanceID", "instance_id", null, Kind.KEY),
            new HypervAttributeDescriptor("Parent", "parent", null, Kind.REFERENCE),
            new HypervAttributeDescriptor("ResourceType", "resource_type", null, Kind.VALUE),
            new HypervAttributeDescriptor("ResourceSubType", "resource_sub_type", null, Kind.VALUE),
            new HypervAttributeDescriptor("OtherResourceType", "other_resource_type", null, Kind.VALUE),
            new HypervAttributeDescriptor("Address", "address", null, Kind.VALUE),
            new HypervAttributeDescriptor("AddressOnParent", "address_on_parent", null, Kind.VALUE),
            new HypervAttributeDescriptor("ElementName", "element_name", null, Kind.VALUE),
            new HypervAttributeDescriptor("VirtualQuantity", "virtual_quantity", null, Kind.VALUE),
            new HypervAttributeDescriptor("DynamicMemoryEnabled", "dynamic_memory_enabled", null, Kind.VALUE));

    /**
     * Boot entries and the feature settings of network connections (VLAN, offload).
     */
    public static final List<HypervAttributeDescriptor> SETTING_ATTRIBUTES = List.of(
            new HypervAttributeDescriptor("BootSourceType", "boot_source_type", null, Kind.VALUE),
            new HypervAttributeDescriptor("FirmwareDevicePath", "firmware_device_path", null, Kind.VALUE),
            new HypervAttributeDescriptor("OperationMode", "operation_mode", null, Kind.VALUE),
            new HypervAttributeDescriptor("AccessVlanId", "access_vlan_id", null, Kind.VALUE),
            new HypervAttributeDescriptor("VMQOffloadWeight", "vmq_offload_weight", null, Kind.VALUE),
            new HypervAttributeDescriptor("IOVOffloadWeight", "iov_offload_weight", null, Kind.VALUE));

    /**
     * Writes the property of the source object into the backup message.
     */
    public static void backup(HypervAttributeDescriptor attribute, Object source, Message.Builder target, OperationTicket ticket) throws ActionException {
        Object value = attribute.isSupported(ticket) ? get(attribute, source) : null;
        if (Kind.REFERENCE == attribute.kind && null != value) {
            value = StringUtils.extractParentId((String) value);
        }
        FieldDescriptor field = target.getDescriptorForType().findFieldByName(attribute.field);
        if (null != value && null != field) {
            switch (field.getJavaType()) {
                case INT:
                    value = convert(value, Integer.class);
                    break;
                case LONG:
                    value = convert(value, Long.class);
                    break;
                case STRING:
                    value = value.toString();
                    break;
                default:
                    break;
            }
            target.setField(field, value);
        }
    }

    /**
     * Writes the backed-up value, when the message has one, onto the target object.
     */
    public static void restore(HypervAttributeDescriptor attribute, MessageOrBuilder source, Object target, OperationTicket ticket) throws ActionException {
        Object value = fromBackup(attribute, source, ticket);
        if (null != value) {
            set(attribute, target, value);
        }
    }

    /**
     * Returns true when current (if given) already holds the source's value; otherwise writes
     * the value onto target and returns false. A null current means everything is copied.
     */
    public static boolean replicateIfNeeded(HypervAttributeDescriptor attribute, Object source, Object current, Object target, OperationTicket ticket) throws ActionException {
        Object value = Kind.VALUE == attribute.kind && attribute.isSupported(ticket) ? get(attribute, source) : null;
        return copyIfNeeded(attribute, value, current, target);
    }

    /**
     * As replicateIfNeeded, from a backup message; a null message has nothing to copy.
     */
    public static boolean replicateByBackupIfNeeded(HypervAttributeDescriptor attribute, MessageOrBuilder source, Object current, Object target, OperationTicket ticket) throws ActionException {
        return copyIfNeeded(attribute, fromBackup(attribute, source, ticket), current, target);
    }

    private static Object fromBackup(HypervAttributeDescriptor attribute, MessageOrBuilder source, OperationTicket ticket) {
        if (null == source || Kind.VALUE != attribute.kind || false == attribute.isSupported(ticket)) {
            return null;
        }
        FieldDescriptor field = source.getDescriptorForType().findFieldByName(attribute.field);
        return null != field && source.hasField(field) ? source.getField(field) : null;
    }

    private static boolean copyIfNeeded(HypervAttributeDescriptor attribute, Object value, Object current, Object target) throws ActionException {
        if (null == value) {
            return true;
        }
        Method getter = null == current ? null : getter(attribute, current);
        if (null != getter && Objects.equals(convert(value, getter.getReturnType()), invoke(getter, current))) {
            return true;
        }
        set(attribute, target, value);
        return false;
    }

    private static Method getter(HypervAttributeDescriptor attribute, Object object) {
        try {
            return object.getClass().getMethod("get" + attribute.property);
        } catch (NoSuchMethodException ex) {
            return null;
        }
    }

    private static Object get(HypervAttributeDescriptor attribute, Object object) throws ActionException {
        Method getter = getter(attribute, object);
        return null == getter ? null : invoke(getter, object);
    }

    private static void set(HypervAttributeDescriptor attribute, Object object, Object value) throws ActionException {
        for (Method setter : object.getClass().getMethods()) {
            if (setter.getName().equals("set" + attribute.property) && 1 == setter.getParameterCount()) {
                invoke(setter, object, convert(value, setter.getParameterTypes()[0]));
                return;
            }
        }
    }

    private static Object invoke(Method method, Object object, Object... args) throws ActionException {
        try {
            return method.invoke(object, args);
        } catch (IllegalAccessException | InvocationTargetException ex) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
        }
    }

    /**
     * Numbers are converted between the widths of WMI properties and backup fields.
     */
    private static Object convert(Object value, Class<?> type) {
        if (value instanceof Number) {
            Number number = (Number) value;
            if (int.class == type || Integer.class == type) {
                return number.intValue();
            }
            if (long.class == type || Long.class == type) {
                return number.longValue();
            }
            if (BigInteger.class == type) {
                return BigInteger.valueOf(number.longValue());
            }
        }
        return value;
    }
}
