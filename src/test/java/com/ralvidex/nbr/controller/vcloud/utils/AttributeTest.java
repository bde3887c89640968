package com.ralvidex.nbr.controller.vcloud.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.vcloud.backup.remote.protocol.VcloudBackup;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer1BackingInfo;

class AttributeTest {

    @Test
    void versionGatedAttributesFollowTheApiVersionNumerically() throws Exception {
        VirtualDisk disk = new VirtualDisk();
        disk.setCapacityInKB(1024);
        disk.setCapacityInBytes(1024L * 1024);
        Vm.OperationTicket ticket = new Vm.OperationTicket();

        VcloudBackup.Vm.Device.Builder old = VcloudBackup.Vm.Device.newBuilder();
        ticket.setApiVersion("5.1");
        for (Attribute.VmwareAttributeDescriptor attribute : Attribute.DEVICE_ATTRIBUTES) {
            Attribute.backup(attribute, disk, old, ticket);
        }
        VcloudBackup.Vm.Device.Builder recent = VcloudBackup.Vm.Device.newBuilder();
        ticket.setApiVersion("10.0");
        for (Attribute.VmwareAttributeDescriptor attribute : Attribute.DEVICE_ATTRIBUTES) {
            Attribute.backup(attribute, disk, recent, ticket);
        }

        assertEquals(1024, old.getCapacityInKb());
        assertFalse(old.hasCapacityInBytes());
        assertTrue(recent.hasCapacityInBytes());
        assertThrows(ActionException.class,
                () -> Attribute.extractAttribute(Attribute.DEVICE_ATTRIBUTES, "CapacityInBytes", disk, "5.1"));
        assertNull(Attribute.extractAttribute(Attribute.BACKING_ATTRIBUTES, "Uuid",
                new VirtualDiskFlatVer1BackingInfo(), "6.7"));
    }
}
