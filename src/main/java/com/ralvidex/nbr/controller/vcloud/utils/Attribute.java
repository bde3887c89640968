/*
 * Each descriptor moves one named vim25 property by reflection: read finds a public getX or isX
 * method and turns the value into the message field's form with toField, and write finds a
 * one-argument setX and turns the field value back into the setter's parameter type with
 * fromField. backup copies a live object into a message builder, restore copies a message into a
 * vim25 object, and the two replicate methods copy only when the value differs from what the
 * current object already holds. Every entry point first asks applies whether the ticket's API
 * version has the property. The vApp descriptor overrides both directions, storing JSON and
 * rebuilding an add-or-edit spec.
 */
package com.ralvidex.nbr.controller.vcloud.utils;

import com.google.gson.Gson;
import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;
import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageOrBuilder;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.vcloud.backup.remote.protocol.VcloudBackup;
import com.vmware.vim25.ArrayUpdateOperation;
import com.vmware.vim25.ArrayUpdateSpec;
import com.vmware.vim25.VAppOvfSectionSpec;
import com.vmware.vim25.VAppProductSpec;
import com.vmware.vim25.VAppPropertySpec;
import com.vmware.vim25.VmConfigInfo;
import com.vmware.vim25.VmConfigSpec;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.IntFunction;
import java.util.function.Supplier;

/**
 * Copies the properties of vim25 objects (devices, backings, VM configs and config specs) to and
 * from the fields of the VcloudBackup messages, and between two vim25 objects. A descriptor names
 * a property as its getter and setter do ("CapacityInKB"), the message field that keeps it, and
 * the lowest API version that has it. A field keeps numbers, flags and strings as they are, an
 * enum as its wire value, and a data object (Description, VirtualDeviceConnectInfo) as a message
 * whose fields are named after its properties. An object without the property is left out.
 */
@SuppressWarnings("nls")
public final class Attribute {

    /**
     * The base descriptor handles plain properties; VAppConfigDescriptor overrides read and write
     * for the one property that needs a different stored form.
     */
    public static class VmwareAttributeDescriptor {

        private final String name;
        /**
         * Resolved by name once, when the descriptor is built, from the message type given to the
         * constructor.
         */
        private final Descriptors.FieldDescriptor field;
        /**
         * Null means the property exists in every API version.
         */
        private final String since;

        VmwareAttributeDescriptor(final Descriptors.Descriptor message, final String name, final String field,
                                  final String since) {
            this.name = name;
            this.field = message.findFieldByName(field);
            this.since = since;
        }

        public String getName() {
            return name;
        }

        /**
         * The object's property as the field's value, or null when it has none.
         */
        protected Object read(final Object source) throws ActionException {
            // get tries getX and then isX, so a missing property yields null and is left out;
            // toField then converts, for example a short property to an int field value.
            final Object value = get(source, name);
            return null == value ? null : toField(field, value);
        }

        /**
         * Sets the object's property from the field's value, when the object has that property.
         */
        protected void write(final Object target, final Object value) throws ActionException {
            // The setter is matched case-insensitively on its name and must take exactly one
            // argument; a target type without it is skipped with no error, which lets one
            // descriptor list serve many device classes.
            final Method setter = find(target.getClass(), "set", name, 1);
            if (null != setter) {
                invoke(setter, target, fromField(value, setter.getParameterTypes()[0]));
            }
        }

        /**
         * Sets the object's property from the field's value, as write does; current is the object
         * that already holds the property, or null.
         */
        protected void write(final Object target, final Object value, final Object current) throws ActionException {
            // The base class ignores current; only the vApp descriptor needs it to choose between
            // add and edit.
            write(target, value);
        }

        boolean applies(final String apiVersion) {
            // Example: since "5.5" with apiVersion "5.1" compares negative and the property is
            // skipped; with "6.7" it applies. An unknown (null) API version lets every property
            // through.
            return null == since || null == apiVersion || compareVersions(apiVersion, since) >= 0;
        }
    }

    /**
     * The vApp options: kept as the JSON of the VM's VmConfigInfo, restored into a config spec as a
     * VmConfigSpec that adds each product, property and OVF section, or edits the one that the current
     * VM already has under the same key.
     */
    private static final class VAppConfigDescriptor extends VmwareAttributeDescriptor {

        private static final Gson GSON = new Gson();

