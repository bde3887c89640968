/*
 * Drives EC2 instances, volumes and images through the AWS SDK for backup and restore jobs, with
 * Ec2Service supplying the client, the region and helpers for volumes, tags and error translation.
 * A backup pass calls backup, which describes the instance, fills one VolumeTicket per EBS device
 * through resolveVolumes, and returns an Ec2Backup.Instance builder holding config, device
 * mappings, tags and network interfaces. Restore paths turn that record into an image with
 * registerImage or createSavepoint, after patchParavirtual has repaired kernel and ramdisk ids,
 * and start instances from an image with create or launch. Long operations poll every
 * POLLING_INTERVAL through waitForInstance or Ec2Service.waitForVolume, check the optional
 * IStopToken between polls, and surface SDK failures as ActionException.
 */
package com.ralvidex.nbr.controller.aws.utils;

import com.company.product.api.plugin.plugins.aws.job.common.NicInfo;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.aws.backup.remote.protocol.Ec2Backup;
import com.ralvidex.nbr.controller.aws.backup.remote.protocol.Ec2Backup.Instance.DeviceMapping.DiskType;
import com.ralvidex.nbr.controller.aws.execution.AwsActionException;
import com.ralvidex.nbr.controller.aws.state.DiskState;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.IStopToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.AttachVolumeRequest;
import software.amazon.awssdk.services.ec2.model.AttachVolumeResponse;
import software.amazon.awssdk.services.ec2.model.AttributeBooleanValue;
import software.amazon.awssdk.services.ec2.model.BlockDeviceMapping;
import software.amazon.awssdk.services.ec2.model.DeleteSnapshotRequest;
import software.amazon.awssdk.services.ec2.model.DeregisterImageRequest;
import software.amazon.awssdk.services.ec2.model.DescribeImagesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeImagesResponse;
import software.amazon.awssdk.services.ec2.model.DescribeInstanceAttributeRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInstanceAttributeResponse;
import software.amazon.awssdk.services.ec2.model.DescribeInstanceStatusRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInstanceStatusResponse;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesResponse;
import software.amazon.awssdk.services.ec2.model.DescribeNetworkInterfacesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeNetworkInterfacesResponse;
import software.amazon.awssdk.services.ec2.model.DescribeSnapshotsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeSnapshotsResponse;
import software.amazon.awssdk.services.ec2.model.DescribeVolumesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeVolumesResponse;
import software.amazon.awssdk.services.ec2.model.EbsBlockDevice;
import software.amazon.awssdk.services.ec2.model.EbsInstanceBlockDeviceSpecification;
import software.amazon.awssdk.services.ec2.model.Filter;
import software.amazon.awssdk.services.ec2.model.GroupIdentifier;
import software.amazon.awssdk.services.ec2.model.Image;
import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.InstanceAttributeName;
import software.amazon.awssdk.services.ec2.model.InstanceBlockDeviceMapping;
import software.amazon.awssdk.services.ec2.model.InstanceBlockDeviceMappingSpecification;
import software.amazon.awssdk.services.ec2.model.InstanceNetworkInterface;
import software.amazon.awssdk.services.ec2.model.InstanceNetworkInterfaceSpecification;
import software.amazon.awssdk.services.ec2.model.InstanceStatusDetails;
import software.amazon.awssdk.services.ec2.model.ModifyInstanceAttributeRequest;
import software.amazon.awssdk.services.ec2.model.NetworkInterface;
import software.amazon.awssdk.services.ec2.model.NetworkInterfacePrivateIpAddress;
import software.amazon.awssdk.services.ec2.model.Placement;
import software.amazon.awssdk.services.ec2.model.PrivateIpAddressSpecification;
import software.amazon.awssdk.services.ec2.model.ProductCode;
import software.amazon.awssdk.services.ec2.model.RegisterImageRequest;
import software.amazon.awssdk.services.ec2.model.RegisterImageResponse;
import software.amazon.awssdk.services.ec2.model.Reservation;
import software.amazon.awssdk.services.ec2.model.RunInstancesRequest;
import software.amazon.awssdk.services.ec2.model.RunInstancesResponse;
import software.amazon.awssdk.services.ec2.model.StartInstancesRequest;
import software.amazon.awssdk.services.ec2.model.StartInstancesResponse;
import software.amazon.awssdk.services.ec2.model.StopInstancesRequest;
import software.amazon.awssdk.services.ec2.model.Tag;
import software.amazon.awssdk.services.ec2.model.TerminateInstancesRequest;
import software.amazon.awssdk.services.ec2.model.Volume;

