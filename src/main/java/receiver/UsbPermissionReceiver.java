/*
 * Answers a pending open from the USB permission broadcast when flag is 1. It ignores other
 * actions, removes the plugin's queued permissionTimeout, unregisters the receiver and takes and
 * clears pendingResult. It answers true only if permission was granted, the intent carries a
 * device and openPort succeeds at the saved baud rate. PermissionTimeout clears the same field, so
 * only one of the two ever answers a given open.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import ixdemex.soilusb.SoilUsbPlugin;

import results.MethodReply;

public final class UsbPermissionReceiver extends BroadcastReceiver {
    public final int flag;
    public final SoilUsbPlugin plugin;

    public UsbPermissionReceiver(int flag, SoilUsbPlugin plugin) {
        this.flag = flag;
        this.plugin = plugin;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (flag) {
            // Flag 1 answers the pending open from Android's USB permission broadcast.
            case 1: {
                // An unrelated action returns before anything changes, so the timeout stays queued
                // and can still answer the request.
                if (!"com.ixdemex.ixdemex_c.USB_PERMISSION".equals(intent.getAction())) return;
                // The timeout is removed first, so it cannot fire later and answer false after
                // this broadcast has answered.
                plugin.mainHandler.removeCallbacks(plugin.permissionTimeout);
                plugin.unregisterPermissionReceiver();
                UsbDevice device = SoilUsbPlugin.getDeviceFromIntent(plugin, intent);
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                MethodReply pending = plugin.pendingResult;
                plugin.pendingResult = null;
                // Because of short-circuiting, openPort is never tried on a refusal or a missing
                // device. For example, a refused request answers false and leaves the port closed.
                boolean opened = granted && device != null && plugin.openPort(device, plugin.baudRate);
                if (pending != null) pending.success(opened);
                break;
            }
            default:
                break;
        }
    }
}