        VAppConfigDescriptor() {
            // No minimum version, so this descriptor applies to every API version.
            super(VcloudBackup.Vm.Config.getDescriptor(), "VAppConfig", "v_app_config", null);
        }

        @Override
        protected Object read(final Object source) throws ActionException {
            final Object value = get(source, getName());
            // The whole VmConfigInfo is serialized to JSON and stored as UTF-8 bytes, bypassing
            // toField, so the field holds one opaque blob rather than nested messages.
            return null == value ? null : ByteString.copyFromUtf8(GSON.toJson(value));
        }

        @Override
        protected void write(final Object target, final Object value) throws ActionException {
            // The restore path has no current VM, so every product, property and OVF section
            // becomes an add.
            write(target, value, null);
        }

        @Override
        protected void write(final Object target, final Object value, final Object current) throws ActionException {
            final Method setter = find(target.getClass(), "set", getName(), 1);
            if (null == setter) {
                return;
            }
            // The stored JSON is always decoded into VmConfigInfo first, whatever the target
            // expects.
            final VmConfigInfo info = GSON.fromJson(((ByteString) value).toStringUtf8(), VmConfigInfo.class);
            // When the target's setter takes the info type itself it is set directly; otherwise
            // the target is a config spec and needs a VmConfigSpec built below.
            if (setter.getParameterTypes()[0].isInstance(info)) {
                invoke(setter, target, info);
                return;
            }
            // Entries already present are taken from current's own vApp config, but only when it
            // really is a VmConfigInfo; otherwise nothing counts as present and all entries are
            // added.
            final Object existing = null == current ? null : get(current, getName());
            final VmConfigInfo present = existing instanceof VmConfigInfo ? (VmConfigInfo) existing : null;
            final VmConfigSpec spec = new VmConfigSpec();
            spec.setProduct(added(info.getProduct(), null == present ? null : present.getProduct(),
                    VAppProductSpec[]::new, VAppProductSpec::new, VAppProductSpec::setInfo));
            spec.setProperty(added(info.getProperty(), null == present ? null : present.getProperty(),
                    VAppPropertySpec[]::new, VAppPropertySpec::new, VAppPropertySpec::setInfo));
            spec.setOvfSection(added(info.getOvfSection(), null == present ? null : present.getOvfSection(),
                    VAppOvfSectionSpec[]::new, VAppOvfSectionSpec::new, VAppOvfSectionSpec::setInfo));
            // Scalar settings carry no add or edit operation and are copied as they are.
            spec.setIpAssignment(info.getIpAssignment());
            spec.setEula(info.getEula());
            spec.setOvfEnvironmentTransport(info.getOvfEnvironmentTransport());
            spec.setInstallBootRequired(info.isInstallBootRequired());
            spec.setInstallBootStopDelay(info.getInstallBootStopDelay());
            invoke(setter, target, spec);
        }

        /**
         * Builds one spec per info entry, in the same order. Null infos give null, so the spec
         * leaves that list untouched, and an empty array gives an empty array.
         */
        private static <I, S extends ArrayUpdateSpec> S[] added(final I[] infos, final I[] current,
                                                                 final IntFunction<S[]> array,
                                                                 final Supplier<S> spec,
                                                                 final BiConsumer<S, I> setInfo)
                throws ActionException {
            if (null == infos) {
                return null;
            }
            final S[] specs = array.apply(infos.length);
            for (int i = 0; i < infos.length; ++i) {
                specs[i] = spec.get();
                // Keys are read reflectively and compared with Objects.equals. Example: infos with
                // keys 1 and 2 and a current list holding key 2 give specs add(1) and edit(2).
                final Object key = get(infos[i], "Key");
                boolean exists = false;
                // Stops at the first match; null entries in the current list are passed over.
                for (int j = 0; null != current && j < current.length && false == exists; ++j) {
                    exists = null != current[j] && Objects.equals(key, get(current[j], "Key"));
                }
                specs[i].setOperation(exists ? ArrayUpdateOperation.edit : ArrayUpdateOperation.add);
                setInfo.accept(specs[i], infos[i]);
            }
            return specs;
        }
    }

    /**
     * The message types whose fields the three lists below name.
     */
    private static final Descriptors.Descriptor DEVICE = VcloudBackup.Vm.Device.getDescriptor();
    private static final Descriptors.Descriptor BACKING = VcloudBackup.Vm.Backing.getDescriptor();
    private static final Descriptors.Descriptor CONFIG = VcloudBackup.Vm.Config.getDescriptor();