public class Vm
{
	/**
	 * Checked by exact, case-sensitive string match in shouldUseNvmeDriveNames against the
	 * instance type EC2 reports, so any type not spelled here counts as outside the set.
	 * Arrays.asList gives a fixed-size list, so new types have to be added to this literal rather
	 * than at run time.
	 */
	public static final List<String> NITRO_BASED_INSTANCE_TYPES = Arrays.asList("a1.2xlarge",
		"a1.4xlarge",
		"a1.large",
		"a1.medium",
		"a1.metal",
		"a1.xlarge",
		"c5.12xlarge",
		"c5.18xlarge",
		"c5.24xlarge",
		"c5.2xlarge",
		"c5.4xlarge",
		"c5.9xlarge",
		"c5.large",
		"c5.metal",
		"c5.xlarge",
		"c5a.12xlarge",
		"c5a.16xlarge",
		"c5a.24xlarge",
		"c5a.2xlarge",
		"c5a.4xlarge",
		"c5a.8xlarge",
		"c5a.large",
		"c5a.xlarge",
		"c5ad.12xlarge",
		"c5ad.16xlarge",
		"c5ad.24xlarge",
		"c5ad.2xlarge",
		"c5ad.4xlarge",
		"c5ad.8xlarge",
		"c5ad.large",
		"c5ad.xlarge",
		"c5d.12xlarge",
		"c5d.18xlarge",
		"c5d.24xlarge",
		"c5d.2xlarge",
		"c5d.4xlarge",
		"c5d.9xlarge",
		"c5d.large",
		"c5d.metal",
		"c5d.xlarge",
		"c5n.18xlarge",
		"c5n.2xlarge",
		"c5n.4xlarge",
		"c5n.9xlarge",
		"c5n.large",
		"c5n.metal",
		"c5n.xlarge",
		"c6a.12xlarge",
		"c6a.16xlarge",
		"c6a.24xlarge",
		"c6a.2xlarge",
		"c6a.32xlarge",
		"c6a.48xlarge",
		"c6a.4xlarge",
		"c6a.8xlarge",
		"c6a.large",
		"c6a.metal",
		"c6a.xlarge",
		"c6g.12xlarge",
		"c6g.16xlarge",
		"c6g.2xlarge",
		"c6g.4xlarge",
		"c6g.8xlarge",
		"c6g.large",
		"c6g.medium",
		"c6g.metal",
		"c6g.xlarge",
		"c6gd.12xlarge",
		"c6gd.16xlarge",
		"c6gd.2xlarge",
		"c6gd.4xlarge",
		"c6gd.8xlarge",
		"c6gd.large",
		"c6gd.medium",
		"c6gd.metal",
		"c6gd.xlarge",
		"c6gn.12xlarge",
		"c6gn.16xlarge",
		"c6gn.2xlarge",
		"c6gn.4xlarge",
		"c6gn.8xlarge",
		"c6gn.large",
		"c6gn.medium",
		"c6gn.xlarge",
		"c6i.12xlarge",
		"c6i.16xlarge",
		"c6i.24xlarge",
		"c6i.2xlarge",
		"c6i.32xlarge",
		"c6i.4xlarge",
		"c6i.8xlarge",
		"c6i.large",
		"c6i.metal",
		"c6i.xlarge",
		"c6id.12xlarge",
		"c6id.16xlarge",
		"c6id.24xlarge",
		"c6id.2xlarge",
		"c6id.32xlarge",
		"c6id.4xlarge",
		"c6id.8xlarge",
		"c6id.large",
		"c6id.metal",
		"c6id.xlarge",
		"c6in.12xlarge",
		"c6in.16xlarge",
		"c6in.24xlarge",
		"c6in.2xlarge",
		"c6in.32xlarge",
		"c6in.4xlarge",
		"c6in.8xlarge",
		"c6in.large",
		"c6in.metal",
		"c6in.xlarge",
		"c7a.12xlarge",
		"c7a.16xlarge",
		"c7a.24xlarge",
		"c7a.2xlarge",
		"c7a.32xlarge",
		"c7a.48xlarge",
		"c7a.4xlarge",
		"c7a.8xlarge",
		"c7a.large",
		"c7a.medium",
		"c7a.metal-48xl",
		"c7a.xlarge",
		"c7g.12xlarge",
		"c7g.16xlarge",
		"c7g.2xlarge",
		"c7g.4xlarge",
		"c7g.8xlarge",
		"c7g.large",
		"c7g.medium",
		"c7g.metal",
		"c7g.xlarge",
		"c7gd.12xlarge",
		"c7gd.16xlarge",
		"c7gd.2xlarge",
		"c7gd.4xlarge",
		"c7gd.8xlarge",
		"c7gd.large",
		"c7gd.medium",
		"c7gd.xlarge",
		"c7gd.metal",
		"c7gn.12xlarge",
		"c7gn.16xlarge",
		"c7gn.2xlarge",
		"c7gn.4xlarge",
		"c7gn.8xlarge",
		"c7gn.large",
		"c7gn.medium",
		"c7gn.xlarge",
		"c7gn.metal",
		"c7i.12xlarge",
		"c7i.16xlarge",
		"c7i.24xlarge",
		"c7i.2xlarge",
		"c7i.48xlarge",
		"c7i.4xlarge",
		"c7i.8xlarge",
		"c7i.large",
		"c7i.xlarge",
		"c7i-flex.large",
		"c7i-flex.xlarge",
		"c7i-flex.2xlarge",
		"c7i-flex.4xlarge",
		"c7i-flex.8xlarge",
		"d3.2xlarge",
		"d3.4xlarge",
		"d3.8xlarge",
		"d3.xlarge",
		"d3en.12xlarge",
		"d3en.2xlarge",
		"d3en.4xlarge",
		"d3en.6xlarge",
		"d3en.8xlarge",
		"d3en.xlarge",
		"dl1.24xlarge",
		"g3s.xlarge",
		"g4ad.16xlarge",
		"g4ad.2xlarge",
		"g4ad.4xlarge",
		"g4ad.8xlarge",
		"g4ad.xlarge",
		"g4dn.12xlarge",
		"g4dn.16xlarge",
		"g4dn.2xlarge",
		"g4dn.4xlarge",
		"g4dn.8xlarge",
		"g4dn.metal",
		"g4dn.xlarge",
		"g5.12xlarge",
		"g5.16xlarge",
		"g5.24xlarge",
		"g5.2xlarge",
		"g5.48xlarge",
		"g5.4xlarge",
		"g5.8xlarge",
		"g5.xlarge",
		"g5g.16xlarge",
		"g5g.2xlarge",
		"g5g.4xlarge",
		"g5g.8xlarge",
		"g5g.metal",
		"g5g.xlarge",
		"g6.xlarge",
		"g6.2xlarge",
		"g6.4xlarge",
		"g6.8xlarge",
		"g6.12xlarge",
		"g6.16xlarge",
		"g6.24xlarge",
		"g6.48xlarge",
		"gr6.4xlarge",
		"gr6.8xlarge",
		"hpc7g.16xlarge",
		"hpc7g.4xlarge",
		"hpc7g.8xlarge",
		"i3.metal",
		"i3en.12xlarge",
		"i3en.24xlarge",
		"i3en.2xlarge",
		"i3en.3xlarge",
		"i3en.6xlarge",
		"i3en.large",
		"i3en.metal",
		"i3en.xlarge",
		"i4g.16xlarge",
		"i4g.2xlarge",
		"i4g.4xlarge",
		"i4g.8xlarge",
		"i4g.large",
		"i4g.xlarge",
		"i4i.16xlarge",
		"i4i.2xlarge",
		"i4i.32xlarge",
		"i4i.4xlarge",
		"i4i.8xlarge",
		"i4i.large",
		"i4i.metal",
		"i4i.xlarge",
		"im4gn.16xlarge",
		"im4gn.2xlarge",
		"im4gn.4xlarge",
		"im4gn.8xlarge",
		"im4gn.large",
		"im4gn.xlarge",
		"inf1.24xlarge",
		"inf1.2xlarge",
		"inf1.6xlarge",
		"inf1.xlarge",
		"inf2.24xlarge",
		"inf2.48xlarge",
		"inf2.8xlarge",
		"inf2.xlarge",
		"is4gen.2xlarge",
		"is4gen.4xlarge",
		"is4gen.8xlarge",
		"is4gen.large",
		"is4gen.medium",
		"is4gen.xlarge",
		"m5.12xlarge",
		"m5.16xlarge",
		"m5.24xlarge",
		"m5.2xlarge",
		"m5.4xlarge",
		"m5.8xlarge",
		"m5.large",
		"m5.metal",
		"m5.xlarge",
		"m5a.12xlarge",
		"m5a.16xlarge",
		"m5a.24xlarge",
		"m5a.2xlarge",
		"m5a.4xlarge",
		"m5a.8xlarge",
		"m5a.large",
		"m5a.xlarge",
		"m5ad.12xlarge",
		"m5ad.16xlarge",
		"m5ad.24xlarge",
		"m5ad.2xlarge",
		"m5ad.4xlarge",
		"m5ad.8xlarge",
		"m5ad.large",
		"m5ad.xlarge",
		"m5d.12xlarge",
		"m5d.16xlarge",
		"m5d.24xlarge",
		"m5d.2xlarge",
		"m5d.4xlarge",
		"m5d.8xlarge",
		"m5d.large",
		"m5d.metal",
		"m5d.xlarge",
		"m5dn.12xlarge",
		"m5dn.16xlarge",
		"m5dn.24xlarge",
		"m5dn.2xlarge",
		"m5dn.4xlarge",
		"m5dn.8xlarge",
		"m5dn.large",
		"m5dn.metal",
		"m5dn.xlarge",
		"m5n.12xlarge",
		"m5n.16xlarge",
		"m5n.24xlarge",
		"m5n.2xlarge",
		"m5n.4xlarge",
		"m5n.8xlarge",
		"m5n.large",
		"m5n.metal",
		"m5n.xlarge",
		"m5zn.12xlarge",
		"m5zn.2xlarge",
		"m5zn.3xlarge",
		"m5zn.6xlarge",
		"m5zn.large",
		"m5zn.metal",
		"m5zn.xlarge",
		"m6a.12xlarge",
		"m6a.16xlarge",
		"m6a.24xlarge",
		"m6a.2xlarge",
		"m6a.32xlarge",
		"m6a.48xlarge",
		"m6a.4xlarge",
		"m6a.8xlarge",
		"m6a.large",
		"m6a.metal",
		"m6a.xlarge",
		"m6g.12xlarge",
		"m6g.16xlarge",
		"m6g.2xlarge",
		"m6g.4xlarge",
		"m6g.8xlarge",
		"m6g.large",
		"m6g.medium",
		"m6g.metal",
		"m6g.xlarge",
		"m6gd.12xlarge",
		"m6gd.16xlarge",
		"m6gd.2xlarge",
		"m6gd.4xlarge",
		"m6gd.8xlarge",
		"m6gd.large",
		"m6gd.medium",
		"m6gd.metal",
		"m6gd.xlarge",
		"m6i.12xlarge",
		"m6i.16xlarge",
		"m6i.24xlarge",
		"m6i.2xlarge",
		"m6i.32xlarge",
		"m6i.4xlarge",
		"m6i.8xlarge",
		"m6i.large",
		"m6i.metal",
		"m6i.xlarge",
		"m6id.12xlarge",
		"m6id.16xlarge",
		"m6id.24xlarge",
		"m6id.2xlarge",
		"m6id.32xlarge",
		"m6id.4xlarge",
		"m6id.8xlarge",
		"m6id.large",
		"m6id.metal",
		"m6id.xlarge",
		"m6idn.12xlarge",
		"m6idn.16xlarge",
		"m6idn.24xlarge",
		"m6idn.2xlarge",
		"m6idn.32xlarge",
		"m6idn.4xlarge",
		"m6idn.8xlarge",
		"m6idn.large",
		"m6idn.metal",
		"m6idn.xlarge",
		"m6in.12xlarge",
		"m6in.16xlarge",
		"m6in.24xlarge",
		"m6in.2xlarge",
		"m6in.32xlarge",
		"m6in.4xlarge",
		"m6in.8xlarge",
		"m6in.large",
		"m6in.metal",
		"m6in.xlarge",
		"m7a.12xlarge",
		"m7a.16xlarge",
		"m7a.24xlarge",
		"m7a.2xlarge",
		"m7a.32xlarge",
		"m7a.48xlarge",
		"m7a.4xlarge",
		"m7a.8xlarge",
		"m7a.large",
		"m7a.medium",
		"m7a.metal-48xl",
		"m7a.xlarge",
		"m7g.12xlarge",
		"m7g.16xlarge",
		"m7g.2xlarge",
		"m7g.4xlarge",
		"m7g.8xlarge",
		"m7g.large",
		"m7g.medium",
		"m7g.metal",
		"m7g.xlarge",
		"m7gd.12xlarge",
		"m7gd.16xlarge",
		"m7gd.2xlarge",
		"m7gd.4xlarge",
		"m7gd.8xlarge",
		"m7gd.large",
		"m7gd.medium",
		"m7gd.xlarge",
		"m7gd.metal",
		"m7i-flex.2xlarge",
		"m7i-flex.4xlarge",
		"m7i-flex.8xlarge",
		"m7i-flex.large",
		"m7i-flex.xlarge",
		"m7i.12xlarge",
		"m7i.16xlarge",
		"m7i.24xlarge",
		"m7i.2xlarge",
		"m7i.48xlarge",
		"m7i.4xlarge",
		"m7i.8xlarge",
		"m7i.large",
		"m7i.xlarge",
		"m8a.12xlarge",
		"m8a.16xlarge",
		"m8a.24xlarge",
		"m8a.2xlarge",
		"m8a.48xlarge",
		"m8a.4xlarge",
		"m8a.8xlarge",
		"m8a.large",
		"m8a.medium",
		"m8a.metal-24xl",
		"m8a.metal-48xl",
		"m8a.xlarge",
		"mac1.metal",
		"mac2.metal",
		"mac-m4.metal",
		"mac-m4pro.metal",
		"p3dn.24xlarge",
		"p4d.24xlarge",
		"p5.48xlarge",
		"r5.12xlarge",
		"r5.16xlarge",
		"r5.24xlarge",
		"r5.2xlarge",
		"r5.4xlarge",
		"r5.8xlarge",
		"r5.large",
		"r5.metal",
		"r5.xlarge",
		"r5a.12xlarge",
		"r5a.16xlarge",
		"r5a.24xlarge",
		"r5a.2xlarge",
		"r5a.4xlarge",
		"r5a.8xlarge",
		"r5a.large",
		"r5a.xlarge",
		"r5ad.12xlarge",
		"r5ad.16xlarge",
		"r5ad.24xlarge",
		"r5ad.2xlarge",
		"r5ad.4xlarge",
		"r5ad.8xlarge",
		"r5ad.large",
		"r5ad.xlarge",
		"r5b.12xlarge",
		"r5b.16xlarge",
		"r5b.24xlarge",
		"r5b.2xlarge",
		"r5b.4xlarge",
		"r5b.8xlarge",
		"r5b.large",
		"r5b.metal",
		"r5b.xlarge",
		"r5d.12xlarge",
		"r5d.16xlarge",
		"r5d.24xlarge",
		"r5d.2xlarge",
		"r5d.4xlarge",
		"r5d.8xlarge",
		"r5d.large",
		"r5d.metal",
		"r5d.xlarge",
		"r5dn.12xlarge",
		"r5dn.16xlarge",
		"r5dn.24xlarge",
		"r5dn.2xlarge",
		"r5dn.4xlarge",
		"r5dn.8xlarge",
		"r5dn.large",
		"r5dn.metal",
		"r5dn.xlarge",
		"r5n.12xlarge",
		"r5n.16xlarge",
		"r5n.24xlarge",
		"r5n.2xlarge",
		"r5n.4xlarge",
		"r5n.8xlarge",
		"r5n.large",
		"r5n.metal",
		"r5n.xlarge",
		"r6a.12xlarge",
		"r6a.16xlarge",
		"r6a.24xlarge",
		"r6a.2xlarge",
		"r6a.32xlarge",
		"r6a.48xlarge",
		"r6a.4xlarge",
		"r6a.8xlarge",
		"r6a.large",
		"r6a.metal",
		"r6a.xlarge",
		"r6g.12xlarge",
		"r6g.16xlarge",
		"r6g.2xlarge",
		"r6g.4xlarge",
		"r6g.8xlarge",
		"r6g.large",
		"r6g.medium",
		"r6g.metal",
		"r6g.xlarge",
		"r6gd.12xlarge",
		"r6gd.16xlarge",
		"r6gd.2xlarge",
		"r6gd.4xlarge",
		"r6gd.8xlarge",
		"r6gd.large",
		"r6gd.medium",
		"r6gd.metal",
		"r6gd.xlarge",
		"r6i.12xlarge",
		"r6i.16xlarge",
		"r6i.24xlarge",
		"r6i.2xlarge",
		"r6i.32xlarge",
		"r6i.4xlarge",
		"r6i.8xlarge",
		"r6i.large",
		"r6i.metal",
		"r6i.xlarge",
		"r6id.12xlarge",
		"r6id.16xlarge",
		"r6id.24xlarge",
		"r6id.2xlarge",
		"r6id.32xlarge",
		"r6id.4xlarge",
		"r6id.8xlarge",
		"r6id.large",
		"r6id.metal",
		"r6id.xlarge",
		"r6idn.12xlarge",
		"r6idn.16xlarge",
		"r6idn.24xlarge",
		"r6idn.2xlarge",
		"r6idn.32xlarge",
		"r6idn.4xlarge",
		"r6idn.8xlarge",
		"r6idn.large",
		"r6idn.metal",
		"r6idn.xlarge",
		"r6in.12xlarge",
		"r6in.16xlarge",
		"r6in.24xlarge",
		"r6in.2xlarge",
		"r6in.32xlarge",
		"r6in.4xlarge",
		"r6in.8xlarge",
		"r6in.large",
		"r6in.metal",
		"r6in.xlarge",
		"r7a.12xlarge",
		"r7a.16xlarge",
		"r7a.24xlarge",
		"r7a.2xlarge",
		"r7a.32xlarge",
		"r7a.48xlarge",
		"r7a.4xlarge",
		"r7a.8xlarge",
		"r7a.large",
		"r7a.medium",
		"r7a.xlarge",
		"r7g.12xlarge",
		"r7g.16xlarge",
		"r7g.2xlarge",
		"r7g.4xlarge",
		"r7g.8xlarge",
		"r7g.large",
		"r7g.medium",
		"r7g.metal",
		"r7g.xlarge",
		"r7gd.12xlarge",
		"r7gd.16xlarge",
		"r7gd.2xlarge",
		"r7gd.4xlarge",
		"r7gd.8xlarge",
		"r7gd.large",
		"r7gd.medium",
		"r7gd.xlarge",
		"r7gd.metal",
		"r7i.large",
		"r7i.xlarge",
		"r7i.2xlarge",
		"r7i.4xlarge",
		"r7i.8xlarge",
		"r7i.12xlarge",
		"r7i.16xlarge",
		"r7i.24xlarge",
		"r7i.48xlarge",
		"r7i.metal-24xl",
		"r7i.metal-48xl",
		"r7iz.12xlarge",
		"r7iz.16xlarge",
		"r7iz.2xlarge",
		"r7iz.32xlarge",
		"r7iz.4xlarge",
		"r7iz.8xlarge",
		"r7iz.large",
		"r7iz.xlarge",
		"r8g.medium",
		"r8g.large",
		"r8g.xlarge",
		"r8g.2xlarge",
		"r8g.4xlarge",
		"r8g.8xlarge",
		"r8g.12xlarge",
		"r8g.16xlarge",
		"r8g.24xlarge",
		"r8g.48xlarge",
		"r8g.metal-24xl",
		"r8g.metal-48xl",
		"r8gd.12xlarge",
		"r8gd.16xlarge",
		"r8gd.24xlarge",
		"r8gd.2xlarge",
		"r8gd.48xlarge",
		"r8gd.4xlarge",
		"r8gd.8xlarge",
		"r8gd.large",
		"r8gd.medium",
		"r8gd.metal-24xl",
		"r8gd.metal-48xl",
		"r8gd.xlarge",
		"t3.2xlarge",
		"t3.large",
		"t3.medium",
		"t3.micro",
		"t3.nano",
		"t3.small",
		"t3.xlarge",
		"t3a.2xlarge",
		"t3a.large",
		"t3a.medium",
		"t3a.micro",
		"t3a.nano",
		"t3a.small",
		"t3a.xlarge",
		"t4g.2xlarge",
		"t4g.large",
		"t4g.medium",
		"t4g.micro",
		"t4g.nano",
		"t4g.small",
		"t4g.xlarge",
		"trn1.2xlarge",
		"trn1.32xlarge",
		"trn1n.32xlarge",
		"u-12tb1.112xlarge",
		"u-18tb1.112xlarge",
		"u-24tb1.112xlarge",
		"u-3tb1.56xlarge",
		"u-6tb1.112xlarge",
		"u-6tb1.56xlarge",
		"u-9tb1.112xlarge",
		"u7i-12tb.224xlarge",
		"u7in-16tb.224xlarge",
		"u7in-24tb.224xlarge",
		"u7in-32tb.224xlarge",
		"vt1.24xlarge",
		"vt1.3xlarge",
		"vt1.6xlarge",
		"x2gd.12xlarge",
		"x2gd.16xlarge",
		"x2gd.2xlarge",
		"x2gd.4xlarge",
		"x2gd.8xlarge",
		"x2gd.large",
		"x2gd.medium",
		"x2gd.metal",
		"x2gd.xlarge",
		"x2idn.16xlarge",
		"x2idn.24xlarge",
		"x2idn.32xlarge",
		"x2idn.metal",
		"x2iedn.16xlarge",
		"x2iedn.24xlarge",
		"x2iedn.2xlarge",
		"x2iedn.32xlarge",
		"x2iedn.4xlarge",
		"x2iedn.8xlarge",
		"x2iedn.metal",
		"x2iedn.xlarge",
		"x2iezn.12xlarge",
		"x2iezn.2xlarge",
		"x2iezn.4xlarge",
		"x2iezn.6xlarge",
		"x2iezn.8xlarge",
		"x2iezn.metal",
		"z1d.12xlarge",
		"z1d.2xlarge",
		"z1d.3xlarge",
		"z1d.6xlarge",
		"z1d.large",
		"z1d.metal",
		"z1d.xlarge");
	/**
	 * Compared with the systemStatus and instanceStatus strings in startAndInit; any other value,
	 * such as a check that is still initializing, keeps that loop polling.
	 */
	public static final String STATUS_CHECK_OK = "ok";
	public static final String STATUS_CHECK_FAILED = "failed";
	/**
	 * All timeouts are milliseconds, since they are compared with differences of
	 * System.currentTimeMillis: 600000 is 10 minutes, which at a 5000 ms poll interval allows
	 * about 120 polls. CREATE_TIMEOUT bounds the waits in create and attach.
	 */
	private static final long CREATE_TIMEOUT = 600000L;
	/**
	 * 1800000 ms is 30 minutes; used by launch, start and separately by the status-check loop in
	 * startAndInit.
	 */
	private static final long RUN_TIMEOUT = 1800000L;
	private static final long STOP_TIMEOUT = 600000L;
	/**
	 * Used by delete, which waits for TERMINATED without a stop token.
	 */
	private static final long TERMINATE_TIMEOUT = 600000L;
	private static final long POLLING_INTERVAL = 5000L;
	/**
	 * waitForInstance stops waiting once its counter exceeds this value, so the seventh poll that
	 * sees a settled state other than the target ends the wait early.
	 */
	private static final long MAX_UNEXPECTED_FINAL_STATE_RETRY_COUNT = 6;

