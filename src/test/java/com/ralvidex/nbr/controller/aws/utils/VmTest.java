/*
 * Exercises the Vm helpers against an in-memory EC2 stub, so each call runs with no network. Most
 * tests first build a source instance with launchSource. It seeds two snapshots, registers an
 * image over them, runs one instance with two NICs and tags it. The tests then read the stub back
 * through describeInstances or describeVolumes to see what Vm did to it. The stub and the
 * Ec2Service wrapping it are instance fields, and JUnit makes a fresh test object per method, so
 * each test starts from an empty cloud. Before each call to create or launch, a test sets the
 * thread's interrupt flag so the pause after launching ends at once.
 */
package com.ralvidex.nbr.controller.aws.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.company.product.api.plugin.plugins.aws.job.common.NicInfo;
import com.ralvidex.nbr.controller.aws.backup.remote.protocol.Ec2Backup;
import com.ralvidex.nbr.controller.aws.backup.remote.protocol.Ec2Backup.Instance.DeviceMapping.DiskType;
import com.ralvidex.nbr.controller.aws.execution.AwsActionException;
import com.ralvidex.nbr.controller.aws.execution.AwsActionException.AwsFailureReason;
import com.ralvidex.nbr.controller.aws.state.DiskState;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.stubs.ec2.InMemoryEc2Client;

import software.amazon.awssdk.services.ec2.model.BlockDeviceMapping;
import software.amazon.awssdk.services.ec2.model.CreateTagsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeSnapshotsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeVolumesRequest;
import software.amazon.awssdk.services.ec2.model.EbsBlockDevice;
import software.amazon.awssdk.services.ec2.model.Ec2Exception;
import software.amazon.awssdk.services.ec2.model.Image;
import software.amazon.awssdk.services.ec2.model.ImageTypeValues;
import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.InstanceBlockDeviceMapping;
import software.amazon.awssdk.services.ec2.model.InstanceNetworkInterfaceSpecification;
import software.amazon.awssdk.services.ec2.model.RegisterImageRequest;
import software.amazon.awssdk.services.ec2.model.RunInstancesRequest;
import software.amazon.awssdk.services.ec2.model.Tag;
import software.amazon.awssdk.services.ec2.model.Volume;
import software.amazon.awssdk.services.ec2.model.VolumeState;

/**
 * Each test covers one group of Vm operations. Failures are compared by their AwsFailureReason,
 * never by message text.
 */
class VmTest {

    /**
     * Bytes in one GiB. Vm reports capacities in bytes, so the 8 GiB root snapshot is expected as
     * 8 * GIB = 8,589,934,592.
     */
    private static final long GIB = 1024L * 1024 * 1024;

    /**
     * The stub places instances in this zone, and the backup test expects it back as the
     * availability zone.
     */
    private final InMemoryEc2Client ec2 = new InMemoryEc2Client("us-east-1a");
    /**
     * backup copies the region given here into the config. The third argument is a transporter: it
     * is null here and set only in powerStartStopAndDelete.
     */
    private final Ec2Service service = new Ec2Service(ec2, "us-east-1", null);

    /**
     * A running instance with an 8 GiB gp3 root, a 100 GiB encrypted io1 disk at 3000 IOPS, two
     * NICs in subnets, user data and three tags.
     */
    private String launchSource(String type) {
        // The 8 GiB root snapshot is unencrypted, and its size becomes the root mapping's capacity
        // in backup.
        ec2.put(software.amazon.awssdk.services.ec2.model.Snapshot.builder().snapshotId("snap-root").volumeSize(8).build());
        // The data snapshot is encrypted, which backup reports as isEncrypted on the /dev/sdf
        // mapping.
        ec2.put(software.amazon.awssdk.services.ec2.model.Snapshot.builder().snapshotId("snap-data").volumeSize(100).encrypted(true).build());
        // The image's root device /dev/xvda decides which mapping backup flags as root. Only the
        // io1 disk carries IOPS, so the gp3 root ends up with hasIops false.
        String image = ec2.registerImage(RegisterImageRequest.builder().name("base").architecture("x86_64")
                .virtualizationType("hvm").rootDeviceName("/dev/xvda")
                .blockDeviceMappings(disk("/dev/xvda", "snap-root", "gp3", null), disk("/dev/sdf", "snap-data", "io1", 3000))
                .build()).imageId();
        // Both NICs use sg-1 in distinct subnets. The user data string is passed through as is and
        // compared verbatim later.
        String id = ec2.runInstances(RunInstancesRequest.builder().imageId(image).instanceType(type).minCount(1).maxCount(1)
                .userData("ZWNobyBoaQ==")
                .networkInterfaces(nic(0, "subnet-a"), nic(1, "subnet-b")).build()).instances().get(0).instanceId();
        // Three tags. The Uuid tag is what extractRalvidexUuid reads. team=ops is the only one
        // that later shows up on savepoint images and restored instances.
        ec2.createTags(CreateTagsRequest.builder().resources(id)
                .tags(tag("Name", "web"), tag("Ralvidex.Uuid", "uuid-web"), tag("team", "ops")).build());
        return id;
    }

