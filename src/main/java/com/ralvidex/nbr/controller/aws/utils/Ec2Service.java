package com.ralvidex.nbr.controller.aws.utils;

import com.ralvidex.nbr.controller.aws.execution.AwsActionException;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.IStopToken;

import java.util.Map;
import java.util.stream.Collectors;

import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.CreateTagsRequest;
import software.amazon.awssdk.services.ec2.model.DeleteVolumeRequest;
import software.amazon.awssdk.services.ec2.model.DescribeVolumesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeVolumesResponse;
import software.amazon.awssdk.services.ec2.model.DetachVolumeRequest;
import software.amazon.awssdk.services.ec2.model.Tag;

/**
 * The EC2 account and region a job works in: the client it is given, the region's name and the
 * transporter instance that runs there.
 */
@SuppressWarnings("nls")
public class Ec2Service {

    /**
     * Instance and volume states by their EC2 names.
     */
    public enum Ec2State {
        PENDING("pending", true),
        RUNNING("running", false),
        STOPPING("stopping", true),
        STOPPED("stopped", false),
        SHUTTING_DOWN("shutting-down", true),
        TERMINATED("terminated", false),
        AVAILABLE_STATE("available", false),
        IN_USE_STATE("in-use", false),
        UNKNOWN("unknown", false);

        private final String label;
        private final boolean unfinished;

        Ec2State(String label, boolean unfinished) {
            this.label = label;
            this.unfinished = unfinished;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Null and unknown labels give UNKNOWN.
         */
        public static Ec2State fromLabel(String label) {
            for (Ec2State state : values()) {
                if (state.label.equals(label)) {
                    return state;
                }
            }
            return UNKNOWN;
        }

        /**
         * True for the states an instance passes through on its way to another.
         */
        public static boolean isUnfinishedState(String label) {
            return fromLabel(label).unfinished;
        }
    }

    /**
     * The transporter (the data mover) running as an instance in this region.
     */
    public static class Transporter {

        private final String instanceId;

        public Transporter(String instanceId) {
            this.instanceId = instanceId;
        }

        public String getInstanceId() {
            return instanceId;
        }
    }

    private static final long DETACH_TIMEOUT = 600000L;
    private static final long POLLING_INTERVAL = 5000L;

    private final Ec2Client connection;
    private final String region;
    private final Transporter transporter;

    public Ec2Service(Ec2Client connection, String region, Transporter transporter) {
        this.connection = connection;
        this.region = region;
        this.transporter = transporter;
    }

    public Ec2Client getConnection() throws ActionException {
        return connection;
    }

    public String getRegion() {
        return region;
    }

    public Transporter getTransporter() {
        return transporter;
    }

    public void applyTags(String resource, Map<String, String> tags) throws ActionException {
        try {
            connection.createTags(CreateTagsRequest.builder()
                    .resources(resource)
                    .tags(tags.entrySet().stream()
                            .map(tag -> Tag.builder().key(tag.getKey()).value(tag.getValue()).build())
                            .collect(Collectors.toList()))
                    .build());
        } catch (SdkException ex) {
            throw translateException(ex);
        }
    }

    /**
     * Deletes an available volume. With ignoreMissing, a volume that is already gone is no
     * failure.
     */
    public void deleteVolume(String volume, boolean ignoreMissing) throws AwsActionException {
        try {
            connection.deleteVolume(DeleteVolumeRequest.builder().volumeId(volume).build());
        } catch (SdkException ex) {
            AwsActionException failure = translateException(ex);

            if (!ignoreMissing || (failure.getAwsReason() != AwsActionException.AwsFailureReason.INVALID_OBJECT)) {
                throw failure;
            }
        }
    }

    /**
     * Detaches the volume and waits until it is available, so it can be deleted next.
     */
    public static void detachVolume(Ec2Client connection, String volume) throws ActionException {
        connection.detachVolume(DetachVolumeRequest.builder().volumeId(volume).build());

        Ec2State state = waitForVolume(connection, volume, Ec2State.AVAILABLE_STATE, Ec2State.IN_USE_STATE, null, DETACH_TIMEOUT);

        if (state != Ec2State.AVAILABLE_STATE) {
            throw new AwsActionException(AwsActionException.AwsFailureReason.TIMEOUT,
                    "Failed to detach volume " + volume + " (last state " + state.getLabel() + ")");
        }
    }

    /**
     * Polls the volume until it reaches the target state. It keeps polling while the volume is in
     * the interim state and stops at any other state or when the time runs out. The result is the
     * last state seen, UNKNOWN when none was.
     */
    public static Ec2State waitForVolume(Ec2Client connection, String volume, Ec2State target, Ec2State interim,
            IStopToken stopToken, long timeout) throws StoppedActionException {
        Ec2State state = Ec2State.UNKNOWN;
        long start = System.currentTimeMillis();

        do {
            DescribeVolumesResponse result = connection.describeVolumes(DescribeVolumesRequest.builder()
                    .volumeIds(volume)
                    .build());

            if (!result.volumes().isEmpty()) {
                state = Ec2State.fromLabel(result.volumes().get(0).stateAsString());

                if ((state == target) || (state != interim)) {
                    break;
                }
            }

            if ((null != stopToken) && stopToken.getStopFlag()) {
                throw new StoppedActionException();
            }

            try {
                Thread.sleep(POLLING_INTERVAL);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new StoppedActionException();
            }
        } while (System.currentTimeMillis() - start < timeout);

        return state;
    }

    public static AwsActionException translateException(SdkException ex) {
        return AwsActionException.translateAwsException(ex);
    }
}