	/**
	 * Mutable per-device record passed between backup and restore steps; every setter returns this
	 * so calls can be chained. resolveVolumes fills origin, type, size, IOPS and encryption from
	 * EC2, findSavepoint fills snapshot, device, origin, type and IOPS from snapshot tags, and
	 * create, launch and createSavepoint read device, volume, snapshot, type, size and the skip
	 * flag.
	 */
	public static class VolumeTicket
	{
		/**
		 * Random UUID assigned when resolveVolumes first creates the ticket; backup copies it into
		 * the DeviceMapping id, and createSavepoint matches tickets back to mappings by this
		 * value.
		 */
		private String uuid;
		/**
		 * Device name such as /dev/sda1; resolveVolumes uses it as the map key and create and
		 * launch use it as the attach or mapping point.
		 */
		private String device;
		/**
		 * Id of the source EBS volume; resolveVolumes compares it with the volume now mapped at
		 * the device and flags a rebuild when they differ.
		 */
		private String origin;
		/**
		 * Snapshot id that launch and createSavepoint use as the source of the EBS mapping.
		 */
		private String snapshot;
		/**
		 * Id of an existing volume that create attaches to the new instance and later marks with
		 * deleteOnTermination.
		 */
		private String volume;
		/**
		 * EBS type string such as gp3 or io1; launch treats a null type as an instance-store
		 * device and maps it to an ephemeral virtual name.
		 */
		private String type;
		private String attachName;
		private String attachAlternate;
		/**
		 * Size in GiB as EC2 reports it; zero means the size has not been resolved yet, which
		 * keeps resolveVolumes from flagging a rebuild the first time it sees the volume.
		 */
		private long capacityGb;
		/**
		 * Only sent to EC2 for io1 and io2 volumes, see isIopVolume.
		 */
		private int iops;
		/**
		 * createSavepoint takes the device of the first ticket with this flag as the image root
		 * device.
		 */
		private boolean isRoot;
		private boolean isEncrypted;
		/**
		 * Set only by resolveVolumes, for devices still mapped on the instance; resolveVolumes
		 * skips tickets left false when it matches described volumes.
		 */
		private boolean isPresent;
		/**
		 * launch reads this field directly rather than through the getter when building the EBS
		 * mapping.
		 */
		private boolean deleteOnTermination;
		/**
		 * create skips these tickets entirely; launch maps their device with noDevice so the
		 * image's own mapping at that device is suppressed.
		 */
		private boolean shouldSkip;
		/**
		 * One-way flag raised by resolveVolumes when the origin id or size changed; nothing in
		 * this class lowers it again.
		 */
		private boolean needsRebuild;
		private List<Tag> tags;

		public String getUuid()
		{
			return (uuid);
		}

		public VolumeTicket setUuid(String uuid)
		{
			this.uuid = uuid;
			return (this);
		}

		public String getDevice()
		{
			return (device);
		}

		public VolumeTicket setDevice(String device)
		{
			this.device = device;
			return (this);
		}

		public String getOrigin()
		{
			return (origin);
		}

		public VolumeTicket setOrigin(String origin)
		{
			this.origin = origin;
			return (this);
		}

		public String getSnapshot()
		{
			return (snapshot);
		}

		public VolumeTicket setSnapshot(String snapshot)
		{
			this.snapshot = snapshot;
			return (this);
		}

		public String getVolume()
		{
			return (volume);
		}

		public VolumeTicket setVolume(String volume)
		{
			this.volume = volume;
			return (this);
		}

		public String getType()
		{
			return (type);
		}

		public VolumeTicket setType(String type)
		{
			this.type = type;
			return (this);
		}

		public long getCapacityGb()
		{
			return (capacityGb);
		}

		public VolumeTicket setCapacityGb(long capacityGb)
		{
			this.capacityGb = capacityGb;
			return (this);
		}

		public int getIops()
		{
			return (iops);
		}

		public VolumeTicket setIops(int iops)
		{
			this.iops = iops;
			return (this);
		}

		public boolean isRoot()
		{
			return (isRoot);
		}

		public VolumeTicket setIsRoot(boolean isRoot)
		{
			this.isRoot = isRoot;
			return (this);
		}

		public boolean isEncrypted()
		{
			return (isEncrypted);
		}

		public VolumeTicket setIsEncrypted(boolean isEncrypted)
		{
			this.isEncrypted = isEncrypted;
			return (this);
		}

		public boolean isPresent()
		{
			return (isPresent);
		}

		public VolumeTicket setIsPresent(boolean isPresent)
		{
			this.isPresent = isPresent;
			return (this);
		}

		public boolean deleteOnTermination()
		{
			return (deleteOnTermination);
		}

		public VolumeTicket setDeleteOnTermination(boolean deleteOnTermination)
		{
			this.deleteOnTermination = deleteOnTermination;
			return (this);
		}

		public boolean shouldSkip()
		{
			return (shouldSkip);
		}

		public VolumeTicket setShouldSkip(boolean shouldSkip)
		{
			this.shouldSkip = shouldSkip;
			return (this);
		}

		public boolean getNeedsRebuild()
		{
			return (needsRebuild);
		}

		/**
		 * Takes no argument and can only raise the flag, so a fresh ticket is the only way back to
		 * false.
		 */
		public VolumeTicket setNeedsRebuild()
		{
			needsRebuild = true;
			return (this);
		}

		public String getAttachName()
		{
			return (attachName);
		}

		public VolumeTicket setAttachName(String attachName)
		{

			this.attachName = attachName;
			return (this);
		}

		public String getAttachAlternate()
		{
			return (attachAlternate);
		}

		public VolumeTicket setAttachAlternate(String attachAlternate)
		{
			this.attachAlternate = attachAlternate;
			return (this);
		}

		public List<Tag> getTags()
		{
			return (tags);
		}

		public VolumeTicket setTags(List<Tag> tags)
		{
			this.tags = tags;
			return (this);
		}
	}

	/**
	 * Inputs for one restore: volume tickets, network interface settings, image name and
	 * description, instance type, key pair name, and the root device with its snapshot. create,
	 * launch and registerImage only read it.
	 */
	public static class OperationTicket
	{
		/**
		 * Keyed by the caller's label; resolveVolumes and backup key by device name, while create
		 * and launch only walk the values, so HashMap order decides attach and mapping order.
		 */
		private HashMap<String, VolumeTicket> volumes = new HashMap<>();
		/**
		 * One NicInfo per interface, in device order; create and launch turn each into either a
		 * VPC interface spec or a placement with security groups.
		 */
		private List<NicInfo> networkInterfaces = new ArrayList<>();
		/**
		 * When true, create also restores tenancy, placement group, source/destination check and
		 * tags from the backup record.
		 */
		private boolean fullRestore;
		private String name;
		private String description;
		private String instanceType;
		private String publicKey;
		private String rootDevice;
		private String rootSnapshot;

		public HashMap<String, VolumeTicket> getVolumes()
		{
			return (volumes);
		}

		public OperationTicket setVolumes(HashMap<String, VolumeTicket> volumes)
		{
			this.volumes = volumes;
			return (this);
		}

		/**
		 * Replaces any ticket already stored under the same label.
		 */
		public void addVolume(String label, VolumeTicket volume)
		{
			volumes.put(label, volume);
		}

		public List<NicInfo> getNetworkInterfaces()
		{
			return (networkInterfaces);
		}

		public OperationTicket setNetworkInterfaces(List<NicInfo> networkInterfaces)
		{
			this.networkInterfaces = networkInterfaces;
			return (this);
		}

		public boolean isFullRestore()
		{
			return (fullRestore);
		}

		public OperationTicket setFullRestore(boolean fullRestore)
		{
			this.fullRestore = fullRestore;
			return (this);
		}

		public String getName()
		{
			return (name);
		}

		public OperationTicket setName(String name)
		{
			this.name = name;
			return (this);
		}

		public String getDescription()
		{
			return (description);
		}

		/**
		 * Stores the value getDescription returns; registerImage passes it into the image
		 * registration.
		 */
		public OperationTicket setDecription(String description)
		{
			this.description = description;
			return (this);
		}

		public String getInstanceType()
		{
			return (instanceType);
		}

		public OperationTicket setInstanceType(String instanceType)
		{
			this.instanceType = instanceType;
			return (this);
		}

		public String getPublicKey()
		{
			return (publicKey);
		}

		/**
		 * Stores an EC2 key pair name; create and launch pass it as keyName only when it is
		 * non-null.
		 */
		public OperationTicket setPublicKey(String keyName)
		{
			publicKey = keyName;
			return (this);
		}

		public String getRootDevice()
		{
			return (rootDevice);
		}

		/**
		 * registerImage builds the image's root EBS mapping from this device name and
		 * rootSnapshot.
		 */
		public OperationTicket setRootDevice(String rootDevice)
		{
			this.rootDevice = rootDevice;
			return (this);
		}

		public String getRootSnapshot()
		{
			return (rootSnapshot);
		}

		public OperationTicket setRootSnapshot(String rootSnapshot)
		{
			this.rootSnapshot = rootSnapshot;
			return (this);
		}
	}

	/**
	 * Looks an instance up with an instance-id filter and returns the first instance of the first
	 * reservation. An empty answer falls through to INVALID_OBJECT, and SDK failures go through
	 * Ec2Service.translateException, so callers only see ActionException.
	 */
	public static Instance newObject(String instance, Ec2Service service) throws ActionException
	{
		Ec2Client connection = service.getConnection();
		DescribeInstancesResponse result;

		try
		{
			result = connection.describeInstances(DescribeInstancesRequest.builder()
				.filters(Filter.builder()
					.name("instance-id")
					.values(instance)
					.build())
				.build());

			// Each level is checked for null and emptiness so that any gap in the response ends in
			// INVALID_OBJECT rather than an index or null error.
			if ((null != result) && (null != result.reservations()) && (false == result.reservations()
				.isEmpty()))
			{
				Reservation reserve = result.reservations()
					.get(0);

				if ((null != reserve) && (null != reserve.instances()) && (false == reserve.instances()
					.isEmpty()))
					return (reserve.instances()
						.get(0));
			}
		}
		catch (SdkException ex)
		{
			throw (Ec2Service.translateException(ex));

		}

		throw new AwsActionException(AwsActionException.AwsFailureReason.INVALID_OBJECT);
	}

	/**
	 * Describes one image by id and returns the first match; an empty answer gives INVALID_OBJECT
	 * and SDK failures are translated as in newObject.
	 */
	public static Image newImage(String image, Ec2Service service) throws ActionException
	{
		Ec2Client connection = service.getConnection();
		DescribeImagesResponse result;

		try
		{
			result = connection.describeImages(DescribeImagesRequest.builder()
				.imageIds(image)
				.build());

			if ((null != result) && (null != result.images()) && (false == result.images()
				.isEmpty()))
				return result.images()
					.get(0);
		}
		catch (SdkException ex)
		{
			throw (Ec2Service.translateException(ex));
		}

		throw new AwsActionException(AwsActionException.AwsFailureReason.INVALID_OBJECT);
	}

	/**
	 * Maps an EC2 volume type string to DiskType, with any unlisted string giving UNKNOWN. The
	 * argument must be non-null, because a switch on a null String throws NullPointerException.
	 */
	public static DiskType convertVolumeType(String type)
	{
		switch (type)
		{
			case "standard":
				return (DiskType.EBS_MAGNETIC);
			case "gp2":
				return (DiskType.EBS_GP2_SSD);
			case "gp3":
				return (DiskType.EBS_GP3_SSD);
			case "io1":
				return (DiskType.EBS_IOPS_SSD);
			case "io2":
				return (DiskType.EBS_IOPS_SSD_IO2);
			case "st1":
				return (DiskType.EBS_TO_HDD);
			case "sc1":
				return (DiskType.EBS_COLD_HDD);
			default:
				return (DiskType.UNKNOWN);
		}
	}

	/**
	 * Inverse of the String overload; DiskType values with no EBS string here, such as EPHEMERAL
	 * or UNKNOWN, return null.
	 */
	public static String convertVolumeType(DiskType type)
	{
		switch (type)
		{
			case EBS_MAGNETIC:
				return ("standard");
			case EBS_GP2_SSD:
				return ("gp2");
			case EBS_GP3_SSD:
				return ("gp3");
			case EBS_IOPS_SSD:
				return ("io1");
			case EBS_IOPS_SSD_IO2:
				return ("io2");
			case EBS_TO_HDD:
				return ("st1");
			case EBS_COLD_HDD:
				return ("sc1");
			default:
				return (null);
		}
	}

