/*
 * Checks ProxmoxActionException.translateProxmoxException: an existing ProxmoxActionException is
 * returned as the same object. Any other throwable is wrapped with reason GENERIC and failure
 * reason NESTED, keeps the original as its cause, takes GENERIC's fixed message and is critical.
 */
package com.ralvidex.nbr.controller.proxmox.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException.ProxmoxFailureReason;

class ProxmoxActionExceptionTest {

    @Test
    void translatePassesAnExistingOneThrough() {
        ProxmoxActionException existing = new ProxmoxActionException(ProxmoxFailureReason.VM_LOCKED, "locked");
        assertSame(existing, ProxmoxActionException.translateProxmoxException(existing));
    }

    @Test
    void translateWrapsAnythingElseAsGenericWithItsCause() {
        IllegalStateException cause = new IllegalStateException("boom");
        ProxmoxActionException ex = ProxmoxActionException.translateProxmoxException(cause);
        assertEquals(ProxmoxFailureReason.GENERIC, ex.getProxmoxReason());
        assertEquals(FailureReason.NESTED, ex.getReason());
        assertSame(cause, ex.getCause());
        // The message comes from the GENERIC reason, not from the cause's "boom".
        assertEquals(ProxmoxFailureReason.GENERIC.getMessage(), ex.getMessage());
        assertTrue(ex.isCritical());
    }
}