    /**
     * iops is boxed so that null leaves it unset on the EBS device, which is how the gp3 root gets
     * no IOPS.
     */
    private static BlockDeviceMapping disk(String device, String snapshot, String type, Integer iops) {
        return BlockDeviceMapping.builder().deviceName(device)
                .ebs(EbsBlockDevice.builder().snapshotId(snapshot).volumeType(type).iops(iops).build()).build();
    }

    /**
     * deviceIndex fixes NIC order, and backup names the interface at index 1 eth1.
     */
    private static InstanceNetworkInterfaceSpecification nic(int index, String subnet) {
        return InstanceNetworkInterfaceSpecification.builder().deviceIndex(index).subnetId(subnet).groups("sg-1").build();
    }

    private static Tag tag(String key, String value) {
        return Tag.builder().key(key).value(value).build();
    }

    /**
     * Takes the first instance of the first reservation, so it relies on the stub knowing the id.
     */
    private Instance instance(String id) {
        return ec2.describeInstances(DescribeInstancesRequest.builder().instanceIds(id).build())
                .reservations().get(0).instances().get(0);
    }

    /**
     * Collects the volume ids attached to the instance. ebs() is dereferenced for every mapping,
     * so all of them must be EBS.
     */
    private Set<String> volumesOf(String id) {
        return instance(id).blockDeviceMappings().stream().map(disk -> disk.ebs().volumeId()).collect(Collectors.toSet());
    }

    /**
     * Seeds a standalone, available gp3 volume that create and attach can pick up.
     */
    private void putVolume(String id, int size) {
        ec2.put(Volume.builder().volumeId(id).size(size).volumeType("gp3").state(VolumeState.AVAILABLE).build());
    }

    /**
     * create and launch pause one polling interval after launching; a pending interrupt ends that
     * pause at once, which the code allows.
     */
    private static void skipLaunchPause() {
        // Call this right before each create or launch, so the flag is pending when that call
        // reaches its pause.
        Thread.currentThread().interrupt();
    }

    /**
     * Requires the call to throw AwsActionException and returns its reason. Any other outcome
     * fails the test.
     */
    private static AwsFailureReason failure(org.junit.jupiter.api.function.Executable call) {
        return assertThrows(AwsActionException.class, call).getAwsReason();
    }

    /**
     * Uuid lookup works on any tagged resource id, instance or snapshot. It returns null for
     * untagged and unknown ids, while newObject and newImage throw INVALID_OBJECT for unknown ids.
     */
    @Test
    void lookUpReadsTheUuidTag() throws Exception {
        String id = launchSource("m5.large");
        // Tags the snapshot directly, to show the lookup works on ids other than instances.
        ec2.createTags(CreateTagsRequest.builder().resources("snap-data").tags(tag("Ralvidex.Uuid", "uuid-disk")).build());

        assertEquals(id, Vm.newObject(id, service).instanceId());
        assertEquals("uuid-web", Vm.extractRalvidexUuid(id, service));
        assertEquals("uuid-disk", Vm.extractRalvidexUuid("snap-data", service));
        assertNull(Vm.extractRalvidexUuid("snap-root", service));
        assertNull(Vm.extractRalvidexUuid("i-0000000000000dead", service));
        assertEquals(AwsFailureReason.INVALID_OBJECT, failure(() -> Vm.newObject("i-0000000000000dead", service)));
        assertEquals(AwsFailureReason.INVALID_OBJECT, failure(() -> Vm.newImage("ami-0000000000000dead", service)));
    }