	/**
	 * Updates a device-keyed map of DiskState with each EBS volume's id and size in bytes. Devices
	 * not yet in the map get a new entry with a random UUID and the device as label; existing
	 * entries keep their UUID and label. Non-EBS mappings are skipped, and any describe failure is
	 * logged and raised as ERROR.
	 */
	public static void resolveLabeledVolumes(String instance, HashMap<String, DiskState> labeledVolumes, Ec2Service service) throws ActionException
	{
		Instance vm = newObject(instance, service);
		Ec2Client connection = service.getConnection();

		for (InstanceBlockDeviceMapping mapping: vm.blockDeviceMappings())
		{
			String device = mapping.deviceName();

			if (null == mapping.ebs())
				continue;

			// One describeVolumes call per device, unlike resolveVolumes, which batches all ids
			// into a single call.
			DescribeVolumesResponse result = null;

			try
			{
				result = connection.describeVolumes(DescribeVolumesRequest.builder()
					.volumeIds(mapping.ebs()
						.volumeId())
					.build());
			}
			catch (SdkException ex)
			{
				PluginInfoService.getService()
					.error(PluginInfoService.Component.AWS, ex);
				throw (new AwsActionException(AwsActionException.AwsFailureReason.ERROR, "Describe volume"));
			}

			// Exactly one volume must come back for the single id asked for; anything else is
			// logged and raised as ERROR.
			if ((null == result) || (null == result.volumes()) || (1 != result.volumes()
				.size()))
			{
				PluginInfoService.getService()
					.error(PluginInfoService.Component.AWS, "Invalid volume description");
				throw (new AwsActionException(AwsActionException.AwsFailureReason.ERROR, "Describe volume"));
			}

			DiskState disk = labeledVolumes.get(device);

			if (null == disk)
			{
				disk = new DiskState();
				disk.setUuid(UUID.randomUUID()
					.toString())
					.setLabel(device);
				labeledVolumes.put(device, disk);
			}

			// EC2 reports size in GiB; the cast makes the multiplication long, so an 8 GiB volume
			// becomes 8589934592 bytes without int overflow.
			disk.setSourceBase(mapping.ebs()
				.volumeId())
				.setCapacity((long) result.volumes()
					.get(0)
					.size() * 1024 * 1024 * 1024);
		}
	}

	/**
	 * Attaches a volume at the given device and waits up to CREATE_TIMEOUT for it to reach the
	 * in-use state; any other result raises TIMEOUT carrying that state's label. SDK failures are
	 * translated into ActionException.
	 */
	public static void attach(String instance, String volume, String device, Ec2Service service, IStopToken stopToken) throws ActionException
	{
		Ec2Client connection = service.getConnection();

		try
		{
			AttachVolumeResponse attachResponse = connection.attachVolume(AttachVolumeRequest.builder()
				.volumeId(volume)
				.instanceId(instance)
				.device(device)
				.build());

			// A response without a state is treated as a refused attach.
			if (null == attachResponse.state())
				throw (new AwsActionException(AwsActionException.AwsFailureReason.ERROR, "Failed to attach volume " + volume));

			Ec2Service.Ec2State state = Ec2Service.waitForVolume(connection, volume, Ec2Service.Ec2State.IN_USE_STATE, Ec2Service.Ec2State.AVAILABLE_STATE, stopToken, CREATE_TIMEOUT);

			if (Ec2Service.Ec2State.IN_USE_STATE != state)
				throw (new AwsActionException(AwsActionException.AwsFailureReason.TIMEOUT, "Failed to attach volume " + volume + " (timeout, last state " + state.getLabel() + ")"));
		}
		catch (SdkException ex)
		{
			throw (Ec2Service.translateException(ex));
		}
	}

	/**
	 * Copies the details of each of the instance's network interfaces into the backup builder. A
	 * failed describe is only logged as a warning, so the backup continues without interface
	 * records.
	 */
	private static void enumerateNics(Ec2Client connection, Instance instance, Ec2Backup.Instance.Builder backup)
	{
		ArrayList<String> active = new ArrayList<>();

		for (InstanceNetworkInterface iface: instance.networkInterfaces())
			active.add(iface.networkInterfaceId());

		// Skips the describe call entirely when the instance lists no interfaces.
		if (active.isEmpty())
			return;

		DescribeNetworkInterfacesResponse result = null;

		try
		{
			result = connection.describeNetworkInterfaces(DescribeNetworkInterfacesRequest.builder()
				.networkInterfaceIds(active)
				.build());
		}
		catch (SdkException ignore)
		{
			PluginInfoService.getService()
				.warn(PluginInfoService.Component.AWS, "Failed to enumerate network interfaces");
		}

		if ((null == result) || (null == result.networkInterfaces()))
			return;

		for (NetworkInterface iface: result.networkInterfaces())
		{
			Ec2Backup.Instance.NetworkInterface.Builder nic = Ec2Backup.Instance.NetworkInterface.newBuilder();

			// Interfaces without a MAC address are left out of the backup.
			if ((null == iface.macAddress()) || (iface.macAddress()
				.isEmpty()))
				continue;

			nic.setMacAddress(iface.macAddress());
			nic.setId(iface.networkInterfaceId());

			if ((null != iface.vpcId()) && (false == iface.vpcId()
				.isEmpty()))
				nic.setVpc(iface.vpcId());
			if ((null != iface.subnetId()) && (false == iface.subnetId()
				.isEmpty()))
				nic.setSubnet(iface.subnetId());

			if ((null != iface.description()) && (false == iface.description()
				.isEmpty()))
				nic.setDescription(iface.description());

			// Only copied when EC2 returned a value; the builder field stays unset otherwise.
			if (null != iface.sourceDestCheck())
				nic.setSourceDestCheck(iface.sourceDestCheck());

			if (null != iface.attachment())
			{
				if (null != iface.attachment()
					.deviceIndex())
				{
					nic.setDeviceIndex(iface.attachment()
						.deviceIndex());
					// Replaces the EC2 interface id set above with a name built from the device
					// index, so device index 1 is stored as eth1; interfaces without a device
					// index keep the EC2 id.
					nic.setId("eth" + iface.attachment()
						.deviceIndex());
				}

				if (null != iface.attachment()
					.deleteOnTermination())
					nic.setDeleteOnTermination(iface.attachment()
						.deleteOnTermination());
			}

			if (null != iface.privateIpAddresses())
			{
				// Each private address becomes one Address entry; public IP, public DNS and owner
				// come from the address's association and are set only when non-empty.
				for (NetworkInterfacePrivateIpAddress address: iface.privateIpAddresses())
				{
					Ec2Backup.Instance.NetworkInterface.Address.Builder link = Ec2Backup.Instance.NetworkInterface.Address.newBuilder();

					if (address.primary())
						link.setIsPrimary(true);
					if ((null != address.privateIpAddress()) && (false == address.privateIpAddress()
						.isEmpty()))
						link.setPrivateIp(address.privateIpAddress());
					if ((null != address.privateDnsName()) && (false == address.privateDnsName()
						.isEmpty()))
						link.setPrivateDns(address.privateDnsName());

					if (null != address.association())
					{
						if ((null != address.association()
							.publicIp()) && (false == address.association()
							.publicIp()
							.isEmpty()))
							link.setPublicIp(address.association()
								.publicIp());
						if ((null != address.association()
							.publicDnsName()) && (false == address.association()
							.publicDnsName()
							.isEmpty()))
							link.setPublicDns(address.association()
								.publicDnsName());
						if ((null != address.association()
							.ipOwnerId()) && (false == address.association()
							.ipOwnerId()
							.isEmpty()))
							link.setPublicOwnerId(address.association()
								.ipOwnerId());
					}

					nic.addAddresses(link);
				}
			}

			if (null != iface.groups())
			{
				for (GroupIdentifier group: iface.groups())
				{
					// A null group name is replaced with an empty string rather than handed to the
					// setter.
					nic.addSecurityGroups(Ec2Backup.Instance.NetworkInterface.SecurityGroup.newBuilder()
						.setId(group.groupId())
						.setName(null != group.groupName() ? group.groupName() : ""));
				}
			}

			backup.addNetworkInterfaces(nic);
		}
	}

	/**
	 * Aligns the device-keyed ticket map with the instance's EBS mappings, then fills type, size,
	 * IOPS and encryption from a single describeVolumes call. New devices get a ticket with a
	 * random UUID; a device whose volume id changed has its origin updated and is flagged for
	 * rebuild. Tickets for devices no longer mapped stay in the map.
	 */
	private static void resolveVolumes(Ec2Client connection, Instance instance, HashMap<String, VolumeTicket> volumes) throws ActionException
	{
		ArrayList<String> active = new ArrayList<>();

		for (InstanceBlockDeviceMapping mapping: instance.blockDeviceMappings())
		{
			String disk = mapping.deviceName();

			if (null == mapping.ebs())
			{
				//	Skip non-EBS disks
				PluginInfoService.getService()
					.info(PluginInfoService.Component.AWS, "Skipping non-EBS disk {0} (instance {1})", disk, instance.instanceId());
				continue;
			}

			String id = mapping.ebs()
				.volumeId();
			VolumeTicket volume = volumes.get(disk);

			if (null == volume)
			{
				volume = new VolumeTicket()
					.setUuid(UUID.randomUUID()
						.toString())
					.setDevice(disk)
					.setOrigin(id);
				volumes.put(disk, volume);
			}
			else if (false == volume.getOrigin()
				.equals(id))
				volume.setOrigin(id)
					.setNeedsRebuild();
			// Only ever set to true here, so tickets whose device has disappeared keep whatever
			// value they already had.
			volume.setIsPresent(true);
			active.add(id);
		}

		// An instance whose devices are all non-EBS cannot be described here, so it fails as
		// INVALID_OBJECT.
		if (active.isEmpty())
			throw new AwsActionException(AwsActionException.AwsFailureReason.INVALID_OBJECT, "No supported volumes");

		try
		{
			DescribeVolumesResponse result = connection.describeVolumes(DescribeVolumesRequest.builder()
				.volumeIds(active)
				.build());

			if ((null == result) || (null == result.volumes()))
				throw new AwsActionException(AwsActionException.AwsFailureReason.INVALID_OBJECT);

			for (VolumeTicket volume: volumes.values())
			{
				if (false == volume.isPresent())
					continue;

				// Each present ticket must match a returned volume by origin id; a missing one
				// fails with INVALID_OBJECT carrying that id.
				Volume resolved = result.volumes()
					.stream()
					.filter(val -> val.volumeId()
						.equals(volume.getOrigin()))
					.findFirst()
					.orElseThrow(() -> new AwsActionException(AwsActionException.AwsFailureReason.INVALID_OBJECT, volume.getOrigin()));

				// Compares the stored size before overwriting it: a ticket stored at 8 GiB whose
				// volume now reports 16 is flagged for rebuild and then updated to 16. A stored 0
				// never raises the flag.
				if ((0 != volume.getCapacityGb()) && (volume.getCapacityGb() != resolved.size()))
					volume.setNeedsRebuild();

				volume.setType(resolved.volumeTypeAsString());

				if (null != resolved.size())
					volume.setCapacityGb(resolved.size());
				if (null != resolved.iops())
					volume.setIops(resolved.iops());
				if (null != resolved.encrypted())
					volume.setIsEncrypted(resolved.encrypted());
			}
		}
		catch (SdkException ex)
		{
			throw (Ec2Service.translateException(ex));
		}
	}

