/*
 * Reads a USB serial port on a background thread and passes each chunk to the Dart rx stream. run
 * sets state to 2 and loops while state stays 2, reading into one 4096-byte buffer. Each nonempty
 * read is copied and posted to the plugin's main handler, where deliver hands it to eventSink.
 * listener is read only under the object's lock, so setting it to null stops delivery both on the
 * reader thread and for posts already queued. state returns to 1 when the loop ends, whether by a
 * stop request or by an exception.
 */
package serial;

import android.util.Log;

import channel.EventEmitter;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import ixdemex.soilusb.SoilUsbPlugin;

import java.util.Arrays;

/** Reads the port on its own thread and hands each read to the Dart side on the main thread. */
public final class SerialIoManager implements Runnable {
    public final UsbSerialPort port;
    /**
     * May be set to null to stop delivery. currentListener reads it under the same lock.
     */
    public SoilUsbPlugin listener;
    public int readTimeout;
    public int writeTimeout;
    // 1 stopped, 2 running, 3 stop requested.
    public volatile int state = 1;

    public SerialIoManager(UsbSerialPort port, SoilUsbPlugin listener) {
        this.port = port;
        this.listener = listener;
    }

    @Override
    public final void run() {
        synchronized (this) {
            state = 2;
        }
        byte[] buffer = new byte[4096];
        try {
            // A stop request (state 3) takes effect only after the current read returns or throws.
            // Until then the thread stays inside port.read.
            while (state == 2) {
                int count = port.read(buffer, readTimeout);
                SoilUsbPlugin plugin = currentListener();
                if (count > 0 && plugin != null) {
                    // The copy is needed because the next read reuses buffer before the main
                    // thread runs the posted lambda.
                    byte[] data = Arrays.copyOf(buffer, count);
                    plugin.mainHandler.post(() -> deliver(data));
                }
            }
        } catch (Exception e) {
            Log.w("SerialIoManager", "Run ending due to exception: " + e.getMessage(), e);
        } finally {
            synchronized (this) {
                // The finally block resets state even after an exception, so callers waiting for
                // state 1 always see it.
                state = 1;
            }
        }
    }

    /** Checked again on the main thread, so nothing is sent after close or onCancel. */
    private void deliver(byte[] data) {
        SoilUsbPlugin plugin = currentListener();
        if (plugin == null) return;
        EventEmitter sink = plugin.eventSink;
        if (sink != null) sink.success(data);
    }

    private synchronized SoilUsbPlugin currentListener() {
        return listener;
    }
}
