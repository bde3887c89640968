// Stand-in for the AWS EC2 service: an in-memory Ec2Client that keeps instances, volumes, snapshots, images and network
// interfaces, and applies each change at once (no pending states), so the controller's EC2 code runs here.
// Only the calls the controller makes are served; every other Ec2Client method keeps the interface's default.
package com.ralvidex.nbr.stubs.ec2;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import software.amazon.awssdk.awscore.exception.AwsErrorDetails;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.*;

/**
 * Keeps each resource type in an insertion-ordered map keyed by its id. Every change rebuilds the
 * stored SDK object with toBuilder and puts the copy back in place of the old one. A single
 * counter, next, feeds both the hex part of new ids and the numbers behind each network
 * interface's address and MAC. Images must be added with put before runInstances can name them. An
 * unknown id raises an Ec2Exception with status 400 and the EC2 error code given to find.
 */
@SuppressWarnings("nls")
public class InMemoryEc2Client implements Ec2Client {

    private final Map<String, Instance> instances = new LinkedHashMap<>();
    private final Map<String, Volume> volumes = new LinkedHashMap<>();
    private final Map<String, Snapshot> snapshots = new LinkedHashMap<>();
    private final Map<String, Image> images = new LinkedHashMap<>();
    private final Map<String, NetworkInterface> nics = new LinkedHashMap<>();
    private final Map<String, Map<InstanceAttributeName, String>> attributes = new HashMap<>();
    private final String availabilityZone;
    private int next;

    /**
     * The zone is where instances start when a request names none.
     */
    public InMemoryEc2Client(String availabilityZone) {
        this.availabilityZone = availabilityZone;
    }

    /** Adds a volume the account already holds. */
    public void put(Volume volume) {
        volumes.put(volume.volumeId(), volume);
    }

    /** Adds a snapshot the account already holds. */
    public void put(Snapshot snapshot) {
        snapshots.put(snapshot.snapshotId(), snapshot);
    }

    /** Adds an image the region already offers, such as a kernel. */
    public void put(Image image) {
        images.put(image.imageId(), image);
    }

    @Override
    public String serviceName() {
        return SERVICE_NAME;
    }

    @Override
    public void close() {
    }

    @Override
    public RunInstancesResponse runInstances(RunInstancesRequest request) {
        Image image = find(images, request.imageId(), "InvalidAMIID.NotFound");
        String id = id("i-");
        Placement.Builder placement = (null == request.placement()) ? Placement.builder() : request.placement().toBuilder();
        if (null == placement.build().availabilityZone()) {
            placement.availabilityZone(availabilityZone);
        }
        String zone = placement.build().availabilityZone();

        // The image's block devices, each replaced by the request's mapping for the same device.
        Map<String, BlockDeviceMapping> devices = new LinkedHashMap<>();
        image.blockDeviceMappings().forEach(mapping -> devices.put(mapping.deviceName(), mapping));
        request.blockDeviceMappings().forEach(mapping -> devices.put(mapping.deviceName(), mapping));
        List<InstanceBlockDeviceMapping> disks = new ArrayList<>();
        for (BlockDeviceMapping mapping : devices.values()) {
            if (null != mapping.ebs()) {
                Volume volume = newVolume(mapping.ebs(), zone);
                disks.add(attached(mapping.deviceName(), volume.volumeId(), !Boolean.FALSE.equals(mapping.ebs().deleteOnTermination())));
            }
        }

        // Without a NIC in the request, the instance gets one with the request's group ids.
        List<InstanceNetworkInterfaceSpecification> specs = request.networkInterfaces().isEmpty()
                ? List.of(InstanceNetworkInterfaceSpecification.builder().deviceIndex(0).groups(request.securityGroupIds()).build())
                : request.networkInterfaces();
        List<InstanceNetworkInterface> links = new ArrayList<>();
        for (InstanceNetworkInterfaceSpecification spec : specs) {
            NetworkInterface nic = newNic(spec, id, zone);
            links.add(InstanceNetworkInterface.builder().networkInterfaceId(nic.networkInterfaceId())
                    .privateIpAddress(nic.privateIpAddress()).privateDnsName(nic.privateDnsName())
                    .subnetId(nic.subnetId()).build());
        }

        Instance instance = Instance.builder().instanceId(id).imageId(image.imageId())
                .instanceType(request.instanceTypeAsString()).keyName(request.keyName()).clientToken(request.clientToken())
                .architecture(image.architectureAsString()).virtualizationType(image.virtualizationTypeAsString())
                .hypervisor(image.hypervisorAsString()).kernelId(image.kernelId()).ramdiskId(image.ramdiskId())
                .enaSupport(image.enaSupport()).sriovNetSupport(image.sriovNetSupport())
                .rootDeviceName(image.rootDeviceName()).rootDeviceType(DeviceType.EBS).amiLaunchIndex(0)
                .placement(placement.build()).state(state(InstanceStateName.RUNNING)).sourceDestCheck(true)
                .blockDeviceMappings(disks).networkInterfaces(links).subnetId(links.get(0).subnetId())
                .privateIpAddress(links.get(0).privateIpAddress()).privateDnsName(links.get(0).privateDnsName())
                .build();
        instances.put(id, instance);

        Map<InstanceAttributeName, String> values = new EnumMap<>(InstanceAttributeName.class);
        values.put(InstanceAttributeName.USER_DATA, request.userData());
        values.put(InstanceAttributeName.INSTANCE_INITIATED_SHUTDOWN_BEHAVIOR,
                (null == request.instanceInitiatedShutdownBehavior()) ? "stop" : request.instanceInitiatedShutdownBehaviorAsString());
        attributes.put(id, values);

        return RunInstancesResponse.builder().reservationId(reservation(id)).instances(instance).build();
    }

