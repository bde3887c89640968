/*
 * Fetches a single EBS snapshot through the region's EC2 client. SDK failures are turned into
 * AwsActionException through Ec2Service, so callers deal with one exception type.
 */
package com.ralvidex.nbr.controller.aws.utils;

import com.ralvidex.nbr.controller.aws.execution.AwsActionException;
import com.ralvidex.nbr.controller.execution.ActionException;

import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.ec2.model.DescribeSnapshotsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeSnapshotsResponse;

/**
 * EBS snapshot look-ups.
 */
public class Snapshot {

    /**
     * Returns the snapshot with the id, or throws INVALID_OBJECT when the reply is empty.
     */
    public static software.amazon.awssdk.services.ec2.model.Snapshot newObject(String snapshot, Ec2Service service)
            throws ActionException {
        try {
            DescribeSnapshotsResponse result = service.getConnection()
                    .describeSnapshots(DescribeSnapshotsRequest.builder().snapshotIds(snapshot).build());

            // When several snapshots come back, only the first is used. An empty list falls
            // through to the INVALID_OBJECT throw below.
            if (!result.snapshots().isEmpty()) {
                return result.snapshots().get(0);
            }
        } catch (SdkException ex) {
            throw Ec2Service.translateException(ex);
        }

        throw new AwsActionException(AwsActionException.AwsFailureReason.INVALID_OBJECT);
    }
}