    @Test
    void backupDescribesTheInstanceItsVolumesAndNics() throws Exception {
        String id = launchSource("m5.large");
        // backup fills this ticket map, keyed by device name. The caller owns it, so a second run
        // can reuse the same tickets.
        HashMap<String, Vm.VolumeTicket> volumes = new HashMap<>();

        // backup returns a builder, and build() freezes the description for the checks below.
        Ec2Backup.Instance backup = Vm.backup(id, volumes, service).build();

        Ec2Backup.Instance.Config config = backup.getConfig();
        assertEquals(id, config.getInstanceId());
        assertEquals("m5.large", config.getInstanceType());
        assertEquals("us-east-1", config.getRegion());
        assertEquals("us-east-1a", config.getAvailabilityZone());
        assertEquals("ZWNobyBoaQ==", config.getUserData());
        // stop is the stub's default shutdown behavior, since launchSource never sets one.
        assertEquals("stop", config.getInitiatedShutdownBehavior());
        assertTrue(config.getSourceDestCheck());
        assertEquals(3, backup.getTagsCount());

        // Mappings keep the image's order: root first, then /dev/sdf.
        assertEquals(2, backup.getDeviceMappingCount());
        Ec2Backup.Instance.DeviceMapping root = backup.getDeviceMapping(0);
        Ec2Backup.Instance.DeviceMapping data = backup.getDeviceMapping(1);
        assertTrue(root.getIsRootVolume());
        assertEquals(8 * GIB, root.getCapacity());
        assertEquals(DiskType.EBS_GP3_SSD, root.getType());
        assertFalse(root.hasIops());
        assertFalse(data.getIsRootVolume());
        assertEquals(100 * GIB, data.getCapacity());
        assertEquals(DiskType.EBS_IOPS_SSD, data.getType());
        assertEquals(3000, data.getIops());
        assertTrue(data.getIsEncrypted());
        // The ticket's uuid and the mapping id agree, and the ticket's origin is the live volume
        // id the mapping records.
        assertEquals(volumes.get("/dev/sdf").getUuid(), data.getId());
        assertEquals(data.getVolumeId(), volumes.get("/dev/sdf").getOrigin());
        assertTrue(volumes.get("/dev/xvda").isPresent());

        assertEquals(2, backup.getNetworkInterfacesCount());
        Ec2Backup.Instance.NetworkInterface second = backup.getNetworkInterfaces(1);
        // Interfaces are named eth plus their device index, so index 1 gives eth1.
        assertEquals("eth1", second.getId());
        assertEquals("subnet-b", second.getSubnet());
        assertTrue(second.getAddresses(0).getIsPrimary());
        assertEquals("sg-1", second.getSecurityGroups(0).getId());

        // A second run keeps the tickets; a volume that has grown is marked for rebuild.
        String uuid = volumes.get("/dev/sdf").getUuid();
        // Recording 50 GB against the live 100 GiB volume makes it look grown on the next run.
        volumes.get("/dev/sdf").setCapacityGb(50);
        // The returned builder is ignored; only the update to the ticket map matters here.
        Vm.backup(id, volumes, service);
        assertEquals(uuid, volumes.get("/dev/sdf").getUuid());
        assertTrue(volumes.get("/dev/sdf").getNeedsRebuild());
        assertFalse(volumes.get("/dev/xvda").getNeedsRebuild());
    }