    @Override
    public DescribeInstancesResponse describeInstances(DescribeInstancesRequest request) {
        request.instanceIds().forEach(id -> find(instances, id, "InvalidInstanceID.NotFound"));
        List<Reservation> found = new ArrayList<>();
        for (Instance instance : instances.values()) {
            if ((request.instanceIds().isEmpty() || request.instanceIds().contains(instance.instanceId()))
                    && matches(request.filters(), name -> switch (name) {
                        case "instance-id" -> instance.instanceId();
                        // Only the instance-id filter is served, and values must match exactly;
                        // any other name throws. EC2 itself accepts many more filter names, such
                        // as tag or instance-state-name filters.
                        default -> throw unknownFilter(name);
                    })) {
                found.add(Reservation.builder().reservationId(reservation(instance.instanceId())).instances(instance).build());
            }
        }
        return DescribeInstancesResponse.builder().reservations(found).build();
    }

    /**
     * Running instances pass both status checks at once; other instances have no status.
     */
    @Override
    public DescribeInstanceStatusResponse describeInstanceStatus(DescribeInstanceStatusRequest request) {
        request.instanceIds().forEach(id -> find(instances, id, "InvalidInstanceID.NotFound"));
        InstanceStatusSummary ok = InstanceStatusSummary.builder().status(SummaryStatus.OK)
                .details(InstanceStatusDetails.builder().name(StatusName.REACHABILITY).status(StatusType.PASSED).build())
                .build();
        List<InstanceStatus> found = new ArrayList<>();
        for (Instance instance : instances.values()) {
            if ((request.instanceIds().isEmpty() || request.instanceIds().contains(instance.instanceId()))
                    && (InstanceStateName.RUNNING == instance.state().name())) {
                found.add(InstanceStatus.builder().instanceId(instance.instanceId())
                        .availabilityZone(instance.placement().availabilityZone()).instanceState(instance.state())
                        .systemStatus(ok).instanceStatus(ok).build());
            }
        }
        return DescribeInstanceStatusResponse.builder().instanceStatuses(found).build();
    }

