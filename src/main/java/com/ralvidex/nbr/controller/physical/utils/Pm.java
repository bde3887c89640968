/*
 * Turns the host description collected from a source machine into a serialized protobuf config.
 * createHostConfig builds one for a full physical backup, with disks, volumes, CPUs, NICs and
 * video adapters. createFileLevelConfig builds one for a file-level backup, with the same header
 * fields plus the job's source folders. Both run validateHostInfo first, then copy fields into a
 * builder and return the built message as a ByteString.
 */
package com.ralvidex.nbr.controller.physical.utils;

import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.physical.backup.remote.protocol.FileLevelBackup;
import com.ralvidex.nbr.controller.physical.backup.remote.protocol.PhysicalBackup;
import com.ralvidex.nbr.controller.physical.job.PhysicalJobTicket;

import java.util.List;

public class Pm {

    /**
     * Checks the two enum fields whose name() is called later, so a missing BIOS or OS type fails
     * as an ActionException with INTERNAL_ERROR rather than as a NullPointerException.
     */
    private static void validateHostInfo(CollectHostInfoResponse hostInfo) throws ActionException {
        if (hostInfo == null || hostInfo.getBiosType() == null || hostInfo.getOsType() == null) {
            throw new ActionException(
                ActionException.FailureReason.INTERNAL_ERROR,
                    "Source host info is incomplete: BIOS or OS type was not collected.");
        }
    }

    public static ByteString createHostConfig(CollectHostInfoResponse hostInfo) throws ActionException {
        validateHostInfo(hostInfo);

        // Enums are stored as their name() strings and memory size is converted with intValue();
        // the other getters must return non-null values, since generated protobuf setters throw
        // NullPointerException on null.
        PhysicalBackup.Host.Config.Builder builder = PhysicalBackup.Host.Config.newBuilder()
                .setBiosId(hostInfo.getBiosId())
                .setBiosType(hostInfo.getBiosType().name())
                .setMemorySize(hostInfo.getMemorySize().intValue())
                .setMemoryType(hostInfo.getMemoryType())
                .setHostName(hostInfo.getHostName())
                .setOsName(hostInfo.getOsName())
                .setOsVersion(hostInfo.getOsVersion())
                .setOsType(hostInfo.getOsType().name());

        // Each collection entry becomes one repeated message, in source order; disk and volume
        // sizes go through longValue(), and controller, disk and volume types are stored by
        // name().
        for (CollectHostInfoResponse.Disk disk: hostInfo.getDisks()) {
            builder.addDisks(PhysicalBackup.Host.Config.Disk.newBuilder()
                    .setSize(disk.getSize().longValue())
                    .setId(disk.getId())
                    .setName(disk.getName())
                    .setControllerType(disk.getControllerType().name())
                    .setType(disk.getType().name()));
        }

        for (CollectHostInfoResponse.Volume volume: hostInfo.getVolumes()) {
            builder.addVolumes(PhysicalBackup.Host.Config.Volume.newBuilder()
                    .setName(volume.getName())
                    .setSize(volume.getSize().longValue())
                    .setPath(volume.getPath())
                    .setUuid(volume.getUuid())
                    .setType(volume.getType().name())
                    .setDiskId(volume.getDiskId())
                    .setIsBoot(volume.isBoot()));
        }

        // CPU, NIC and video adapter entries are copied field by field, and an empty list simply
        // yields no repeated entries.
        for (CollectHostInfoResponse.Cpu cpu: hostInfo.getCpus()) {
            builder.addCpus(PhysicalBackup.Host.Config.Cpu.newBuilder()
                    .setName(cpu.getName())
                    .setCoreCount(cpu.getCoreCount())
                    .setArchitecture(cpu.getArchitecture())
                    .setUuid(cpu.getUuid()));
        }

        for (CollectHostInfoResponse.Nic nic: hostInfo.getNics()) {
            builder.addNics(PhysicalBackup.Host.Config.Nic.newBuilder()
                    .setIp(nic.getIp())
                    .setMac(nic.getMac())
                    .setName(nic.getName())
                    .setUuid(nic.getUuid()));
        }

        for (CollectHostInfoResponse.VideoAdapter videoAdapter: hostInfo.getVideoAdapters()) {
            builder.addVideoAdapters(PhysicalBackup.Host.Config.VideoAdapter.newBuilder()
                    .setSize(videoAdapter.getMemorySize())
                    .setVendor(videoAdapter.getVendor())
                    .setModel(videoAdapter.getModel()));
        }

        return builder.build().toByteString();
    }

    public static ByteString createFileLevelConfig(PhysicalJobTicket ticket) throws ActionException {
        // The host info comes from the ticket, so the ticket must already hold collected host
        // info; validation runs before the folders are read.
        CollectHostInfoResponse hostInfo = ticket.getHostInfo();

        validateHostInfo(hostInfo);

        List<String> folders = ticket.getFileLevelBackupJob().getSourceFolders();

        // Unlike createHostConfig, no hardware lists are copied: the file-level config carries
        // only the header fields and the folder paths, added in the job's order.
        FileLevelBackup.Host.Config.Builder builder = FileLevelBackup.Host.Config.newBuilder()
                .setBiosId(hostInfo.getBiosId())
                .setBiosType(hostInfo.getBiosType().name())
                .setMemorySize(hostInfo.getMemorySize().intValue())
                .setMemoryType(hostInfo.getMemoryType())
                .setHostName(hostInfo.getHostName())
                .setOsName(hostInfo.getOsName())
                .setOsVersion(hostInfo.getOsVersion())
                .setOsType(hostInfo.getOsType().name())
                .addAllFolders(folders);

        return builder.build().toByteString();
    }
}
