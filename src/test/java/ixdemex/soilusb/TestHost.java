/*
 * Plays the Dart side of the plugin for the tests, on a Robolectric application. The plugin is
 * built with a fresh Messenger. call packs key/value pairs into an argument map, invokes a method
 * on the method channel and collects the answers in a Reply. listen subscribes rx to the event
 * channel, appending every event's bytes to received. USB devices are built with UsbDevice.Builder
 * and registered with the shadow UsbManager. Work that other threads post to the main looper runs
 * only when the looper is idled, so await and waitFor loops call idle while they poll.
 */
package ixdemex.soilusb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import channel.EventEmitter;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import messaging.Messenger;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import results.MethodReply;

/** Plays the Flutter engine and the Dart side for the plugin, with USB devices from Robolectric. */
final class TestHost {
    /**
     * Must match the action the receiver checks. With any other action, a broadcast is ignored and
     * the open waits for the timeout instead.
     */
    static final String PERMISSION_ACTION = "com.ixdemex.ixdemex_c.USB_PERMISSION";

    final Application app = RuntimeEnvironment.getApplication();
    final UsbManager usbManager = app.getSystemService(UsbManager.class);
    final Messenger messenger = new Messenger();
    final SoilUsbPlugin plugin = new SoilUsbPlugin(app, messenger);
    final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /**
     * Each event is appended in arrival order, so received.size() counts rx bytes and toString
     * gives the text received.
     */
    final EventEmitter rx = event -> received.writeBytes((byte[]) event);

    /** An adapter with one bulk IN/OUT interface of the given class. */
    static UsbDevice device(String name, int vendorId, int productId, int interfaceClass, String productName,
            boolean serialRefused) {
        UsbInterface data = new UsbInterface(0, 0, "data", interfaceClass, 0, 0);
        // Endpoint 0x81 is bulk IN and 0x01 is bulk OUT, which is the pair BulkSerialPort.open
        // needs to claim the interface.
        data.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0x80, 50);
        config.setInterfaces(new Parcelable[] {data});
        IUsbSerialReader serial = new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                // This reader is what getSerialNumber consults. When serialRefused is true, it
                // produces the refused-serial case the listing test uses.
                if (serialRefused) throw new SecurityException("no serial for " + packageName);
                return "SN1";
            }
        };
        // The listing shows "SN1" from the reader, not the "SN" string given here.
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Maker", productName, "1.0",
                new UsbConfiguration[] {config}, "SN", false, false, false, false, false).build(serial);
    }

    static UsbDevice adapter() {
        // The ids are the CH34x entry in the default prober's table, and the interface class is
        // 10. Its productName "USB Serial" is what the listing tests expect.
        return device("/dev/bus/usb/001/002", 0x1A86, 0x7523, 10, "USB Serial", false);
    }

    void attach(UsbDevice device, boolean permission) {
        // With permission true, hasPermission holds and open opens at once. With false, open has
        // to request permission.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permission);
    }

    /** Answers a pending permission request as Android's dialog would. */
    void answerPermission(UsbDevice device, boolean granted) {
        // Permission is granted before the broadcast is sent, so openPort can open the device when
        // the receiver runs.
        if (granted) attach(device, true);
        app.sendBroadcast(new Intent(PERMISSION_ACTION)
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // Runs the receiver now, so the reply is answered by the time this method returns.
        idle();
    }

    /** The device end of the open port's connection. */
    ShadowUsbDeviceConnection deviceEnd() throws ReflectiveOperationException {
        // Reads the port's private connection field by reflection. This works only while
        // plugin.port is an open BulkSerialPort; otherwise the field lookup or the read fails.
        Field connection = plugin.port.getClass().getDeclaredField("connection");
        connection.setAccessible(true);
        return shadowOf((UsbDeviceConnection) connection.get(plugin.port));
    }

    Reply call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments are read as key, value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException for the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        Reply reply = new Reply();
        messenger.invokeMethod("ixdemex/soil_usb", method, arguments, reply);
        return reply;
    }

    /** The answer of a call that is sent from another thread through the main looper. */
    Object await(Reply reply) {
        waitFor(() -> {
            idle();
            return !reply.answers.isEmpty();
        });
        return reply.answers.get(0);
    }

    void listen() {
        messenger.listen("ixdemex/soil_usb/rx", null, rx);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Until a post from another thread waits on the main looper. */
    static void awaitPendingPost() {
        // Returns as soon as the main looper has queued work, meaning the reader thread has
        // posted, without running that work.
        waitFor(() -> !shadowOf(Looper.getMainLooper()).isIdle());
    }

    static void waitFor(BooleanSupplier done) {
        // Polls every 5 ms and throws an AssertionError after 5 s, so a hung thread fails the test
        // instead of blocking it.
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static final class Reply implements MethodReply {
        final List<Object> answers = new ArrayList<>();
        /**
         * Set by notImplemented. answers stays empty in that case.
         */
        boolean notImplemented;

        @Override
        public void success(Object result) {
            answers.add(result);
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
        }
    }
}