    @Override
    public DescribeInstanceAttributeResponse describeInstanceAttribute(DescribeInstanceAttributeRequest request) {
        Instance instance = find(instances, request.instanceId(), "InvalidInstanceID.NotFound");
        DescribeInstanceAttributeResponse.Builder response = DescribeInstanceAttributeResponse.builder().instanceId(instance.instanceId());
        switch (request.attribute()) {
            case USER_DATA:
                return response.userData(AttributeValue.builder()
                        .value(attributes.get(instance.instanceId()).get(InstanceAttributeName.USER_DATA)).build()).build();
            case INSTANCE_INITIATED_SHUTDOWN_BEHAVIOR:
                return response.instanceInitiatedShutdownBehavior(AttributeValue.builder()
                        .value(attributes.get(instance.instanceId()).get(InstanceAttributeName.INSTANCE_INITIATED_SHUTDOWN_BEHAVIOR))
                        .build()).build();
            case SOURCE_DEST_CHECK:
                return response.sourceDestCheck(AttributeBooleanValue.builder().value(instance.sourceDestCheck()).build()).build();
            // Only user data, shutdown behavior and the source/destination check are answered
            // here. EC2 also reports attributes such as the instance type or
            // disableApiTermination.
            default:
                throw error("InvalidParameterValue", "The attribute " + request.attributeAsString() + " is not kept here");
        }
    }

    @Override
    public ModifyInstanceAttributeResponse modifyInstanceAttribute(ModifyInstanceAttributeRequest request) {
        Instance instance = find(instances, request.instanceId(), "InvalidInstanceID.NotFound");
        // Only the source/destination check and each disk's delete-on-termination flag are
        // changed; every other field of the request is ignored. EC2 also changes attributes such
        // as the instance type or user data.
        Instance.Builder changed = instance.toBuilder();
        if (null != request.sourceDestCheck()) {
            changed.sourceDestCheck(request.sourceDestCheck().value());
        }
        List<InstanceBlockDeviceMapping> disks = new ArrayList<>();
        for (InstanceBlockDeviceMapping disk : instance.blockDeviceMappings()) {
            InstanceBlockDeviceMappingSpecification spec = request.blockDeviceMappings().stream()
                    .filter(val -> val.deviceName().equals(disk.deviceName()) && (null != val.ebs())).findFirst().orElse(null);
            disks.add((null == spec) ? disk : disk.toBuilder()
                    .ebs(disk.ebs().toBuilder().deleteOnTermination(spec.ebs().deleteOnTermination()).build()).build());
        }
        instances.put(instance.instanceId(), changed.blockDeviceMappings(disks).build());
        return ModifyInstanceAttributeResponse.builder().build();
    }

    @Override
    public StartInstancesResponse startInstances(StartInstancesRequest request) {
        return StartInstancesResponse.builder().startingInstances(request.instanceIds().stream()
                .map(id -> change(id, InstanceStateName.STOPPED, InstanceStateName.RUNNING)).collect(Collectors.toList())).build();
    }

    @Override
    public StopInstancesResponse stopInstances(StopInstancesRequest request) {
        return StopInstancesResponse.builder().stoppingInstances(request.instanceIds().stream()
                .map(id -> change(id, InstanceStateName.RUNNING, InstanceStateName.STOPPED)).collect(Collectors.toList())).build();
    }

    /**
     * Deletes the volumes and NICs marked delete-on-termination; the other volumes become
     * available.
     */
    @Override
    public TerminateInstancesResponse terminateInstances(TerminateInstancesRequest request) {
        List<InstanceStateChange> changes = new ArrayList<>();
        for (String id : request.instanceIds()) {
            Instance instance = find(instances, id, "InvalidInstanceID.NotFound");
            for (InstanceBlockDeviceMapping disk : instance.blockDeviceMappings()) {
                if (Boolean.TRUE.equals(disk.ebs().deleteOnTermination())) {
                    volumes.remove(disk.ebs().volumeId());
                } else {
                    volumes.computeIfPresent(disk.ebs().volumeId(), (key, volume) -> volume.toBuilder().state(VolumeState.AVAILABLE).build());
                }
            }
            for (InstanceNetworkInterface link : instance.networkInterfaces()) {
                NetworkInterface nic = nics.remove(link.networkInterfaceId());
                if (!Boolean.TRUE.equals(nic.attachment().deleteOnTermination())) {
                    nics.put(nic.networkInterfaceId(), nic.toBuilder().attachment((NetworkInterfaceAttachment) null)
                            .status(NetworkInterfaceStatus.AVAILABLE).build());
                }
            }
            instances.put(id, instance.toBuilder().blockDeviceMappings(List.of()).networkInterfaces(List.of()).build());
            changes.add(change(id, null, InstanceStateName.TERMINATED));
        }
        return TerminateInstancesResponse.builder().terminatingInstances(changes).build();
    }