    /**
     * Order is the order in which properties are copied. Names follow the vim25 accessors while
     * field names need not, as NumDisplays kept in displays shows; CapacityInBytes applies only
     * from API version 5.5.
     */
    public static final List<VmwareAttributeDescriptor> DEVICE_ATTRIBUTES = List.of(
            new VmwareAttributeDescriptor(DEVICE, "Key", "key", null),
            new VmwareAttributeDescriptor(DEVICE, "DeviceInfo", "device_info", null),
            new VmwareAttributeDescriptor(DEVICE, "ControllerKey", "controller_key", null),
            new VmwareAttributeDescriptor(DEVICE, "UnitNumber", "unit_number", null),
            new VmwareAttributeDescriptor(DEVICE, "Connectable", "connectable", null),
            new VmwareAttributeDescriptor(DEVICE, "CapacityInKB", "capacity_in_kb", null),
            new VmwareAttributeDescriptor(DEVICE, "CapacityInBytes", "capacity_in_bytes", "5.5"),
            new VmwareAttributeDescriptor(DEVICE, "MacAddress", "mac_address", null),
            new VmwareAttributeDescriptor(DEVICE, "AddressType", "address_type", null),
            new VmwareAttributeDescriptor(DEVICE, "WakeOnLanEnabled", "wake_on_lan_enabled", null),
            new VmwareAttributeDescriptor(DEVICE, "BusNumber", "bus_number", null),
            new VmwareAttributeDescriptor(DEVICE, "SharedBus", "shared_bus", null),
            new VmwareAttributeDescriptor(DEVICE, "VideoRamSizeInKB", "video_ram_size_in_kb", null),
            new VmwareAttributeDescriptor(DEVICE, "NumDisplays", "displays", null),
            new VmwareAttributeDescriptor(DEVICE, "UseAutoDetect", "use_auto_detect", null));

    /**
     * Sharing applies only from API version 6.0; the rest apply to every version.
     */
    public static final List<VmwareAttributeDescriptor> BACKING_ATTRIBUTES = List.of(
            new VmwareAttributeDescriptor(BACKING, "FileName", "file_name", null),
            new VmwareAttributeDescriptor(BACKING, "DiskMode", "disk_mode", null),
            new VmwareAttributeDescriptor(BACKING, "ThinProvisioned", "thin_provisioned", null),
            new VmwareAttributeDescriptor(BACKING, "EagerlyScrub", "eagerly_scrub", null),
            new VmwareAttributeDescriptor(BACKING, "Uuid", "uuid", null),
            new VmwareAttributeDescriptor(BACKING, "CompatibilityMode", "compatibility_mode", null),
            new VmwareAttributeDescriptor(BACKING, "Sharing", "sharing", "6.0"),
            new VmwareAttributeDescriptor(BACKING, "DeviceName", "device_name", null),
            new VmwareAttributeDescriptor(BACKING, "UseAutoDetect", "use_auto_detect", null),
            new VmwareAttributeDescriptor(BACKING, "Exclusive", "exclusive", null));

    /**
     * The vApp descriptor comes last, after the plain config properties.
     */
    public static final List<VmwareAttributeDescriptor> VM_ATTRIBUTES = List.of(
            new VmwareAttributeDescriptor(CONFIG, "Name", "name", null),
            new VmwareAttributeDescriptor(CONFIG, "GuestId", "guest_id", null),
            new VmwareAttributeDescriptor(CONFIG, "AlternateGuestName", "alternate_guest_name", null),
            new VmwareAttributeDescriptor(CONFIG, "Annotation", "annotation", null),
            new VmwareAttributeDescriptor(CONFIG, "Firmware", "firmware", null),
            new VmwareAttributeDescriptor(CONFIG, "MemoryHotAddEnabled", "memory_hot_add_enabled", null),
            new VmwareAttributeDescriptor(CONFIG, "CpuHotAddEnabled", "cpu_hot_add_enabled", null),
            new VmwareAttributeDescriptor(CONFIG, "CpuHotRemoveEnabled", "cpu_hot_remove_enabled", null),
            new VmwareAttributeDescriptor(CONFIG, "NestedHVEnabled", "nested_hv_enabled", "5.1"),
            new VmwareAttributeDescriptor(CONFIG, "SwapPlacement", "swap_placement", null),
            new VAppConfigDescriptor());