	/**
	 * Builds the backup record for one instance. It copies config fields that are present and
	 * non-empty, looks up the names of the kernel and ramdisk images, reads the user data,
	 * shutdown behaviour and source/destination check attributes, copies product codes and tags,
	 * resolves volume tickets, emits one DeviceMapping per block device, and adds the network
	 * interfaces last. The builder is returned unbuilt, and the volumes map is updated in place.
	 */
	public static Ec2Backup.Instance.Builder backup(String instanceId, HashMap<String, VolumeTicket> volumes, Ec2Service service) throws ActionException
	{
		Instance instance = newObject(instanceId, service);
		Ec2Backup.Instance.Config.Builder config = Ec2Backup.Instance.Config.newBuilder();
		config.setInstanceId(instance.instanceId());
		config.setVirtualizationType(instance.virtualizationTypeAsString());
		config.setArchitecture(instance.architectureAsString());
		config.setRegion(service.getRegion());

		if ((null != instance.platformAsString()) && (false == instance.platformAsString()
			.isEmpty()))
			config.setPlatform(instance.platformAsString());
		if ((null != instance.instanceTypeAsString()) && (false == instance.instanceTypeAsString()
			.isEmpty()))
			config.setInstanceType(instance.instanceTypeAsString());
		if ((null != instance.imageId()) && (false == instance.imageId()
			.isEmpty()))
			config.setImageId(instance.imageId());

		// The kernel image's name is stored beside its id so patchParavirtual can search for a
		// kernel of the same name when the id cannot be described; a failed lookup leaves the name
		// unset.
		if ((null != instance.kernelId()) && (false == instance.kernelId()
			.isEmpty()))
		{
			config.setKernelId(instance.kernelId());

			try
			{
				DescribeImagesResponse result = service.getConnection()
					.describeImages(DescribeImagesRequest.builder()
						.imageIds(instance.kernelId())
						.build());

				if ((null != result) && (null != result.images()) && (false == result.images()
					.isEmpty()) && (null != result.images()
					.get(0)
					.name()) && (false == result.images()
					.get(0)
					.name()
					.isEmpty()))
					config.setKernelName(result.images()
						.get(0)
						.name());
			}
			catch (SdkException ignore) {}
		}

		// Same name lookup as for the kernel, for use by the ramdisk branch of patchParavirtual.
		if ((null != instance.ramdiskId()) && (false == instance.ramdiskId()
			.isEmpty()))
		{
			config.setRamdiskId(instance.ramdiskId());

			try
			{
				DescribeImagesResponse result = service.getConnection()
					.describeImages(DescribeImagesRequest.builder()
						.imageIds(instance.ramdiskId())
						.build());

				if ((null != result) && (null != result.images()) && (false == result.images()
					.isEmpty()) && (null != result.images()
					.get(0)
					.name()) && (false == result.images()
					.get(0)
					.name()
					.isEmpty()))
					config.setRamdiskName(result.images()
						.get(0)
						.name());
			}
			catch (SdkException ignore) {}
		}

		if (null != instance.enaSupport())
			config.setEnaSupport(instance.enaSupport());
		if ((null != instance.hypervisorAsString()) && (false == instance.hypervisorAsString()
			.isEmpty()))
			config.setHypervisor(instance.hypervisorAsString());
		// Only a true value is stored; false and null both leave the field unset.
		if ((null != instance.ebsOptimized()) && (instance.ebsOptimized()))
			config.setEbsOptimized(true);
		if ((null != instance.sriovNetSupport()) && (false == instance.sriovNetSupport()
			.isEmpty()))
			config.setSriovNetSupport(instance.sriovNetSupport());

		if ((null != instance.clientToken()) && (false == instance.clientToken()
			.isEmpty()))
			config.setClientToken(instance.clientToken());
		if ((null != instance.keyName()) && (false == instance.keyName()
			.isEmpty()))
			config.setKeyName(instance.keyName());
		if (null != instance.amiLaunchIndex())
			config.setAmiLaunchIndex(instance.amiLaunchIndex());

		// The availability zone is copied whenever a placement exists; group name and tenancy only
		// when non-empty, and create reads them back during full restores.
		if (null != instance.placement())
		{
			config.setAvailabilityZone(instance.placement()
				.availabilityZone());

			if ((null != instance.placement()
				.groupName()) && (false == instance.placement()
				.groupName()
				.isEmpty()))
				config.setGroupName(instance.placement()
					.groupName());
			if ((null != instance.placement()
				.tenancyAsString()) && (false == instance.placement()
				.tenancyAsString()
				.isEmpty()))
				config.setTenancy(instance.placement()
					.tenancyAsString());
		}

		if (null != instance.iamInstanceProfile())
		{
			Ec2Backup.Instance.Config.IamProfile.Builder profile = Ec2Backup.Instance.Config.IamProfile.newBuilder();

			if ((null != instance.iamInstanceProfile()
				.arn()))
				profile.setArn(instance.iamInstanceProfile()
					.arn());
			if ((null != instance.iamInstanceProfile()
				.id()))
				profile.setId(instance.iamInstanceProfile()
					.id());

			config.setIamProfile(profile);
		}

		// Each attribute needs its own describeInstanceAttribute call, and each failure is only
		// logged as a warning, so one unreadable attribute does not abort the backup.
		try
		{
			DescribeInstanceAttributeResponse result = service.getConnection()
				.describeInstanceAttribute(DescribeInstanceAttributeRequest.builder()
					.instanceId(instanceId)
					.attribute(InstanceAttributeName.USER_DATA)
					.build());

			if ((null != result.userData()) && (null != result.userData()
				.value()) && (false == result.userData()
				.value()
				.isEmpty()))
				config.setUserData(result.userData()
					.value());
		}
		catch (SdkException ignore)
		{
			PluginInfoService.getService()
				.warn(PluginInfoService.Component.AWS, "Failed to get user data: " + ignore.getMessage(), ignore);
		}

		try
		{
			DescribeInstanceAttributeResponse result = service.getConnection()
				.describeInstanceAttribute(DescribeInstanceAttributeRequest.builder()
					.instanceId(instanceId)
					.attribute(InstanceAttributeName.INSTANCE_INITIATED_SHUTDOWN_BEHAVIOR)
					.build());

			if ((null != result.instanceInitiatedShutdownBehavior()) && (null != result.instanceInitiatedShutdownBehavior()
				.value()) && (false == result.instanceInitiatedShutdownBehavior()
				.value()
				.isEmpty()))
				config.setInitiatedShutdownBehavior(result.instanceInitiatedShutdownBehavior()
					.value());
		}
		catch (SdkException ignore)
		{
			PluginInfoService.getService()
				.warn(PluginInfoService.Component.AWS, "Failed to get shutdown behavior: " + ignore.getMessage(), ignore);
		}

		try
		{
			DescribeInstanceAttributeResponse result = service.getConnection()
				.describeInstanceAttribute(DescribeInstanceAttributeRequest.builder()
					.instanceId(instanceId)
					.attribute(InstanceAttributeName.SOURCE_DEST_CHECK)
					.build());

			if ((null != result.sourceDestCheck()) && (null != result.sourceDestCheck()
				.value()))
				config.setSourceDestCheck(result.sourceDestCheck()
					.value());
		}
		catch (SdkException ignore)
		{
			PluginInfoService.getService()
				.warn(PluginInfoService.Component.AWS, "Failed to get source-dest check: " + ignore.getMessage(), ignore);
		}

		Ec2Backup.Instance.Builder backup = Ec2Backup.Instance.newBuilder()
			.setConfig(config);

		if (null != instance.productCodes())
		{
			for (ProductCode code: instance.productCodes())
			{
				backup.addProductCodes(Ec2Backup.Instance.ProductCode.newBuilder()
					.setId(code.productCodeId())
					.setType(code.productCodeTypeAsString()));
			}
		}

		if (null != instance.tags())
		{
			for (Tag tag: instance.tags())
			{
				backup.addTags(Ec2Backup.Instance.Tag.newBuilder()
					.setKey(tag.key())
					.setValue(tag.value()));
			}
		}

		// Checked before resolveVolumes, which iterates the same mappings.
		if (null == instance.blockDeviceMappings())
			throw new AwsActionException(AwsActionException.AwsFailureReason.INVALID_OBJECT, "No supported volumes");

		// Must run before the loop below, which reads type, size and encryption from the tickets
		// it fills.
		resolveVolumes(service.getConnection(), instance, volumes);

		for (InstanceBlockDeviceMapping mapping: instance.blockDeviceMappings())
		{
			Ec2Backup.Instance.DeviceMapping.Builder disk = Ec2Backup.Instance.DeviceMapping.newBuilder();

			disk.setDevice(mapping.deviceName());

			// Marks the mapping whose device equals the instance's root device name.
			if (instance.rootDeviceName()
				.equals(mapping.deviceName()))
				disk.setIsRootVolume(true);

			// resolveVolumes makes tickets only for EBS mappings, so every other device lands in
			// the else branch as an EPHEMERAL entry with a fresh UUID and capacity 0.
			if (volumes.containsKey(mapping.deviceName()))
			{
				VolumeTicket ticket = volumes.get(mapping.deviceName());

				disk.setId(ticket.getUuid());
				// Tickets hold GiB while the record holds bytes: 30 GiB is stored as 32212254720.
				disk.setCapacity(ticket.getCapacityGb() * 1024 * 1024 * 1024);
				disk.setIsEncrypted(ticket.isEncrypted());

				disk.setVolumeId(mapping.ebs()
					.volumeId());
				disk.setDeleteOnTermination(mapping.ebs()
					.deleteOnTermination());
				disk.setType(convertVolumeType(ticket.getType()));

				// IOPS are recorded only for io1 and io2, matching isIopVolume.
				if ((disk.getType()
					.equals(DiskType.EBS_IOPS_SSD) || disk.getType()
					.equals(DiskType.EBS_IOPS_SSD_IO2)))
					disk.setIops(ticket.getIops());
			}
			else
			{
				disk.setType(DiskType.EPHEMERAL);
				disk.setId(UUID.randomUUID()
					.toString());
				disk.setCapacity(0);
			}

			backup.addDeviceMapping(disk);
		}

		// Interfaces are added last, after all device mappings.
		if (null != instance.networkInterfaces())
			enumerateNics(service.getConnection(), instance, backup);

		return (backup);
	}

	/**
	 * Builds the request shared by registerImage and createSavepoint: name, description,
	 * architecture and virtualization type always, and SR-IOV, kernel, ramdisk and ENA settings
	 * only when the config has them. The caller's mapping list gets one instance-store entry
	 * appended per EPHEMERAL device and is then set on the request, so the list passed in is
	 * changed. The SDK request is immutable, so every optional field rebuilds it through
	 * toBuilder.
	 */
	private static RegisterImageRequest commonRegisterImageRequest(String name, String description, Ec2Backup.Instance backup, ArrayList<BlockDeviceMapping> mapping)
	{
		RegisterImageRequest request = RegisterImageRequest.builder()
			.name(name)
			.description(description)
			.architecture(backup.getConfig()
				.getArchitecture())
			.virtualizationType(backup.getConfig()
				.getVirtualizationType())
			.build();

		if (backup.getConfig()
			.hasSriovNetSupport())
			request = request.toBuilder()
				.sriovNetSupport(backup.getConfig()
					.getSriovNetSupport())
				.build();
		if (backup.getConfig()
			.hasKernelId())
			request = request.toBuilder()
				.kernelId(backup.getConfig()
					.getKernelId())
				.build();
		if (backup.getConfig()
			.hasRamdiskId())
			request = request.toBuilder()
				.ramdiskId(backup.getConfig()
					.getRamdiskId())
				.build();
		if (backup.getConfig()
			.hasEnaSupport())
			request = request.toBuilder()
				.enaSupport(backup.getConfig()
					.getEnaSupport())
				.build();

		// Ephemeral devices are numbered in device-mapping order: the first gets ephemeral0 and
		// the next ephemeral1, whatever non-ephemeral entries lie between them.
		int ephemeralIndex = 0;

		for (Ec2Backup.Instance.DeviceMapping volume: backup.getDeviceMappingList())
		{
			if (false == volume.getType()
				.equals(DiskType.EPHEMERAL))
				continue;
			mapping.add(BlockDeviceMapping.builder()
				.deviceName(volume.getDevice())
				.virtualName("ephemeral" + (ephemeralIndex++))
				.build());
		}

		request = request.toBuilder()
			.blockDeviceMappings(mapping)
			.build();

		return (request);
	}

	/**
	 * Registers an image whose root comes from the ticket's root snapshot, plus the backup's
	 * ephemeral devices, and returns the new image id. Kernel and ramdisk ids are repaired first
	 * when the backup has either. Only AwsServiceException is translated here, and the stop token
	 * is not consulted.
	 */
	public static String registerImage(Ec2Backup.Instance backup, OperationTicket ticket, Ec2Service service, IStopToken stopToken) throws ActionException
	{
		RegisterImageRequest request;
		// Starts with the root mapping only; commonRegisterImageRequest appends the ephemeral
		// entries to this same list.
		ArrayList<BlockDeviceMapping> mapping = new ArrayList<>(1);

		// The root EBS mapping is declared with type standard, size 1 and deleteOnTermination
		// true, on the device named by the ticket.
		mapping.add(BlockDeviceMapping.builder()
			.deviceName(ticket.getRootDevice())
			.ebs(EbsBlockDevice.builder()
				.snapshotId(ticket.getRootSnapshot())
				.volumeType("standard")
				.deleteOnTermination(true)
				.volumeSize(1)
				.build())
			.build());

		//	Patch paravirtual-specific parameters
		if ((backup.getConfig()
			.hasKernelId()) || (backup.getConfig()
				.hasRamdiskId()))
			backup = patchParavirtual(backup, service);

		request = commonRegisterImageRequest(ticket.getName(), ticket.getDescription(), backup, mapping);
		request = request.toBuilder()
			.rootDeviceName(ticket.getRootDevice())
			.build();

		try
		{
			RegisterImageResponse result = service.getConnection()
				.registerImage(request);

			if (null == result)
				throw new AwsActionException(AwsActionException.AwsFailureReason.ERROR);

			return (result.imageId());
		}
		catch (final AwsServiceException ex)
		{
			throw (Ec2Service.translateException(ex));
		}
	}

	/**
	 * Failures are logged and swallowed, so the caller cannot tell whether the image was removed.
	 */
	public static void deregisterImage(String image, Ec2Service service) throws ActionException
	{
		try
		{
			service.getConnection()
				.deregisterImage(DeregisterImageRequest.builder()
					.imageId(image)
					.build());
		}
		catch (AwsServiceException ignore)
		{
			PluginInfoService.getService()
				.error(PluginInfoService.Component.AWS, ignore);
		}

	}

