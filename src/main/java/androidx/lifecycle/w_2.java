package androidx.lifecycle;

import ixdemex.soilusb.SoilUsbPlugin;

import results.MethodReply;

public final class w_2 implements Runnable {
    public final int flag;
    public final SoilUsbPlugin plugin;

    public w_2(int flag, SoilUsbPlugin plugin) {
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