    @Override
    public AttachVolumeResponse attachVolume(AttachVolumeRequest request) {
        Instance instance = find(instances, request.instanceId(), "InvalidInstanceID.NotFound");
        Volume volume = find(volumes, request.volumeId(), "InvalidVolume.NotFound");
        if (VolumeState.AVAILABLE != volume.state()) {
            throw error("VolumeInUse", "The volume " + volume.volumeId() + " is " + volume.stateAsString());
        }
        if (instance.blockDeviceMappings().stream().anyMatch(disk -> disk.deviceName().equals(request.device()))) {
            throw error("InvalidParameterValue", "The device " + request.device() + " is already in use");
        }
        List<InstanceBlockDeviceMapping> disks = new ArrayList<>(instance.blockDeviceMappings());
        disks.add(attached(request.device(), volume.volumeId(), false));
        instances.put(instance.instanceId(), instance.toBuilder().blockDeviceMappings(disks).build());
        volumes.put(volume.volumeId(), volume.toBuilder().state(VolumeState.IN_USE).build());
        return AttachVolumeResponse.builder().volumeId(volume.volumeId()).instanceId(instance.instanceId())
                .device(request.device()).state(VolumeAttachmentState.ATTACHING).build();
    }

    @Override
    public DetachVolumeResponse detachVolume(DetachVolumeRequest request) {
        Volume volume = find(volumes, request.volumeId(), "InvalidVolume.NotFound");
        Instance instance = instances.values().stream()
                .filter(val -> val.blockDeviceMappings().stream().anyMatch(disk -> volume.volumeId().equals(disk.ebs().volumeId())))
                .findFirst().orElseThrow(() -> error("IncorrectState", "The volume " + volume.volumeId() + " is not attached"));
        instances.put(instance.instanceId(), instance.toBuilder().blockDeviceMappings(instance.blockDeviceMappings().stream()
                .filter(disk -> !volume.volumeId().equals(disk.ebs().volumeId())).collect(Collectors.toList())).build());
        volumes.put(volume.volumeId(), volume.toBuilder().state(VolumeState.AVAILABLE).build());
        return DetachVolumeResponse.builder().volumeId(volume.volumeId()).instanceId(instance.instanceId())
                .state(VolumeAttachmentState.DETACHING).build();
    }

    @Override
    public DeleteVolumeResponse deleteVolume(DeleteVolumeRequest request) {
        Volume volume = find(volumes, request.volumeId(), "InvalidVolume.NotFound");
        if (VolumeState.AVAILABLE != volume.state()) {
            throw error("VolumeInUse", "The volume " + volume.volumeId() + " is " + volume.stateAsString());
        }
        volumes.remove(volume.volumeId());
        return DeleteVolumeResponse.builder().build();
    }

    @Override
    public DescribeVolumesResponse describeVolumes(DescribeVolumesRequest request) {
        // The request's filters are ignored here, unlike EC2, which applies them. The same holds
        // in describeSnapshots and describeNetworkInterfaces. With no ids, every stored item is
        // returned.
        return DescribeVolumesResponse.builder().volumes(select(volumes, request.volumeIds(), "InvalidVolume.NotFound")).build();
    }

    @Override
    public DescribeSnapshotsResponse describeSnapshots(DescribeSnapshotsRequest request) {
        return DescribeSnapshotsResponse.builder().snapshots(select(snapshots, request.snapshotIds(), "InvalidSnapshot.NotFound")).build();
    }

    @Override
    public DeleteSnapshotResponse deleteSnapshot(DeleteSnapshotRequest request) {
        // The snapshot is removed even when a registered image still uses it. EC2 refuses to
        // delete a snapshot behind a registered image's root device.
        snapshots.remove(find(snapshots, request.snapshotId(), "InvalidSnapshot.NotFound").snapshotId());
        return DeleteSnapshotResponse.builder().build();
    }

    @Override
    public DescribeNetworkInterfacesResponse describeNetworkInterfaces(DescribeNetworkInterfacesRequest request) {
        return DescribeNetworkInterfacesResponse.builder()
                .networkInterfaces(select(nics, request.networkInterfaceIds(), "InvalidNetworkInterfaceID.NotFound")).build();
    }

