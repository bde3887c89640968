// Stand-in for the transporter's access to the Proxmox VMs of its host: the dirty bitmaps and overlay files of each
// VM drive, kept in memory, and the transporter's answers to the four Proxmox commands.
package com.company.product.transporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

/**
 * A request names the VM in its source and one drive ({@code src_path}) and bitmap or overlay
 * ({@code dst_path}) in each disk pair; a request without disks does nothing.
 */
public class ProxmoxDriveStore {

    private static class Drive {
        final Set<String> bitmaps = new LinkedHashSet<>();
        final Set<String> overlays = new LinkedHashSet<>();
        boolean zeroInit;
    }

    private final Map<String, Drive> drives = new HashMap<>();

    /**
     * The drive is opened through QEMU's zeroinit filter, which takes no overlay.
     */
    public synchronized ProxmoxDriveStore setZeroInit(final String vm, final String drive) {
        drive(vm, drive).zeroInit = true;
        return this;
    }

    /**
     * The VM's QEMU process lets go of its overlay files, as when the VM is restarted.
     */
    public synchronized ProxmoxDriveStore detachOverlays(final String vm) {
        drives.forEach((key, drive) -> {
            if (key.startsWith(vm + "/")) {
                drive.overlays.clear();
            }
        });
        return this;
    }

    public synchronized Set<String> getBitmaps(final String vm, final String drive) {
        return new LinkedHashSet<>(drive(vm, drive).bitmaps);
    }

    public synchronized Set<String> getOverlays(final String vm, final String drive) {
        return new LinkedHashSet<>(drive(vm, drive).overlays);
    }

    public synchronized List<Status> createDirtyBitmaps(final Request request) {
        for (Request.DisksPair disk : request.getDisksList()) {
            drive(request, disk).bitmaps.add(disk.getDstPath());
        }
        return completed();
    }

    /**
     * Fails with OBJECT_NOT_FOUND, deleting nothing, when a drive lacks one of the bitmaps.
     */
    public synchronized List<Status> deleteDirtyBitmaps(final Request request) {
        List<String> missing = missing(request, drive -> drive.bitmaps);
        if (!missing.isEmpty()) {
            return List.of(TransporterServer.failed(ErrorCode.OBJECT_NOT_FOUND, "No dirty bitmap " + missing));
        }
        for (Request.DisksPair disk : request.getDisksList()) {
            drive(request, disk).bitmaps.remove(disk.getDstPath());
        }
        return completed();
    }

    /**
     * Fails with VM_HAS_ZEROINIT, creating nothing, when one of the drives is opened through zeroinit.
     */
    public synchronized List<Status> createSnapshots(final Request request) {
        for (Request.DisksPair disk : request.getDisksList()) {
            if (drive(request, disk).zeroInit) {
                return List.of(TransporterServer.failed(ErrorCode.VM_HAS_ZEROINIT,
                        "The drive " + disk.getSrcPath() + " of VM " + request.getSource().getProxmox().getVm() + " uses zeroinit"));
            }
        }
        for (Request.DisksPair disk : request.getDisksList()) {
            drive(request, disk).overlays.add(disk.getDstPath());
        }
        return completed();
    }

    /**
     * Deletes the overlays still attached, and fails with OVERLAY_FILE_DETACHED when some were not.
     */
    public synchronized List<Status> deleteSnapshots(final Request request) {
        List<String> detached = missing(request, drive -> drive.overlays);
        for (Request.DisksPair disk : request.getDisksList()) {
            drive(request, disk).overlays.remove(disk.getDstPath());
        }
        return detached.isEmpty() ? completed()
                : List.of(TransporterServer.failed(ErrorCode.OVERLAY_FILE_DETACHED, "Overlay files no longer attached: " + detached));
    }

    private List<String> missing(final Request request, final Function<Drive, Set<String>> objects) {
        List<String> missing = new ArrayList<>();
        for (Request.DisksPair disk : request.getDisksList()) {
            if (!objects.apply(drive(request, disk)).contains(disk.getDstPath())) {
                missing.add(disk.getSrcPath() + ":" + disk.getDstPath());
            }
        }
        return missing;
    }

    private Drive drive(final Request request, final Request.DisksPair disk) {
        return drive(request.getSource().getProxmox().getVm(), disk.getSrcPath());
    }

    private Drive drive(final String vm, final String drive) {
        return drives.computeIfAbsent(vm + "/" + drive, key -> new Drive());
    }

    private static List<Status> completed() {
        return List.of(Status.newBuilder().setState(Status.State.COMPLETED).build());
    }
}