    private Attribute() {
    }

    /**
     * Copies the property from source to target unless current already holds it; true when
     * nothing was copied, because the values are the same or the source has none.
     */
    public static boolean replicateIfNeeded(final VmwareAttributeDescriptor attribute,
                                            final Object source,
                                            final Object current,
                                            final Object target,
                                            final com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket)
            throws ActionException {
        // A property the API version lacks counts as nothing to copy.
        if (false == attribute.applies(ticket.getApiVersion())) {
            return true;
        }
        final Object value = attribute.read(source);
        // Both sides are compared in field form, since read converts current the same way as
        // source; for the vApp descriptor that means comparing the JSON bytes. A source without
        // the property also counts as nothing to copy.
        if (null == value || (null != current && value.equals(attribute.read(current)))) {
            return true;
        }
        // current is passed along so the vApp descriptor can mark entries the current VM already
        // has as edits.
        attribute.write(target, value, current);
        return false;
    }

    /**
     * The same as replicateIfNeeded, from a backup message.
     */
    public static boolean replicateByBackupIfNeeded(final VmwareAttributeDescriptor attribute,
                                                    final MessageLite source,
                                                    final Object current,
                                                    final Object target,
                                                    final com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket)
            throws ActionException {
        // The source must also be a MessageOrBuilder; a null source still reaches the null check,
        // because casting null yields null.
        final MessageOrBuilder backup = (MessageOrBuilder) source;
        if (null == backup || false == attribute.applies(ticket.getApiVersion())
                || false == backup.hasField(attribute.field)) {
            return true;
        }
        final Object value = backup.getField(attribute.field);
        // The backup value is already in field form, so it compares directly with read(current).
        if (null != current && value.equals(attribute.read(current))) {
            return true;
        }
        attribute.write(target, value, current);
        return false;
    }

    public static void restore(final VmwareAttributeDescriptor attribute,
                               final MessageOrBuilder backup,
                               final Object target,
                               final com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket)
            throws ActionException {
        // Unlike the replicate methods, restore compares nothing and writes whenever the field was
        // recorded and the version applies.
        if (attribute.applies(ticket.getApiVersion()) && backup.hasField(attribute.field)) {
            attribute.write(target, backup.getField(attribute.field));
        }
    }

    public static void backup(final VmwareAttributeDescriptor attribute,
                              final Object source,
                              final Message.Builder backup,
                              final com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket)
            throws ActionException {
        if (attribute.applies(ticket.getApiVersion())) {
            final Object value = attribute.read(source);
            if (null != value) {
                // A missing property leaves the field unset, so hasField later tells a missing
                // property from a recorded one.
                backup.setField(attribute.field, value);
            }
        }
    }