    @Test
    void resolveLabeledVolumesFillsInVolumeIdsAndSizes() throws Exception {
        String id = launchSource("m5.large");
        HashMap<String, DiskState> disks = new HashMap<>();
        // Only the root is known in advance. It must keep its uuid and gain a source volume and
        // capacity, while /dev/sdf is added under its device name.
        disks.put("/dev/xvda", new DiskState().setUuid("uuid-root").setLabel("/dev/xvda"));

        Vm.resolveLabeledVolumes(id, disks, service);

        Map<String, String> volumeOf = instance(id).blockDeviceMappings().stream()
                .collect(Collectors.toMap(InstanceBlockDeviceMapping::deviceName, disk -> disk.ebs().volumeId()));
        assertEquals(2, disks.size());
        assertEquals("uuid-root", disks.get("/dev/xvda").getUuid());
        assertEquals(volumeOf.get("/dev/xvda"), disks.get("/dev/xvda").getSourceBase());
        assertEquals(8 * GIB, disks.get("/dev/xvda").getCapacity());
        assertEquals("/dev/sdf", disks.get("/dev/sdf").getLabel());
        assertEquals(volumeOf.get("/dev/sdf"), disks.get("/dev/sdf").getSourceBase());
        assertEquals(100 * GIB, disks.get("/dev/sdf").getCapacity());
    }

    @Test
    void savepointIsCreatedFoundAndDestroyed() throws Exception {
        String id = launchSource("m5.large");
        HashMap<String, Vm.VolumeTicket> volumes = new HashMap<>();
        Ec2Backup.Instance backup = Vm.backup(id, volumes, service).build();
        // The snapshots a backup run takes of the two volumes, tagged with their origin.
        for (Vm.VolumeTicket volume : volumes.values()) {
            // Naming each snapshot after its origin volume keeps the two names distinct.
            String snapshot = "snap-of-" + volume.getOrigin();
            // The origin tag layout is device:volume:type:iops, with the iops field empty for
            // non-IOPS types. The data volume gives /dev/sdf:<volume id>:io1:3000, and the root
            // gives /dev/xvda:<volume id>:gp3: with a trailing empty field.
            ec2.put(software.amazon.awssdk.services.ec2.model.Snapshot.builder().snapshotId(snapshot)
                    .volumeSize((int) volume.getCapacityGb()).tags(tag("Ralvidex.Origin", volume.getDevice() + ":"
                            + volume.getOrigin() + ":" + volume.getType() + ":" + (Vm.isIopVolume(volume.getType()) ? volume.getIops() : "")))
                    .build());
            // Only the /dev/xvda ticket is marked root. createSavepoint needs one, as the last
            // assertion of this test shows.
            volume.setSnapshot(snapshot).setIsRoot("/dev/xvda".equals(volume.getDevice()));
        }

        String image = Vm.createSavepoint("sp-1", "first", backup, volumes, service, null);

        Image savepoint = Vm.newImage(image, service);
        assertEquals("/dev/xvda", savepoint.rootDeviceName());
        // Only team=ops reaches the image. Name and the Uuid tag are left off.
        assertEquals(List.of(tag("team", "ops")), savepoint.tags());
        // findSavepoint rebuilds one ticket per device from the image's snapshots and their origin
        // tags.
        Map<String, Vm.VolumeTicket> found = Vm.findSavepoint(image, null, service).stream()
                .collect(Collectors.toMap(Vm.VolumeTicket::getDevice, ticket -> ticket));
        assertEquals(volumes.get("/dev/sdf").getOrigin(), found.get("/dev/sdf").getOrigin());
        assertEquals("io1", found.get("/dev/sdf").getType());
        assertEquals(3000, found.get("/dev/sdf").getIops());
        // Capacity here is in GB, taken from the snapshot's volumeSize of 100, not in bytes.
        assertEquals(100, found.get("/dev/sdf").getCapacityGb());
        // The root tag's empty iops field comes back as 0.
        assertEquals(0, found.get("/dev/xvda").getIops());

        // Destroying removes the image and its snapshots. A second call returns false because
        // nothing is left to remove.
        assertTrue(Vm.destroySavepoint(image, null, service));
        assertEquals(AwsFailureReason.INVALID_OBJECT, failure(() -> Vm.newImage(image, service)));
        assertThrows(Ec2Exception.class, () -> ec2.describeSnapshots(DescribeSnapshotsRequest.builder()
                .snapshotIds(volumes.get("/dev/sdf").getSnapshot()).build()));
        assertFalse(Vm.destroySavepoint(image, null, service));

        // Without a root volume there is no savepoint.
        volumes.values().forEach(volume -> volume.setIsRoot(false));
        assertEquals(AwsFailureReason.INVALID_OBJECT, failure(() -> Vm.createSavepoint("sp-2", "", backup, volumes, service, null)));
    }