	/**
	 * Starts one instance from the image, waits for it to run and then to stop, detaches and
	 * deletes the volumes it came with, and attaches the ticket's restored volumes at their
	 * devices. Full restores also copy tenancy, placement group, source/destination check and
	 * tags. Each attached volume's deleteOnTermination comes from the backup mapping with the same
	 * device. Any ActionException after launch terminates the new instance before being rethrown;
	 * on success the instance id is returned.
	 */
	public static String create(String image, Ec2Backup.Instance config, OperationTicket ticket, Ec2Service service, IStopToken stopToken) throws ActionException
	{
		Ec2Client connection = service.getConnection();
		RunInstancesRequest request;

		request = RunInstancesRequest.builder()
			.imageId(image)
			.minCount(1)
			.maxCount(1)
			.instanceType(ticket.getInstanceType())
			.build();

		if (null != ticket.getPublicKey())
			request = request.toBuilder()
				.keyName(ticket.getPublicKey())
				.build();

		if (config.getConfig()
			.hasUserData())
			request = request.toBuilder()
				.userData(config.getConfig()
					.getUserData())
				.build();

		//	VPC restore preparations
		int networkDeviceIndex = 0;
		boolean isClassic = true;
		// Each NicInfo with a subnet becomes a VPC interface spec whose device index is its
		// position in the list; one without a subnet instead sets the zone and security groups on
		// the request itself, the last such entry winning. The index advances for both kinds, so
		// for the list [no subnet, subnet] the VPC interface gets device index 1.
		List<InstanceNetworkInterfaceSpecification> networkInterfaces = new ArrayList<>(ticket.getNetworkInterfaces()
			.size());

		for (NicInfo nicInfo: ticket.getNetworkInterfaces())
		{
			List<String> sgList = nicInfo.getSecurityGroupIds();

			if (nicInfo.getSubnetId() != null)
			{
				InstanceNetworkInterfaceSpecification networkInterfaceSpecification = InstanceNetworkInterfaceSpecification.builder()
					.deviceIndex(networkDeviceIndex)
					.groups(sgList)
					.subnetId(nicInfo.getSubnetId())
					.build();

				// A primary private IP is requested only when it is non-null and non-empty.
				if ((nicInfo.getPrimaryIp() != null) && (false == Objects.equals(nicInfo.getPrimaryIp(), "")))
					networkInterfaceSpecification = networkInterfaceSpecification.toBuilder()
						.privateIpAddresses(PrivateIpAddressSpecification.builder()
							.primary(true)
							.privateIpAddress(nicInfo.getPrimaryIp())
							.build())
						.build();
				networkInterfaces.add(networkInterfaceSpecification);
			}
			else
			{
				request = request.toBuilder()
					.placement(Placement.builder()
						.availabilityZone(nicInfo.getAvailabilityZoneId())
						.build())
					.securityGroups(sgList)
					.build();
			}
			networkDeviceIndex++;
		}

		// isClassic stays true only when no NicInfo had a subnet; it picks the placement handling
		// below and decides whether source/destination check is restored.
		if (false == networkInterfaces.isEmpty())
		{
			isClassic = false;
			request = request.toBuilder()
				.networkInterfaces(networkInterfaces)
				.build();
		}

		if (ticket.isFullRestore())
		{
			// In the classic case the existing placement, which may already carry a zone from a
			// NicInfo, is extended with tenancy and group name.
			if (isClassic)
			{
				// Requests are immutable: the placement is built apart and then set on the request.
				Placement.Builder placement = (null == request.placement()) ? Placement.builder() :
					request.placement()
						.toBuilder();

				if ((config.getConfig()
					.hasTenancy()) && (false == config.getConfig()
					.getTenancy()
					.isEmpty()))
					placement
						.tenancy(config.getConfig()
							.getTenancy());
				if ((config.getConfig()
					.hasGroupName()) && (false == config.getConfig()
					.getGroupName()
					.isEmpty()))
					placement
						.groupName(config.getConfig()
							.getGroupName());
				request = request.toBuilder()
					.placement(placement.build())
					.build();
			}
			else
			{
				// For VPC launches only tenancy is restored, and a fresh Placement replaces any
				// placement set earlier.
				if ((config.getConfig()
					.hasTenancy()) && (false == config.getConfig()
					.getTenancy()
					.isEmpty()))
					request = request.toBuilder()
						.placement(Placement.builder()
							.tenancy(config.getConfig()
								.getTenancy())
							.build())
						.build();
			}
		}

		String instance = null;
		try
		{
			try
			{
				RunInstancesResponse result = null;

				try
				{
					result = connection.runInstances(request);
				}
				catch (final AwsServiceException ex)
				{
					throw ex;
				}

				// A response without reservation id or instances is treated as a failed launch;
				// instance is still null here, so no cleanup follows.
				if ((null == result.reservationId()) || (null == result.instances()) || (result.instances()
					.isEmpty()))
					throw new AwsActionException(AwsActionException.AwsFailureReason.ERROR);

				try
				{
					// A fixed pause before the first poll; an interrupt just ends the pause early.
					Thread.sleep(POLLING_INTERVAL);
				}
				catch (InterruptedException ignore) {}

				// From here on instance is set, so any ActionException below makes the outer
				// handler terminate it.
				instance = result.instances()
					.get(0)
					.instanceId();

				// Waits for RUNNING and then stops the instance, so the volume swap below happens
				// on a stopped instance.
				Ec2Service.Ec2State state = waitForInstance(connection, instance, Ec2Service.Ec2State.RUNNING, stopToken, CREATE_TIMEOUT);

				if (state.equals(Ec2Service.Ec2State.RUNNING))
				{
					if ((null != stopToken) && (stopToken.getStopFlag()))
						throw new StoppedActionException();

					connection.stopInstances(StopInstancesRequest.builder()
						.instanceIds(instance)
						.build());

					state = waitForInstance(connection, instance, Ec2Service.Ec2State.STOPPED, stopToken, CREATE_TIMEOUT);
				}

				// Only a state still RUNNING counts as a timeout here; any other end state goes on
				// to the volume swap.
				if (state.equals(Ec2Service.Ec2State.RUNNING))
					throw new AwsActionException(AwsActionException.AwsFailureReason.TIMEOUT);

				if ((null != stopToken) && (stopToken.getStopFlag()))
					throw new StoppedActionException();

				// Described again after stopping to get the volumes launched from the image; each
				// is detached and deleted through Ec2Service so the restored volumes can take
				// their device names.
				Instance stopped = newObject(instance, service);

				//	Detach and delete the volumes created with the instance
				for (InstanceBlockDeviceMapping mapping: stopped.blockDeviceMappings())
				{
					Ec2Service.detachVolume(connection, mapping.ebs()
						.volumeId());
					service.deleteVolume(mapping.ebs()
						.volumeId(), false);
				}

				// Written only for full VPC restores whose backup recorded a value.
				if (ticket.isFullRestore() && !isClassic)
				{
					if (config.getConfig()
						.hasSourceDestCheck())
					{
						connection.modifyInstanceAttribute(ModifyInstanceAttributeRequest.builder()
							.instanceId(instance)
							.sourceDestCheck(AttributeBooleanValue.builder()
								.value(config.getConfig()
									.getSourceDestCheck())
								.build())
							.build());
					}
				}

				ArrayList<InstanceBlockDeviceMappingSpecification> mapping = new ArrayList<>(ticket.getVolumes()
					.size());

				// Each non-skipped ticket's volume is attached at its device name and must reach
				// in-use within CREATE_TIMEOUT; the stop token is checked before each attach.
				for (VolumeTicket volume: ticket.getVolumes()
					.values())
				{
					if (volume.shouldSkip())
						continue;
					if ((null != stopToken) && (stopToken.getStopFlag()))
						throw new StoppedActionException();

					AttachVolumeResponse attachResponse = connection.attachVolume(AttachVolumeRequest.builder()
						.volumeId(volume.getVolume())
						.instanceId(instance)
						.device(volume.getDevice())
						.build());

					if (null == attachResponse.state())
					{
						PluginInfoService.getService()
							.error(PluginInfoService.Component.AWS, "Failed to attach volume " + volume.getVolume());
						throw (new AwsActionException(AwsActionException.AwsFailureReason.ERROR, "Failed to attach volume"));
					}

					state = Ec2Service.waitForVolume(connection, volume.getVolume(), Ec2Service.Ec2State.IN_USE_STATE, Ec2Service.Ec2State.AVAILABLE_STATE, stopToken, CREATE_TIMEOUT);

					if (Ec2Service.Ec2State.IN_USE_STATE != state)
					{
						PluginInfoService.getService()
							.error(PluginInfoService.Component.AWS, "Failed to attach volume " + volume.getVolume() + " (timeout, last state " + state.getLabel() + ")");
						throw (new AwsActionException(AwsActionException.AwsFailureReason.ERROR, "Failed to attach volume"));
					}

					// The backup mapping with the same device supplies deleteOnTermination;
					// devices absent from the backup default to false.
					Ec2Backup.Instance.DeviceMapping origin = null;

					for (Ec2Backup.Instance.DeviceMapping val: config.getDeviceMappingList())
					{
						if (val.getDevice()
							.equals(volume.getDevice()))
						{
							origin = val;
							break;
						}
					}

					mapping.add(InstanceBlockDeviceMappingSpecification.builder()
						.deviceName(volume.getDevice())
						.ebs(EbsInstanceBlockDeviceSpecification.builder()
							.volumeId(volume.getVolume())
							.deleteOnTermination((null != origin) ? origin.getDeleteOnTermination() : false)
							.build())
						.build());
				}

				// One call applies the deleteOnTermination flags for all attached volumes; it is
				// skipped when nothing was attached.
				if (false == mapping.isEmpty())
				{
					connection.modifyInstanceAttribute(ModifyInstanceAttributeRequest.builder()
						.instanceId(instance)
						.blockDeviceMappings(mapping)
						.build());
				}

				if (ticket.isFullRestore() && (config.getTagsCount() > 0))
				{
					HashMap<String, String> tags = new HashMap<>();

					for (Ec2Backup.Instance.Tag tag: config.getTagsList())
					{
						// The Name tag and the four keys with the project prefix are left out;
						// every other backup tag is applied to the new instance.
						if ((tag.getKey()
							.equals("Name")) || (tag.getKey()
								.equals("Ralvidex.Description")) || (tag.getKey()
									.equals("Ralvidex.Origin")) || (tag.getKey()
										.equals("Ralvidex.RecoveryPoint")) || (tag.getKey()
											.equals("Ralvidex.Uuid")))
							continue;
						tags.put(tag.getKey(), tag.getValue());
					}

					if (false == tags.isEmpty())
					{
						service.applyTags(instance, tags);
					}
				}

				return (instance);
			}
			catch (SdkException ex)
			{
				throw (Ec2Service.translateException(ex));
			}
		}
		catch (ActionException ex)
		{
			if (null != instance)
				delete(instance, service);

			throw (ex);
		}
	}

	/**
	 * Runs one instance from an image with its volumes declared in the launch request itself
	 * rather than swapped in afterwards, and waits up to RUN_TIMEOUT for RUNNING. Network setup
	 * follows create, without the full-restore placement, attribute and tag handling. The instance
	 * id is returned once it runs.
	 */
	public static String launch(String image, OperationTicket ticket, Ec2Service service, IStopToken stopToken) throws ActionException
	{
		Ec2Client connection = service.getConnection();
		RunInstancesRequest request;

		request = RunInstancesRequest.builder()
			.imageId(image)
			.instanceType(ticket.getInstanceType())
			.minCount(1)
			.maxCount(1)
			.build();

		if (null != ticket.getPublicKey())
			request = request.toBuilder()
				.keyName(ticket.getPublicKey())
				.build();

		// VPC restore preparations
		int networkDeviceIndex = 0;
		List<InstanceNetworkInterfaceSpecification> networkInterfaces = new ArrayList<>(ticket.getNetworkInterfaces()
			.size());

		for (NicInfo nicInfo: ticket.getNetworkInterfaces())
		{
			List<String> sgList = nicInfo.getSecurityGroupIds();

			if (nicInfo.getSubnetId() != null)
			{
				InstanceNetworkInterfaceSpecification networkInterfaceSpecification = InstanceNetworkInterfaceSpecification.builder()
					.deviceIndex(networkDeviceIndex)
					.groups(sgList)
					.subnetId(nicInfo.getSubnetId())
					.build();

				if ((nicInfo.getPrimaryIp() != null) && (false == nicInfo.getPrimaryIp()
					.isEmpty()))
					networkInterfaceSpecification = networkInterfaceSpecification.toBuilder()
						.privateIpAddresses(PrivateIpAddressSpecification.builder()
							.primary(true)
							.privateIpAddress(nicInfo.getPrimaryIp())
							.build())
						.build();
				networkInterfaces.add(networkInterfaceSpecification);
			}
			else
			{
				request = request.toBuilder()
					.placement(Placement.builder()
						.availabilityZone(nicInfo.getAvailabilityZoneId())
						.build())
					.securityGroups(sgList)
					.build();
			}
			networkDeviceIndex++;
		}

		if (false == networkInterfaces.isEmpty())
		{
			request = request.toBuilder()
				.networkInterfaces(networkInterfaces)
				.build();
		}

		// Numbered as in commonRegisterImageRequest, but in the HashMap's value order.
		int ephemeralIndex = 0;
		ArrayList<BlockDeviceMapping> mapping = new ArrayList<>(ticket.getVolumes()
			.size());

		for (VolumeTicket volume: ticket.getVolumes()
			.values())
		{
			// An empty noDevice entry suppresses the image's mapping at that device, so no volume
			// is created there.
			if (volume.shouldSkip())
			{
				mapping.add(BlockDeviceMapping.builder()
					.deviceName(volume.getDevice())
					.noDevice("")
					.build());
			}
			else if (null == volume.getType())
			{
				mapping.add(BlockDeviceMapping.builder()
					.deviceName(volume.getDevice())
					.virtualName("ephemeral" + (ephemeralIndex++))
					.build());
			}
			else
			{
				// An EBS volume is created from the ticket's snapshot with its type and its GiB
				// size cast to int; IOPS are set only for io1 and io2 and are null otherwise,
				// leaving the field out of the request.
				mapping.add(BlockDeviceMapping.builder()
					.deviceName(volume.getDevice())
					.ebs(EbsBlockDevice.builder()
						.snapshotId(volume.getSnapshot())
						.volumeType(volume.getType())
						.volumeSize((int) volume.getCapacityGb())
						.iops(isIopVolume(volume.getType()) ? volume.getIops() : null)
						.deleteOnTermination(volume.deleteOnTermination)
						.build())
					.build());
			}
		}

		// With no tickets at all the request is refused as INVALID_ARGUMENT.
		if (mapping.isEmpty())
			throw (new ActionException(ActionException.FailureReason.INVALID_ARGUMENT));

		request = request.toBuilder()
			.blockDeviceMappings(mapping)
			.build();

		try
		{
			RunInstancesResponse result = connection.runInstances(request);

			if ((null == result.reservationId()) || (null == result.instances()) || (result.instances()
				.isEmpty()))
			{
				throw new AwsActionException(AwsActionException.AwsFailureReason.ERROR, "Failed to launch instance");
			}

			try
			{
				Thread.sleep(POLLING_INTERVAL);
			}
			catch (InterruptedException ignore) {}

			String instance = result.instances()
				.get(0)
				.instanceId();
			Ec2Service.Ec2State state = waitForInstance(connection, instance, Ec2Service.Ec2State.RUNNING, stopToken, RUN_TIMEOUT);

			// A set stop flag already raised StoppedActionException inside waitForInstance; any
			// other non-RUNNING result becomes TIMEOUT.
			if (false == state.equals(Ec2Service.Ec2State.RUNNING))
				throw new AwsActionException(AwsActionException.AwsFailureReason.TIMEOUT);

			return instance;
		}
		catch (SdkException ex)
		{
			throw (Ec2Service.translateException(ex));
		}
	}

