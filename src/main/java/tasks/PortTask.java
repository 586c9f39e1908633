/*
 * Runs writes off the main thread and reports the result back on the main thread. With flag 1, run
 * writes all the bytes to the port with a 500 ms timeout. It then posts a ResultReplier to the
 * plugin's main handler, carrying the reply and a replyFlag of 0 if the write returned or 1 if it
 * threw. Any other flag does nothing and never answers the reply.
 */
package tasks;

import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import ixdemex.soilusb.ResultReplier;
import ixdemex.soilusb.SoilUsbPlugin;

import results.MethodReply;

public final class PortTask implements Runnable {
    public final int flag;
    public final UsbSerialPort port;
    public final byte[] bytes;
    public final SoilUsbPlugin plugin;
    public final MethodReply reply;

    public PortTask(UsbSerialPort port, byte[] bytes, SoilUsbPlugin plugin, MethodReply reply, int flag) {
        this.flag = flag;
        this.port = port;
        this.bytes = bytes;
        this.plugin = plugin;
        this.reply = reply;
    }

    @Override
    public final void run() {
        switch (flag) {
            // Flag 1 writes the bytes on the executor thread and answers on the main thread.
            case 1: {
                int replyFlag = 0;
                try {
                    // The same 500 ms that openPort gives the manager as its write timeout.
                    port.write(bytes, 500);
                } catch (Exception e) {
                    Log.e("SoilUsbPlugin", "Gagal menulis ke port: " + e.getMessage(), e);
                    // A failure only changes the flag. The exception stays here and the post below
                    // still happens.
                    replyFlag = 1;
                }
                // Posted on success and on failure alike, so each write call gets exactly one
                // answer, delivered on the main thread.
                plugin.mainHandler.post(new ResultReplier(reply, replyFlag));
                break;
            }
            default:
                break;
        }
    }
}