    @Test
    void imageIsRegisteredWithPatchedKernelAndRamdiskAndDeregistered() throws Exception {
        ec2.put(software.amazon.awssdk.services.ec2.model.Snapshot.builder().snapshotId("snap-root").volumeSize(8).build());
        // A ramdisk image named initrd-2 lets patchParavirtual find the replacement for ari-old by
        // name.
        ec2.put(Image.builder().imageId("ari-0000000000000new").name("initrd-2").architecture("x86_64")
                .imageType(ImageTypeValues.RAMDISK).build());
        // Paravirtual virtualization is the case that gets patched. The kernel and ramdisk names
        // are what the lookup matches on.
        Ec2Backup.Instance backup = Ec2Backup.Instance.newBuilder().setConfig(Ec2Backup.Instance.Config.newBuilder()
                .setArchitecture("x86_64").setVirtualizationType("paravirtual")
                .setKernelId("aki-old").setKernelName("vmlinuz-1").setRamdiskId("ari-old").setRamdiskName("initrd-2")).build();

        // No kernel image is seeded in the stub, so the expected kernel id comes from Vm itself.
        Ec2Backup.Instance patched = Vm.patchParavirtual(backup, service);
        assertEquals("aki-919dcaf8", patched.getConfig().getKernelId());
        assertEquals("ari-0000000000000new", patched.getConfig().getRamdiskId());

        // registerImage gets the unpatched backup, yet the registered image carries the patched
        // ids.
        String image = Vm.registerImage(backup, new Vm.OperationTicket().setName("restore").setDecription("boot")
                .setRootDevice("/dev/sda1").setRootSnapshot("snap-root"), service, null);
        Image registered = Vm.newImage(image, service);
        assertEquals("aki-919dcaf8", registered.kernelId());
        assertEquals("ari-0000000000000new", registered.ramdiskId());
        assertEquals("snap-root", registered.blockDeviceMappings().get(0).ebs().snapshotId());

        // Deregistering twice is allowed: the second call on a removed image does not throw.
        Vm.deregisterImage(image, service);
        assertEquals(AwsFailureReason.INVALID_OBJECT, failure(() -> Vm.newImage(image, service)));
        Vm.deregisterImage(image, service);
    }