    @Override
    public DescribeImagesResponse describeImages(DescribeImagesRequest request) {
        return DescribeImagesResponse.builder().images(select(images, request.imageIds(), "InvalidAMIID.NotFound").stream()
                .filter(image -> matches(request.filters(), name -> switch (name) {
                    case "image-type" -> image.imageTypeAsString();
                    case "name" -> image.name();
                    case "architecture" -> image.architectureAsString();
                    default -> throw unknownFilter(name);
                })).collect(Collectors.toList())).build();
    }

    @Override
    public RegisterImageResponse registerImage(RegisterImageRequest request) {
        String id = id("ami-");
        images.put(id, Image.builder().imageId(id).name(request.name()).description(request.description())
                .architecture(request.architectureAsString()).virtualizationType(request.virtualizationType())
                .kernelId(request.kernelId()).ramdiskId(request.ramdiskId()).enaSupport(request.enaSupport())
                .sriovNetSupport(request.sriovNetSupport()).rootDeviceName(request.rootDeviceName())
                .rootDeviceType(DeviceType.EBS).blockDeviceMappings(request.blockDeviceMappings())
                .imageType(ImageTypeValues.MACHINE).state(ImageState.AVAILABLE).build());
        return RegisterImageResponse.builder().imageId(id).build();
    }

    @Override
    public DeregisterImageResponse deregisterImage(DeregisterImageRequest request) {
        images.remove(find(images, request.imageId(), "InvalidAMIID.NotFound").imageId());
        return DeregisterImageResponse.builder().build();
    }

    /**
     * Sets the tags on instances, images, snapshots and volumes; a tag replaces one with the same
     * key.
     */
    @Override
    public CreateTagsResponse createTags(CreateTagsRequest request) {
        for (String id : request.resources()) {
            if (instances.containsKey(id)) {
                instances.put(id, instances.get(id).toBuilder().tags(merge(instances.get(id).tags(), request.tags())).build());
            } else if (images.containsKey(id)) {
                images.put(id, images.get(id).toBuilder().tags(merge(images.get(id).tags(), request.tags())).build());
            } else if (snapshots.containsKey(id)) {
                snapshots.put(id, snapshots.get(id).toBuilder().tags(merge(snapshots.get(id).tags(), request.tags())).build());
            } else if (volumes.containsKey(id)) {
                volumes.put(id, volumes.get(id).toBuilder().tags(merge(volumes.get(id).tags(), request.tags())).build());
            } else {
                // Network interfaces cannot be tagged here, although EC2 tags them; a NIC id, like
                // any unknown id, ends here.
                throw error("InvalidID", "The resource " + id + " does not exist");
            }
        }
        return CreateTagsResponse.builder().build();
    }

    private Volume newVolume(EbsBlockDevice ebs, String zone) {
        Snapshot source = (null == ebs.snapshotId()) ? null : find(snapshots, ebs.snapshotId(), "InvalidSnapshot.NotFound");
        Integer size = (null != ebs.volumeSize()) ? ebs.volumeSize() : (null != source) ? source.volumeSize() : null;
        if (null == size) {
            throw error("MissingParameter", "The volume needs a size or a snapshot");
        }
        // Encryption only follows the source snapshot, and the request's encrypted flag is
        // ignored. EC2 honors the flag and the account's default encryption.
        Volume volume = Volume.builder().volumeId(id("vol-")).size(size).snapshotId(ebs.snapshotId())
                .volumeType((null == ebs.volumeType()) ? "gp2" : ebs.volumeTypeAsString()).iops(ebs.iops())
                .encrypted((null != source) && Boolean.TRUE.equals(source.encrypted())).availabilityZone(zone)
                .state(VolumeState.IN_USE).build();
        volumes.put(volume.volumeId(), volume);
        return volume;
    }

