/*
 * Answers a pending USB permission request with false when no broadcast has come in time. With
 * flag 9, run takes the plugin's pendingResult, clears it and answers false once, then unregisters
 * the permission receiver; any other flag does nothing. UsbPermissionReceiver works on the same
 * pendingResult field, and whichever of the two runs first takes the reply.
 */
package ixdemex.soilusb;

import results.MethodReply;

public final class PermissionTimeout implements Runnable {
    public final int flag;
    public final SoilUsbPlugin plugin;

    public PermissionTimeout(int flag, SoilUsbPlugin plugin) {
        this.flag = flag;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        switch (flag) {
            // Flag 9 is the permission timeout: no broadcast came in 15 s, so the pending open
            // answers false once and the receiver goes.
            case 9: {
                MethodReply pending = plugin.pendingResult;
                // The field is cleared before the reply is answered. A later broadcast then reads
                // null and skips its own success call, so the reply is never answered twice.
                plugin.pendingResult = null;
                if (pending != null) pending.success(false);
                plugin.unregisterPermissionReceiver();
                break;
            }
            default:
                break;
        }
    }
}