    /**
     * The named property of the source as it is, or null when the source has none. An unknown
     * name, or a property that the API version lacks, throws.
     */
    public static Object extractAttribute(final List<VmwareAttributeDescriptor> attributes,
                                          final String name,
                                          final Object source,
                                          final String apiVersion)
            throws ActionException {
        // The lookup matches the descriptor's name exactly, case included, unlike the
        // case-insensitive method search.
        final VmwareAttributeDescriptor attribute = findAttribute(attributes, name);
        if (null == attribute) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT, "Unknown attribute " + name);
        }
        if (false == attribute.applies(apiVersion)) {
            throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED,
                    name + " needs API version " + attribute.since);
        }
        // Returns the raw vim25 value, not the converted field form that read gives.
        return get(source, name);
    }

    public static VmwareAttributeDescriptor findAttribute(final List<VmwareAttributeDescriptor> attributes,
                                                          final String name) {
        // The first descriptor with the name wins, so a repeated name in a list hides the later
        // entries.
        return attributes.stream().filter(attribute -> attribute.name.equals(name)).findFirst().orElse(null);
    }

    private static Object toField(final Descriptors.FieldDescriptor field, final Object value)
            throws ActionException {
        switch (field.getJavaType()) {
            case MESSAGE:
                final DynamicMessage.Builder message = DynamicMessage.newBuilder(field.getMessageType());
                for (Descriptors.FieldDescriptor part : field.getMessageType().getFields()) {
                    // Message part names lose their underscores so they match property accessors
                    // case-insensitively: a part named start_connected finds getStartConnected.
                    final Object partValue = get(value, part.getName().replace("_", ""));
                    if (null != partValue) {
                        // Nested data objects convert recursively, part by part, and parts the
                        // object lacks are left unset.
                        message.setField(part, toField(part, partValue));
                    }
                }
                return message.build();
            case INT:
                // Widens or narrows any numeric property to the field's width, for example a short
                // or Integer to an int field value.
                return ((Number) value).intValue();
            case LONG:
                return ((Number) value).longValue();
            case STRING:
                // An enum property is kept as its toString value, which fromField matches when
                // restoring.
                return value.toString();
            default:
                // Booleans and values already in the field's type pass through unchanged.
                return value;
        }
    }

    private static Object fromField(final Object value, final Class<?> type) throws ActionException {
        // A message becomes a fresh instance of the setter's parameter type, made with its
        // no-argument constructor; getAllFields lists only set fields, so unset parts keep the
        // instance's defaults.
        if (value instanceof Message) {
            final Object target = newInstance(type);
            for (Map.Entry<Descriptors.FieldDescriptor, Object> part : ((Message) value).getAllFields().entrySet()) {
                final Method setter = find(type, "set", part.getKey().getName().replace("_", ""), 1);
                if (null != setter) {
                    invoke(setter, target, fromField(part.getValue(), setter.getParameterTypes()[0]));
                }
            }
            return target;
        }
        if (type.isEnum()) {
            for (Object constant : type.getEnumConstants()) {
                // Enum constants are matched by toString, the inverse of the STRING case in
                // toField; a value that matches no constant throws INVALID_ARGUMENT.
                if (constant.toString().equals(value)) {
                    return constant;
                }
            }
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT,
                    "No " + type.getSimpleName() + " " + value);
        }
        if (type == int.class || type == Integer.class) {
            return ((Number) value).intValue();
        }
        // Protobuf has no short type, so an int field value is narrowed here for a short setter.
        if (type == short.class || type == Short.class) {
            return ((Number) value).shortValue();
        }
        if (type == long.class || type == Long.class) {
            return ((Number) value).longValue();
        }
        // Strings, booleans and values already of the right type are returned as they are.
        return value;
    }

    private static Object get(final Object source, final String name) throws ActionException {
        // The get form is tried first; a boolean property may only have an is accessor.
        final Method getter = find(source.getClass(), "get", name, 0);
        if (null != getter) {
            return invoke(getter, source);
        }
        final Method flag = find(source.getClass(), "is", name, 0);
        return null == flag ? null : invoke(flag, source);
    }

    /**
     * The public method named prefix + name, in any case, with that many parameters.
     */
    private static Method find(final Class<?> type, final String prefix, final String name, final int parameters) {
        // getMethods includes inherited public methods, and the first one whose name and parameter
        // count fit is returned.
        for (Method method : type.getMethods()) {
            if (method.getParameterCount() == parameters && method.getName().equalsIgnoreCase(prefix + name)) {
                return method;
            }
        }
        return null;
    }

    private static Object invoke(final Method method, final Object target, final Object... args)
            throws ActionException {
        try {
            return method.invoke(target, args);
        } catch (IllegalAccessException | InvocationTargetException ex) {
            // An exception thrown by the getter or setter itself arrives wrapped in
            // InvocationTargetException and becomes INTERNAL_ERROR as well.
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
        }
    }

    private static Object newInstance(final Class<?> type) throws ActionException {
        try {
            // The type needs a no-argument constructor that is accessible; otherwise the failure
            // surfaces as INTERNAL_ERROR.
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
        }
    }

    /**
     * Compares dotted version numbers part by part, so "10.0" comes after "5.5".
     */
    private static int compareVersions(final String left, final String right) {
        // Missing parts count as 0, so "6" equals "6.0". Example: "6.7" against "6.0" is equal on
        // 6, then 7 beats 0 and the result is positive. Each part goes through Integer.parseInt,
        // so a part that is not a plain integer throws NumberFormatException.
        final String[] a = left.split("\\.");
        final String[] b = right.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); ++i) {
            final int result = Integer.compare(i < a.length ? Integer.parseInt(a[i]) : 0,
                    i < b.length ? Integer.parseInt(b[i]) : 0);
            if (0 != result) {
                return result;
            }
        }
        return 0;
    }
}
