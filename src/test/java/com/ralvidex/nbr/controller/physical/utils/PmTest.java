/*
 * Checks that Pm serializes collected host info into PhysicalBackup.Host.Config and a file-level
 * job's folders into FileLevelBackup.Host.Config, both parsed back here from their bytes. Enum
 * values arrive as their names, list order is kept, and a missing OS type fails with
 * INTERNAL_ERROR. host() is public and static because SummarizeFileLevelBackupActionTest builds
 * its tickets from the same host.
 */
package com.ralvidex.nbr.controller.physical.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse;
import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse.Disk;
import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse.Nic;
import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse.Volume;
import com.company.product.api.plugin.plugins.physical.job.FileLevelBackupJob;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.physical.backup.remote.protocol.FileLevelBackup;
import com.ralvidex.nbr.controller.physical.backup.remote.protocol.PhysicalBackup;
import com.ralvidex.nbr.controller.physical.job.PhysicalJobTicket;

public class PmTest {

    public static CollectHostInfoResponse host() {
        // Sizes are written as shifts on long literals: 500L << 30 is 500 × 2^30 =
        // 536,870,912,000. Without the L, the shift would be done in int and overflow. Host name
        // "files01" is what the file-level config must carry back as its host name.
        return new CollectHostInfoResponse().setBiosId("bios-1").setBiosType(CollectHostInfoResponse.BiosType.UEFI)
                .setMemorySize(16384L).setMemoryType("DDR4").setHostName("files01").setOsName("Debian")
                .setOsVersion("12").setOsType(CollectHostInfoResponse.OsType.LINUX)
                .setDisks(List.of(new Disk(500L << 30, "sda", "system", Disk.ControllerType.SATA, Disk.Type.SSD),
                        new Disk(2000L << 30, "sdb", "data", Disk.ControllerType.SCSI, Disk.Type.HDD)))
                .setVolumes(List.of(new Volume("root", "/", "v1", "sda", 400L << 30, Volume.Type.EXT4, true),
                        new Volume("data", "/srv", "v2", "sdb", 2000L << 30, Volume.Type.XFS, false)))
                .setCpus(List.of(new CollectHostInfoResponse.Cpu("Xeon", "x86_64", "cpu0", 8)))
                .setNics(List.of(new Nic("10.0.0.5", "aa:bb:cc:00:00:01", "eth0", "n1"),
                        new Nic("10.0.1.5", "aa:bb:cc:00:00:02", "eth1", "n2")))
                .setVideoAdapters(List.of(new CollectHostInfoResponse.VideoAdapter(16, "Matrox", "G200")));
    }

    @Test
    void hostConfigsCarryTheCollectedHost() throws Exception {
        PhysicalBackup.Host.Config config = PhysicalBackup.Host.Config.parseFrom(Pm.createHostConfig(host()));
        // BIOS type, OS type and controller types are stored as the enum names, not ordinals.
        assertEquals("UEFI", config.getBiosType());
        assertEquals(16384, config.getMemorySize());
        assertEquals("LINUX", config.getOsType());
        assertEquals(List.of("SATA", "SCSI"), config.getDisksList().stream().map(d -> d.getControllerType()).toList());
        // A volume refers to its disk by the disk's name, here "sdb" for the second volume.
        assertEquals("sdb", config.getVolumes(1).getDiskId());
        // The boot flag comes from the first volume's last constructor argument, true for root
        // only.
        assertTrue(config.getVolumes(0).getIsBoot());
        assertEquals("aa:bb:cc:00:00:02", config.getNics(1).getMac());
        assertEquals(8, config.getCpus(0).getCoreCount());
        assertEquals("G200", config.getVideoAdapters(0).getModel());

        PhysicalJobTicket ticket = new PhysicalJobTicket().setHostInfo(host())
                .setFileLevelBackupJob(new FileLevelBackupJob(List.of("/srv", "/etc")));
        FileLevelBackup.Host.Config folders = FileLevelBackup.Host.Config.parseFrom(Pm.createFileLevelConfig(ticket));
        assertEquals("files01", folders.getHostName());
        // Folders keep the ticket's order; they are not sorted.
        assertEquals(List.of("/srv", "/etc"), folders.getFoldersList());

        // Any required host field left null, here the OS type, makes config creation fail with
        // INTERNAL_ERROR.
        ActionException ex = assertThrows(ActionException.class, () -> Pm.createHostConfig(host().setOsType(null)));
        assertEquals(ActionException.FailureReason.INTERNAL_ERROR, ex.getReason());
    }
}