	/**
	 * Terminates an instance and then deletes its EBS volumes that have deleteOnTermination false.
	 * It waits up to TERMINATE_TIMEOUT without a stop token, deletes the collected volumes
	 * whatever state was reached, and returns true only when TERMINATED was seen. ActionExceptions
	 * are logged and turned into false.
	 */
	public static boolean delete(String instance, Ec2Service service)
	{
		try
		{
			Ec2Client connection = service.getConnection();
			ArrayList<String> volumes = new ArrayList<>();
			Instance vm = newObject(instance, service);

			if (null != vm.blockDeviceMappings())
			{
				// Collected before terminating, while the instance still lists its attached
				// volumes; volumes with deleteOnTermination true are left for EC2.
				for (InstanceBlockDeviceMapping mapping: vm.blockDeviceMappings())
				{
					if ((null != mapping.ebs()) && (null != mapping.ebs()
						.volumeId()) && (null != mapping.ebs()
							.deleteOnTermination()) && (false == mapping.ebs()
								.deleteOnTermination()))
					{
						volumes.add(mapping.ebs()
							.volumeId());
					}
				}
			}

			connection.terminateInstances(TerminateInstancesRequest.builder()
				.instanceIds(instance)
				.build());

			Ec2Service.Ec2State state = waitForInstance(connection, instance, Ec2Service.Ec2State.TERMINATED, null, TERMINATE_TIMEOUT);

			for (String volume: volumes)
			{
				try
				{
					// Each failure is only warned about, so one volume that cannot be deleted does
					// not stop the rest.
					service.deleteVolume(volume, false);
				}
				catch (AwsActionException ignore)
				{
					PluginInfoService.getService()
						.warn(PluginInfoService.Component.AWS, "Failed to delete volume: " + ignore.getMessage(), ignore);
				}
			}

			// The volume deletes above run even when termination was not confirmed; only the
			// return value reflects the final state.
			if (state.equals(Ec2Service.Ec2State.TERMINATED))
				return (true);

			PluginInfoService.getService()
				.error(PluginInfoService.Component.AWS, "Failed to delete instance (" + state.getLabel() + ")");
		}
		catch (ActionException ignore)
		{
			PluginInfoService.getService()
				.error(PluginInfoService.Component.AWS, ignore);
		}
		return (false);
	}

	/**
	 * Starts an instance and waits up to RUN_TIMEOUT for RUNNING. It returns true on success and
	 * otherwise throws: INVALID_OBJECT when EC2 reports no starting instance, TIMEOUT when another
	 * state is reached, and translated errors for SDK failures.
	 */
	public static boolean start(String instance, Ec2Service service, IStopToken stopToken) throws ActionException
	{
		Ec2Client connection = service.getConnection();

		try
		{
			StartInstancesResponse result = connection.startInstances(StartInstancesRequest.builder()
				.instanceIds(instance)
				.build());

			if ((null == result) || (null == result.startingInstances()) || (result.startingInstances()
				.isEmpty()))
				throw new AwsActionException(AwsActionException.AwsFailureReason.INVALID_OBJECT);

			Ec2Service.Ec2State state = waitForInstance(connection, instance, Ec2Service.Ec2State.RUNNING, stopToken, RUN_TIMEOUT);

			if (false == state.equals(Ec2Service.Ec2State.RUNNING))
				throw new AwsActionException(AwsActionException.AwsFailureReason.TIMEOUT);
		}
		catch (SdkException ex)
		{
			throw (Ec2Service.translateException(ex));
		}
		return (true);
	}

	/**
	 * After start, polls instance status until both the system and instance checks read ok, then
	 * returns the instance's addresses. It returns null when the instance is no longer running, a
	 * check reports failed, or RUN_TIMEOUT passes. This timeout starts only after start has
	 * returned, so the whole call can take up to two RUN_TIMEOUT periods.
	 */
	public static Set<String> startAndInit(String instance, Ec2Service service, IStopToken stopToken) throws ActionException
	{
		if (false == start(instance, service, stopToken))
			return (null);

		Ec2Client connection = service.getConnection();

		try
		{
			long start = System.currentTimeMillis();

			do
			{
				DescribeInstanceStatusResponse result;

				result = connection.describeInstanceStatus(DescribeInstanceStatusRequest.builder()
					.instanceIds(instance)
					.build());

				// An empty status list is treated as not ready yet and polled again.
				if ((null != result) && (null != result.instanceStatuses()) && (false == result.instanceStatuses()
					.isEmpty()) && (null != result.instanceStatuses()
						.get(0)))
				{
					// Any state other than running ends the wait with null after logging the
					// state.
					if (false == Ec2Service.Ec2State.RUNNING.getLabel()
						.equals(result.instanceStatuses()
							.get(0)
							.instanceState()
							.nameAsString()))
					{
						PluginInfoService.getService()
							.error(PluginInfoService.Component.AWS, "Invalid state {0}", result.instanceStatuses()
								.get(0)
								.instanceState()
								.nameAsString());
						return (null);
					}

					// A failed check is logged with each of its details before returning null.
					if ((result.instanceStatuses()
						.get(0)
						.systemStatus()
						.statusAsString()).equals(STATUS_CHECK_FAILED))
					{
						PluginInfoService.getService()
							.error(PluginInfoService.Component.AWS, "System status {0}", result.instanceStatuses()
								.get(0)
								.systemStatus()
								.statusAsString());

						for (InstanceStatusDetails detail: result.instanceStatuses()
							.get(0)
							.systemStatus()
							.details())
						{
							PluginInfoService.getService()
								.error(PluginInfoService.Component.AWS, "System status {0} {1}", detail.nameAsString(), detail.statusAsString());
						}
						return (null);
					}

					if ((result.instanceStatuses()
						.get(0)
						.instanceStatus()
						.statusAsString()).equals(STATUS_CHECK_FAILED))
					{
						PluginInfoService.getService()
							.error(PluginInfoService.Component.AWS, "Instance status {0}", result.instanceStatuses()
								.get(0)
								.instanceStatus()
								.statusAsString());

						for (InstanceStatusDetails detail: result.instanceStatuses()
							.get(0)
							.instanceStatus()
							.details())
						{
							PluginInfoService.getService()
								.error(PluginInfoService.Component.AWS, "Instance status {0}: {1}", detail.nameAsString(), detail.statusAsString());
						}

						return (null);
					}

					// Both checks must be ok; other values such as initializing fall through to
					// the sleep and poll again.
					if ((result.instanceStatuses()
						.get(0)
						.systemStatus()
						.statusAsString()).equals(STATUS_CHECK_OK))
					{
						if ((result.instanceStatuses()
							.get(0)
							.instanceStatus()
							.statusAsString()).equals(STATUS_CHECK_OK))
						{
							// Insertion order puts public DNS, public IP, private DNS and private
							// IP first, then each interface's private IP; the set drops repeats,
							// so the primary interface's IP appears once.
							LinkedHashSet<String> addresses = new LinkedHashSet<>();
							Instance vm = newObject(instance, service);

							if (null != vm.publicDnsName())
								addresses.add(vm.publicDnsName());
							if (null != vm.publicIpAddress())
								addresses.add(vm.publicIpAddress());
							if (null != vm.privateDnsName())
								addresses.add(vm.privateDnsName());
							if (null != vm.privateIpAddress())
								addresses.add(vm.privateIpAddress());

							if (null != vm.networkInterfaces())
								vm.networkInterfaces()
									.stream()
									.forEach((InstanceNetworkInterface val) -> {
										addresses.add(val.privateIpAddress());
									});

							return (addresses);
						}
					}
				}

				// The stop flag is checked only after a poll that did not end the loop.
				if ((null != stopToken) && (stopToken.getStopFlag()))
					throw new StoppedActionException();

				try
				{
					Thread.sleep(POLLING_INTERVAL);
				}
				catch (InterruptedException ignore) {}
			}
			while (System.currentTimeMillis() - start < RUN_TIMEOUT);
		}
		catch (SdkException ex)
		{
			throw (Ec2Service.translateException(ex));
		}
		return (null);
	}

	/**
	 * Stops a running instance and waits up to STOP_TIMEOUT for STOPPED. Any state other than
	 * RUNNING, such as pending or already stopped, returns true at once without a stop call.
	 */
	public static boolean stop(String instance, Ec2Service service, IStopToken stopToken) throws ActionException
	{
		Ec2Client connection = service.getConnection();

		try
		{
			DescribeInstancesResponse result = connection.describeInstances(DescribeInstancesRequest.builder()
				.filters(Filter.builder()
					.name("instance-id")
					.values(instance)
					.build())
				.build());

			if ((null == result) || (null == result.reservations()) || (result.reservations()
				.isEmpty()))
				throw new AwsActionException(AwsActionException.AwsFailureReason.INVALID_OBJECT);

			// Reads the first instance of the first reservation and maps its state label through
			// Ec2State.fromLabel.
			if (Ec2Service.Ec2State.fromLabel(result.reservations()
				.get(0)
				.instances()
				.get(0)
				.state()
				.nameAsString()) != Ec2Service.Ec2State.RUNNING)
				return (true);

			connection.stopInstances(StopInstancesRequest.builder()
				.instanceIds(instance)
				.build());

			Ec2Service.Ec2State state = waitForInstance(connection, instance, Ec2Service.Ec2State.STOPPED, stopToken, STOP_TIMEOUT);

			if (false == state.equals(Ec2Service.Ec2State.STOPPED))
				throw new AwsActionException(AwsActionException.AwsFailureReason.TIMEOUT);
		}
		catch (SdkException ex)
		{
			throw (Ec2Service.translateException(ex));
		}

		return (true);
	}

	/**
	 * Returns the backup with kernel and ramdisk ids replaced when the recorded ids cannot be
	 * described in the current region. A replacement is searched by image type, recorded name and
	 * architecture; for kernels a per-region default follows when that search finds nothing. Ids
	 * that still describe are kept, and when nothing changes the same backup object is returned.
	 * Lookup errors are caught and never thrown.
	 */
	public static Ec2Backup.Instance patchParavirtual(Ec2Backup.Instance backup, Ec2Service service)
	{
		Ec2Backup.Instance.Config.Builder patched = null;

		if (backup.getConfig()
			.hasKernelId())
		{
			boolean fixId = false;

			try
			{
				DescribeImagesResponse result;

				result = service.getConnection()
					.describeImages(DescribeImagesRequest.builder()
						.imageIds(backup.getConfig()
							.getKernelId())
						.build());

				// An id counts as unusable when the describe fails or returns no image.
				fixId = (null == result) || (null == result.images()) || (result.images()
					.isEmpty());
			}
			catch (SdkException | ActionException ex)
			{
				fixId = true;
			}

			// null means the recorded id stays; an empty string means it needs replacing and
			// nothing has been found yet.
			String targetId = null;

			if (fixId)
			{
				targetId = "";

				if (backup.getConfig()
					.hasKernelName())
				{
					//	Try to resolve by name using image filter
					try
					{
						DescribeImagesResponse result;

						result = service.getConnection()
							.describeImages(DescribeImagesRequest.builder()
								.filters(Filter.builder()
									.name("image-type")
									.values("kernel")
									.build(),
									Filter.builder()
										.name("name")
										.values(backup.getConfig()
											.getKernelName())
										.build(),
										Filter.builder()
											.name("architecture")
											.values(backup.getConfig()
												.getArchitecture())
											.build())
								.build());

						// The first image matching all three filters is taken.
						if ((null != result) && (null != result.images()) && (false == result.images()
							.isEmpty()))
							targetId = result.images()
								.get(0)
								.imageId();
					}
					catch (SdkException | ActionException ignore) {}
				}

				if (targetId.isEmpty())
				{
					//	Use default
					switch (service.getRegion())
					{
						case "ap-northeast-1":
							targetId = (backup.getConfig()
								.getArchitecture()
								.equals("i386")) ? "aki-136bf512" : "aki-176bf516";
							break;
						case "ap-southeast-1":
							targetId = (backup.getConfig()
								.getArchitecture()
								.equals("i386")) ? "aki-ae3973fc" : "aki-503e7402";
							break;
						case "ap-southeast-2":
							targetId = (backup.getConfig()
								.getArchitecture()
								.equals("i386")) ? "aki-cd62fff7" : "aki-c362fff9";
							break;
						case "eu-central-1":
							targetId = (backup.getConfig()
								.getArchitecture()
								.equals("i386")) ? "aki-3e4c7a23" : "aki-184c7a05";
							break;
						case "eu-west-1":
							targetId = (backup.getConfig()
								.getArchitecture()
								.equals("i386")) ? "aki-68a3451f" : "aki-52a34525";
							break;
						case "sa-east-1":
							targetId = (backup.getConfig()
								.getArchitecture()
								.equals("i386")) ? "aki-5b53f446" : "aki-5553f448";
							break;
						case "us-east-1":
							targetId = (backup.getConfig()
								.getArchitecture()
								.equals("i386")) ? "aki-8f9dcae6" : "aki-919dcaf8";
							break;
						case "us-west-1":
							targetId = (backup.getConfig()
								.getArchitecture()
								.equals("i386")) ? "aki-8e0531cb" : "aki-880531cd";
							break;
						case "us-west-2":
							targetId = (backup.getConfig()
								.getArchitecture()
								.equals("i386")) ? "aki-f08f11c0" : "aki-fc8f11cc";
							break;
						case "us-gov-west-1":
							targetId = (backup.getConfig()
								.getArchitecture()
								.equals("i386")) ? "aki-1fe98d3c" : "aki-1de98d3e";
							break;
						default:
							PluginInfoService.getService()
								.warn(PluginInfoService.Component.AWS, "Unknown default kernel for region: " + service.getRegion());
							break;
					}
				}
			}

			// Any non-null targetId, empty included, is written into a copy of the config.
			if (null != targetId)
			{
				patched = Ec2Backup.Instance.Config.newBuilder(backup.getConfig());
				patched.setKernelId(targetId);
			}
		}

		if (backup.getConfig()
			.hasRamdiskId())
		{
			boolean fixId = false;

			try
			{
				DescribeImagesResponse result;

				result = service.getConnection()
					.describeImages(DescribeImagesRequest.builder()
						.imageIds(backup.getConfig()
							.getRamdiskId())
						.build());

				fixId = (null == result) || (null == result.images()) || (result.images()
					.isEmpty());
			}
			catch (SdkException | ActionException ex)
			{
				fixId = true;
			}

			String targetId = null;

			// Unlike the kernel branch there is no per-region default, so the name search is the
			// only source of a replacement.
			if (fixId)
			{
				targetId = "";

				if (backup.getConfig()
					.hasRamdiskName())
				{
					//	Try to resolve by name using image filter
					try
					{
						DescribeImagesResponse result;

						result = service.getConnection()
							.describeImages(DescribeImagesRequest.builder()
								.filters(Filter.builder()
									.name("image-type")
									.values("ramdisk")
									.build(),
									Filter.builder()
										.name("name")
										.values(backup.getConfig()
											.getRamdiskName())
										.build(),
										Filter.builder()
											.name("architecture")
											.values(backup.getConfig()
												.getArchitecture())
											.build())
								.build());

						if ((null != result) && (null != result.images()) && (false == result.images()
							.isEmpty()))
							targetId = result.images()
								.get(0)
								.imageId();
					}
					catch (SdkException | ActionException ignore) {}
				}
			}

			if (null != targetId)
			{
				// Keeps a kernel fix made above.
				if (null == patched)
					patched = Ec2Backup.Instance.Config.newBuilder(backup.getConfig());
				patched.setRamdiskId(targetId);
			}
		}

		if (null != patched)
		{
			// A new Instance is built from the old one with the patched config in place of the
			// original.
			backup = Ec2Backup.Instance.newBuilder(backup)
				.setConfig(patched)
				.build();
		}

		return (backup);
	}