    private NetworkInterface newNic(InstanceNetworkInterfaceSpecification spec, String instance, String zone) {
        // Without a requested address, the address comes from the counter and not from the
        // subnet's range, as EC2 would use. For example, n = 300 gives 10.0.1.44. The address
        // wraps after 65536 interfaces.
        int n = ++next;
        String ip = spec.privateIpAddresses().isEmpty()
                ? "10.0." + ((n >> 8) & 255) + "." + (n & 255) : spec.privateIpAddresses().get(0).privateIpAddress();
        // The ec2.internal suffix is the form EC2 uses only in us-east-1; other regions use
        // region.compute.internal. Here every zone gets the same suffix.
        String dns = "ip-" + ip.replace('.', '-') + ".ec2.internal";
        NetworkInterface nic = NetworkInterface.builder().networkInterfaceId(id("eni-")).subnetId(spec.subnetId())
                .description(spec.description()).availabilityZone(zone).sourceDestCheck(true)
                .macAddress(String.format("0e:00:00:%02x:%02x:%02x", (n >> 16) & 255, (n >> 8) & 255, n & 255))
                .privateIpAddress(ip).privateDnsName(dns).status(NetworkInterfaceStatus.IN_USE)
                .privateIpAddresses(NetworkInterfacePrivateIpAddress.builder().primary(true).privateIpAddress(ip).privateDnsName(dns).build())
                .groups(spec.groups().stream().map(group -> GroupIdentifier.builder().groupId(group).build()).collect(Collectors.toList()))
                .attachment(NetworkInterfaceAttachment.builder().instanceId(instance).deviceIndex(spec.deviceIndex())
                        .deleteOnTermination(!Boolean.FALSE.equals(spec.deleteOnTermination())).status(AttachmentStatus.ATTACHED).build())
                .build();
        nics.put(nic.networkInterfaceId(), nic);
        return nic;
    }

    /**
     * Moves the instance to the target state; from must be its state, or the target itself. A
     * null from allows any state.
     */
    private InstanceStateChange change(String id, InstanceStateName from, InstanceStateName to) {
        Instance instance = find(instances, id, "InvalidInstanceID.NotFound");
        InstanceStateName current = instance.state().name();
        if ((null != from) && (from != current) && (to != current)) {
            throw error("IncorrectInstanceState", "The instance " + id + " is " + current + ", not " + from);
        }
        instances.put(id, instances.get(id).toBuilder().state(state(to)).build());
        return InstanceStateChange.builder().instanceId(id).previousState(instance.state()).currentState(state(to)).build();
    }

    private static InstanceBlockDeviceMapping attached(String device, String volume, boolean deleteOnTermination) {
        return InstanceBlockDeviceMapping.builder().deviceName(device).ebs(EbsInstanceBlockDevice.builder().volumeId(volume)
                .deleteOnTermination(deleteOnTermination).status(AttachmentStatus.ATTACHED).build()).build();
    }

    private static InstanceState state(InstanceStateName name) {
        return InstanceState.builder().name(name).build();
    }

    private static String reservation(String instance) {
        return "r-" + instance.substring(2);
    }

    private String id(String prefix) {
        return prefix + String.format("%017x", ++next);
    }

    private static <T> T find(Map<String, T> items, String id, String notFound) {
        T item = items.get(id);
        if (null == item) {
            throw error(notFound, "The id '" + id + "' does not exist");
        }
        return item;
    }

    /**
     * The items with the given ids, or all of them when no id is given.
     */
    private static <T> List<T> select(Map<String, T> items, List<String> ids, String notFound) {
        return ids.isEmpty() ? new ArrayList<>(items.values())
                : ids.stream().map(id -> find(items, id, notFound)).collect(Collectors.toList());
    }

    private static boolean matches(List<Filter> filters, Function<String, String> field) {
        return filters.stream().allMatch(filter -> filter.values().contains(field.apply(filter.name())));
    }

    private static List<Tag> merge(List<Tag> tags, List<Tag> added) {
        Map<String, String> merged = new LinkedHashMap<>();
        tags.forEach(tag -> merged.put(tag.key(), tag.value()));
        added.forEach(tag -> merged.put(tag.key(), tag.value()));
        return merged.entrySet().stream().map(tag -> Tag.builder().key(tag.getKey()).value(tag.getValue()).build())
                .collect(Collectors.toList());
    }

    private static AwsServiceException unknownFilter(String name) {
        return error("InvalidParameterValue", "The filter '" + name + "' is not served here");
    }

    private static AwsServiceException error(String code, String message) {
        return Ec2Exception.builder().statusCode(400).message(message)
                .awsErrorDetails(AwsErrorDetails.builder().errorCode(code).errorMessage(message).serviceName("Ec2").build())
                .build();
    }
}