    @Test
    void createRestoresIntoAFreshInstanceOrTerminatesIt() throws Exception {
        String source = launchSource("m5.large");
        Ec2Backup.Instance.Builder described = Vm.backup(source, new HashMap<>(), service);
        // Tenancy and placement group are set after backup, to check that create copies them into
        // the placement.
        described.getConfigBuilder().setTenancy("dedicated").setGroupName("pg-1");
        Ec2Backup.Instance backup = described.build();
        String image = Vm.registerImage(backup, new Vm.OperationTicket().setName("boot").setRootDevice("/dev/xvda")
                .setRootSnapshot("snap-root"), service, null);
        putVolume("vol-restored-root", 8);
        putVolume("vol-restored-data", 100);
        Vm.OperationTicket ticket = new Vm.OperationTicket().setInstanceType("t3.micro").setFullRestore(true);
        ticket.addVolume("root", new Vm.VolumeTicket().setDevice("/dev/xvda").setVolume("vol-restored-root"));
        ticket.addVolume("data", new Vm.VolumeTicket().setDevice("/dev/sdf").setVolume("vol-restored-data"));
        // The skipped ticket has no volume id, and the restore must succeed without attaching it.
        ticket.addVolume("skipped", new Vm.VolumeTicket().setDevice("/dev/sdg").setShouldSkip(true));

        skipLaunchPause();
        String restored = Vm.create(image, backup, ticket, service, null);

        Instance instance = instance(restored);
        // create leaves the restored instance stopped, unlike launch.
        assertEquals("stopped", instance.state().nameAsString());
        assertEquals("dedicated", instance.placement().tenancyAsString());
        assertEquals("pg-1", instance.placement().groupName());
        assertEquals(Set.of("vol-restored-root", "vol-restored-data"), volumesOf(restored));
        // Attached volumes are set to delete on termination, which covers the ones create
        // attached.
        assertTrue(instance.blockDeviceMappings().stream().allMatch(disk -> disk.ebs().deleteOnTermination()));
        assertEquals(List.of(tag("team", "ops")), instance.tags());
        // The volume the launch made from the image is gone.
        assertEquals(4, ec2.describeVolumes(DescribeVolumesRequest.builder().build()).volumes().size());

        // A volume that cannot be attached ends the restore, and the new instance is terminated.
        Vm.OperationTicket missing = new Vm.OperationTicket().setInstanceType("t3.micro");
        missing.addVolume("root", new Vm.VolumeTicket().setDevice("/dev/xvda").setVolume("vol-none"));
        skipLaunchPause();
        assertEquals(AwsFailureReason.INVALID_OBJECT, failure(() -> Vm.create(image, backup, missing, service, null)));
        // Takes the first instance of each reservation; the last one is the instance of the failed
        // restore.
        List<Instance> all = ec2.describeInstances(DescribeInstancesRequest.builder().build()).reservations().stream()
                .map(reservation -> reservation.instances().get(0)).collect(Collectors.toList());
        assertEquals("terminated", all.get(all.size() - 1).state().nameAsString());

        // A full restore into a subnet also restores a disabled source-dest check.
        Ec2Backup.Instance router = backup.toBuilder().setConfig(backup.getConfig().toBuilder().setSourceDestCheck(false)).build();
        putVolume("vol-router-root", 8);
        Vm.OperationTicket routed = new Vm.OperationTicket().setInstanceType("t3.micro").setFullRestore(true)
                .setNetworkInterfaces(List.of(new NicInfo().setSubnetId("subnet-a")));
        routed.addVolume("root", new Vm.VolumeTicket().setDevice("/dev/xvda").setVolume("vol-router-root"));
        skipLaunchPause();
        assertFalse(instance(Vm.create(image, router, routed, service, null)).sourceDestCheck());
    }

    @Test
    void launchRunsAnInstanceOnTheTicketsVolumes() throws Exception {
        launchSource("m5.large");
        String image = Vm.registerImage(Ec2Backup.Instance.newBuilder().setConfig(Ec2Backup.Instance.Config.newBuilder()
                .setArchitecture("x86_64").setVirtualizationType("hvm")).build(), new Vm.OperationTicket().setName("transporter")
                .setRootDevice("/dev/xvda").setRootSnapshot("snap-root"), service, null);
        Vm.OperationTicket ticket = new Vm.OperationTicket().setInstanceType("t3.micro").setPublicKey("key-1")
                .setNetworkInterfaces(List.of(new NicInfo().setSubnetId("subnet-a").setPrimaryIp("10.1.2.3")));
        // With no volumes on the ticket, launch refuses with INVALID_ARGUMENT.
        assertEquals(ActionException.FailureReason.INVALID_ARGUMENT,
                assertThrows(ActionException.class, () -> Vm.launch(image, ticket, service, null)).getReason());
        ticket.addVolume("root", new Vm.VolumeTicket().setDevice("/dev/xvda").setSnapshot("snap-root").setType("gp3").setCapacityGb(8)
                .setDeleteOnTermination(true));
        // The data disk asks for 120 GB and 4000 IOPS, more than the 100 GB snapshot and the
        // image's 3000, so the launched volume must follow the ticket.
        ticket.addVolume("data", new Vm.VolumeTicket().setDevice("/dev/sdf").setSnapshot("snap-data").setType("io2").setCapacityGb(120)
                .setIops(4000));

        skipLaunchPause();
        String id = Vm.launch(image, ticket, service, null);

        Instance instance = instance(id);
        // launch leaves the new instance running, unlike create.
        assertEquals("running", instance.state().nameAsString());
        assertEquals("key-1", instance.keyName());
        assertEquals("10.1.2.3", instance.privateIpAddress());
        List<Volume> disks = ec2.describeVolumes(DescribeVolumesRequest.builder().volumeIds(volumesOf(id)).build()).volumes();
        Volume data = disks.stream().filter(volume -> "snap-data".equals(volume.snapshotId())).findFirst().get();
        // Only the ticket's two disks end up on the new instance.
        assertEquals(2, disks.size());
        assertEquals(120, data.size());
        assertEquals(4000, data.iops());
    }