	/**
	 * Registers an image from per-device snapshots and returns its id. The root device is the
	 * first ticket marked root; each ticket is matched to the backup DeviceMapping with the same
	 * id for deleteOnTermination and size. Ephemeral devices and paravirtual fixes are added as in
	 * registerImage, and backup tags other than Name and the four project-prefixed keys are
	 * applied to the image after registration.
	 */
	public static String createSavepoint(String name, String description, Ec2Backup.Instance backup, HashMap<String, VolumeTicket> volumes, Ec2Service service, IStopToken stopToken) throws ActionException
	{
		// HashMap order decides which ticket wins if several are marked root; none marked raises
		// INVALID_OBJECT.
		String rootDevice = volumes.values()
			.stream()
			.filter((VolumeTicket val) -> {
				return (val.isRoot());
			})
			.map(VolumeTicket::getDevice)
			.findFirst()
			.orElseThrow(() -> new AwsActionException(AwsActionException.AwsFailureReason.INVALID_OBJECT));

		ArrayList<BlockDeviceMapping> mapping = new ArrayList<>(volumes.size());

		for (VolumeTicket volume: volumes.values())
		{
			// Every ticket needs a backup mapping whose id equals its UUID, otherwise
			// INVALID_OBJECT is raised before anything is registered.
			Ec2Backup.Instance.DeviceMapping hint = backup.getDeviceMappingList()
				.stream()
				.filter((Ec2Backup.Instance.DeviceMapping val) -> {
					return (val.getId()
						.equals(volume.getUuid()));
				})
				.findFirst()
				.orElseThrow(() -> new AwsActionException(AwsActionException.AwsFailureReason.INVALID_OBJECT));

			// Bytes go back to GiB by integer division: 10737418240 bytes gives 10, and a
			// remainder under 1 GiB is dropped.
			mapping.add(BlockDeviceMapping.builder()
				.deviceName(volume.getDevice())
				.ebs(EbsBlockDevice.builder()
					.snapshotId(volume.getSnapshot())
					.volumeType(volume.getType())
					.deleteOnTermination(hint.getDeleteOnTermination())
					.volumeSize((int) (hint.getCapacity() / 1024 / 1024 / 1024))
					.build())
				.build());
		}

		if ((backup.getConfig()
			.hasKernelId()) || (backup.getConfig()
				.hasRamdiskId()))
			backup = patchParavirtual(backup, service);

		RegisterImageRequest request = commonRegisterImageRequest(name, description, backup, mapping);
		request = request.toBuilder()
			.rootDeviceName(rootDevice)
			.build();

		try
		{
			RegisterImageResponse result = service.getConnection()
				.registerImage(request);

			if ((null == result) || (null == result.imageId()))
				throw (new AwsActionException(AwsActionException.AwsFailureReason.ERROR, "Failed to register image"));

			// Same tag filter as in create, applied to the image id instead of an instance.
			if (backup.getTagsCount() > 0)
			{
				HashMap<String, String> tags = new HashMap<>();

				for (Ec2Backup.Instance.Tag tag: backup.getTagsList())
				{
					if ((tag.getKey()
						.equals("Name")) || (tag.getKey()
							.equals("Ralvidex.Description")) || (tag.getKey()
								.equals("Ralvidex.Origin")) || (tag.getKey()
									.equals("Ralvidex.RecoveryPoint")) || (tag.getKey()
										.equals("Ralvidex.Uuid")))
						continue;

					tags.put(tag.getKey(), tag.getValue());
				}

				if (false == tags.isEmpty())
				{
					service.applyTags(result.imageId(), tags);
				}
			}

			return (result.imageId());
		}
		catch (final AwsServiceException ex)
		{
			throw (Ec2Service.translateException(ex));
		}
	}

	/**
	 * Deregisters an image and deletes the EBS snapshots behind it, returning false when the image
	 * cannot be described or any snapshot delete fails. A failed deregister is only logged and the
	 * snapshot deletes still run.
	 */
	public static boolean destroySavepoint(String image, String savepoint, Ec2Service service)
	{
		boolean success = true;

		try
		{
			Ec2Client connection = service.getConnection();
			Image target = newImage(image, service);
			// Snapshot ids are read before deregistering, while the image can still be described.
			List<String> snapshots = target.blockDeviceMappings()
				.stream()
				.filter((BlockDeviceMapping val) -> {
					return ((null != val.ebs()) && (null != val.ebs()
						.snapshotId()));
				})
				.map((BlockDeviceMapping val) -> {
					return (val.ebs()
						.snapshotId());
				})
				.collect(Collectors.toList());

			try
			{
				//	Unregister image
				connection.deregisterImage(DeregisterImageRequest.builder()
					.imageId(image)
					.build());
			}
			catch (SdkException ignore)
			{
				PluginInfoService.getService()
					.error(PluginInfoService.Component.AWS, ignore);
			}

			// Each snapshot is tried even after an earlier one failed; success only records that
			// something failed.
			for (String snapshot: snapshots)
			{
				try
				{
					connection.deleteSnapshot(DeleteSnapshotRequest.builder()
						.snapshotId(snapshot)
						.build());
				}
				catch (SdkException ex)
				{
					PluginInfoService.getService()
						.error(PluginInfoService.Component.AWS, ex);
					success = false;
				}
			}
		}
		catch (ActionException ex)
		{
			PluginInfoService.getService()
				.error(PluginInfoService.Component.AWS, ex);
			return (false);
		}

		return (success);
	}

	/**
	 * Rebuilds volume tickets from the snapshots behind an image, one per snapshot in the order
	 * describeSnapshots returns them. Size comes from the snapshot itself; device, origin volume,
	 * type and IOPS come from a colon-separated origin tag that each snapshot must carry, else
	 * SAVEPOINT_MISSING is raised.
	 */
	public static List<VolumeTicket> findSavepoint(String image, String savepoint, Ec2Service service) throws ActionException
	{
		Ec2Client connection = service.getConnection();

		try
		{
			Image target = newImage(image, service);
			List<String> snapshots = target.blockDeviceMappings()
				.stream()
				.filter((BlockDeviceMapping val) -> {
					return ((null != val.ebs()) && (null != val.ebs()
						.snapshotId()));
				})
				.map((BlockDeviceMapping val) -> {
					return (val.ebs()
						.snapshotId());
				})
				.collect(Collectors.toList());

			DescribeSnapshotsResponse result;

			result = connection.describeSnapshots(DescribeSnapshotsRequest.builder()
				.snapshotIds(snapshots)
				.build());

			if ((null == result) || (null == result.snapshots()))
				throw new AwsActionException(AwsActionException.AwsFailureReason.SAVEPOINT_MISSING);

			ArrayList<VolumeTicket> mapping = new ArrayList<>();

			// Fully qualified because the unqualified name Snapshot refers to another class, used
			// by Snapshot.newObject further down.
			for (software.amazon.awssdk.services.ec2.model.Snapshot snapshot: result.snapshots())
			{
				VolumeTicket ticket = new VolumeTicket()
					.setSnapshot(snapshot.snapshotId())
					.setCapacityGb(snapshot.volumeSize());
				String origin = snapshot.tags()
					.stream()
					.filter((Tag val) -> {
						return (val.key()
							.equals("Ralvidex.Origin"));
					})
					.map(Tag::value)
					.findFirst()
					.orElseThrow(() -> new AwsActionException(AwsActionException.AwsFailureReason.SAVEPOINT_MISSING));

				// For "/dev/xvdf:vol-0a1:io1:3000" this gives device /dev/xvdf, origin vol-0a1,
				// type io1 and IOPS 3000. String.split drops trailing empty fields, so
				// "/dev/xvdf:vol-0a1:gp3:" yields three fields and IOPS stays 0; an unparsable
				// IOPS field is ignored the same way.
				String[] fields = origin.split(":");

				if (fields.length > 0)
					ticket.setDevice(fields[0]);
				if (fields.length > 1)
					ticket.setOrigin(fields[1]);
				if (fields.length > 2)
					ticket.setType(fields[2]);
				if ((fields.length > 3) && (false == fields[3].isEmpty()))
					try
					{
						ticket.setIops(Integer.parseInt(fields[3]));
					}
					catch (Exception ignore) {}

				mapping.add(ticket);
			}

			return (mapping);
		}
		catch (SdkException ex)
		{
			throw (Ec2Service.translateException(ex));
		}
	}

	/**
	 * Reads the UUID bookkeeping tag of an instance, image or snapshot, choosing the lookup by id
	 * prefix: i-, ami- or snap-. Unknown prefixes, a missing tag and any exception all give null.
	 */
	public static String extractRalvidexUuid(String object, Ec2Service service)
	{
		try
		{
			List<Tag> tags = null;

			if (object.startsWith("i-"))
				tags = newObject(object, service).tags();
			else if (object.startsWith("ami-"))
				tags = newImage(object, service).tags();
			else if (object.startsWith("snap-"))
				tags = Snapshot.newObject(object, service).tags();

			if (null == tags)
				return (null);

			return (tags.stream()
				.filter((Tag val) -> {
					return (val.key()
						.equals("Ralvidex.Uuid"));
				})
				.map(Tag::value)
				.findFirst()
				.orElse(null));
		}
		catch (Exception ignore) {}

		return (null);
	}

	// Nitro-based instance types expose EBS volumes under NVMe drive names
	public static boolean shouldUseNvmeDriveNames(String instanceId, Ec2Service service) throws ActionException
	{
		// An instance type absent from the list, or null, gives false.
		Instance instance = newObject(instanceId, service);
		return NITRO_BASED_INSTANCE_TYPES.contains(instance.instanceTypeAsString());
	}

	/**
	 * Polls describeInstances every POLLING_INTERVAL until the instance reports targetState, the
	 * timeout passes (0 waits without limit), or a settled state other than the target has been
	 * seen more than MAX_UNEXPECTED_FINAL_STATE_RETRY_COUNT times. It returns the last state read
	 * through Ec2State.fromLabel, so callers must compare the result with the target; if no state
	 * was ever read, fromLabel receives null. A set stop flag raises StoppedActionException after
	 * a poll.
	 */
	private static Ec2Service.Ec2State waitForInstance(Ec2Client connection, String instance, Ec2Service.Ec2State targetState, IStopToken stopToken, long timeout) throws StoppedActionException, SdkException
	{
		String last = null;
		long start = System.currentTimeMillis();
		int unexpectedFinalStateRetryCount = 0;

		do
		{
			DescribeInstancesResponse result = connection.describeInstances(DescribeInstancesRequest.builder()
				.instanceIds(instance)
				.build());

			if ((null != result) && (null != result.reservations()) && (false == result.reservations()
				.isEmpty()) && (null != result.reservations()
					.get(0)) && (null != result.reservations()
						.get(0)
						.instances()) && (false == result.reservations()
							.get(0)
							.instances()
							.isEmpty()))
			{
				last = result.reservations()
					.get(0)
					.instances()
					.get(0)
					.state()
					.nameAsString();

				if (targetState.getLabel()
					.equals(last))
					break;

				// Unfinished states such as pending keep waiting silently; every other state is
				// logged and counted, so a few such answers are tolerated before the wait gives
				// up.
				if (false == Ec2Service.Ec2State.isUnfinishedState(last))
				{
					PluginInfoService.getService()
						.error(PluginInfoService.Component.AWS, "Unexpected final instance state: " + last);

					unexpectedFinalStateRetryCount++;
					if (unexpectedFinalStateRetryCount > MAX_UNEXPECTED_FINAL_STATE_RETRY_COUNT)
						break;
				}
			}

			// Checked after every poll that did not reach the target, before sleeping.
			if ((null != stopToken) && (stopToken.getStopFlag()))
				throw new StoppedActionException();

			try
			{
				Thread.sleep(POLLING_INTERVAL);
			}
			catch (InterruptedException ignore) {}
		}
		while ((0 == timeout) || (System.currentTimeMillis() - start < timeout));

		return (Ec2Service.Ec2State.fromLabel(last));
	}

	/**
	 * Exact, case-sensitive match on the EBS type string; null or any other type gives false.
	 */
	public static boolean isIopVolume(String volumeType)
	{
		return "io1".equals(volumeType) || "io2".equals(volumeType);
	}
}