    @Test
    void powerStartStopAndDelete() throws Exception {
        String id = launchSource("m5.large");
        String transporter = launchSource("t3.micro");
        // The transporter is a second running instance. Only startAndInit gets the service that
        // carries it.
        Ec2Service withTransporter = new Ec2Service(ec2, "us-east-1", new Ec2Service.Transporter(transporter));
        putVolume("vol-kept", 10);
        // vol-kept is attached separately from the instance's launch mappings.
        ec2.attachVolume(b -> b.instanceId(id).volumeId("vol-kept").device("/dev/sdk"));

        assertTrue(Vm.stop(id, service, null));
        assertEquals("stopped", instance(id).state().nameAsString());
        // Stopping an already stopped instance still returns true.
        assertTrue(Vm.stop(id, service, null));
        Set<String> addresses = Vm.startAndInit(id, withTransporter, null);
        assertEquals("running", instance(id).state().nameAsString());
        assertTrue(addresses.contains(instance(id).privateIpAddress()));
        assertTrue(addresses.contains(instance(id).privateDnsName()));
        // Three addresses come back. The private IP and the private DNS name are two of them, and
        // the third is not pinned here.
        assertEquals(3, addresses.size());
        // Starting an already running instance still returns true.
        assertTrue(Vm.start(id, service, null));

        assertTrue(Vm.delete(id, service));
        assertEquals("terminated", instance(id).state().nameAsString());
        assertTrue(Vm.delete(transporter, service));
        // vol-kept was not deleted on termination, so delete removed it itself.
        assertTrue(ec2.describeVolumes(DescribeVolumesRequest.builder().build()).volumes().isEmpty());

        assertEquals(AwsFailureReason.INVALID_OBJECT, failure(() -> Vm.stop("i-0000000000000dead", service, null)));
        assertEquals(AwsFailureReason.INVALID_OBJECT, failure(() -> Vm.start("i-0000000000000dead", service, null)));
        // For an unknown id, delete returns false instead of throwing, unlike stop and start.
        assertFalse(Vm.delete("i-0000000000000dead", service));
    }

    @Test
    void attachWaitsUntilTheVolumeIsInUse() throws Exception {
        String id = launchSource("m5.large");
        putVolume("vol-extra", 20);

        Vm.attach(id, "vol-extra", "/dev/sdh", service, null);

        assertTrue(volumesOf(id).contains("vol-extra"));
        assertEquals(VolumeState.IN_USE, ec2.describeVolumes(b -> b.volumeIds("vol-extra")).volumes().get(0).state());
        // Attaching a volume that is already in use gives ERROR. INVALID_OBJECT is reserved for a
        // volume id the stub does not know.
        assertEquals(AwsFailureReason.ERROR, failure(() -> Vm.attach(id, "vol-extra", "/dev/sdi", service, null)));
        assertEquals(AwsFailureReason.INVALID_OBJECT, failure(() -> Vm.attach(id, "vol-none", "/dev/sdi", service, null)));
    }

    @Test
    void nvmeNamesAndVolumeTypes() throws Exception {
        // The m5.large instance gets NVMe drive names and the t2.micro one does not.
        assertTrue(Vm.shouldUseNvmeDriveNames(launchSource("m5.large"), service));
        assertFalse(Vm.shouldUseNvmeDriveNames(launchSource("t2.micro"), service));

        for (String type : List.of("standard", "gp2", "gp3", "io1", "io2", "st1", "sc1")) {
            // The string to DiskType to string round trip holds for each of these seven names.
            assertEquals(type, Vm.convertVolumeType(Vm.convertVolumeType(type)));
        }
        // An unrecognised name maps to UNKNOWN rather than throwing.
        assertEquals(DiskType.UNKNOWN, Vm.convertVolumeType("gp9"));
        // An ephemeral disk has no EBS type name, so the reverse conversion gives null.
        assertNull(Vm.convertVolumeType(DiskType.EPHEMERAL));
        assertTrue(Vm.isIopVolume("io2"));
        assertFalse(Vm.isIopVolume("gp3"));
    }
}
