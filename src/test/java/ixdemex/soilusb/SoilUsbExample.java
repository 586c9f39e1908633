/*
 * Runs one attached adapter through the plugin's whole channel API and prints each step. It lists
 * devices, then opens the adapter, which has no permission and so waits for the permission
 * broadcast. Next it writes bytes and reads them back at the device end of the connection, then
 * feeds a reply in and waits for it on the rx stream. It ends with isOpen, close and isOpen again.
 */
package ixdemex.soilusb;

import android.hardware.usb.UsbDevice;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * The start: does the Flutter engine's and the Dart app's part for one attached adapter and
 * prints every answer and rx event. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class SoilUsbExample {
    @Test
    public void run() throws Exception {
        TestHost host = new TestHost();
        // This listener prints each rx event and also forwards it to host.rx, so host.received
        // counts the bytes for the wait further down.
        host.messenger.listen("ixdemex/soil_usb/rx", null,
                event -> {
                    System.out.println("rx event: " + Arrays.toString((byte[]) event));
                    host.rx.success(event);
                });
        UsbDevice device = TestHost.adapter();
        // Attached without permission, so open has to ask and cannot answer at once.
        host.attach(device, false);

        System.out.println("listDevices -> " + host.call("listDevices").answers.get(0));
        TestHost.Reply open = host.call("open", "deviceId", device.getDeviceId(), "baudRate", 115200);
        // answers is still empty here. The answer arrives only when the broadcast sent by
        // answerPermission reaches the receiver.
        System.out.println("open: asking for USB permission, answered so far: " + open.answers);
        host.answerPermission(device, true);
        System.out.println("open -> " + open.answers.get(0) + " (permission granted)");

        byte[] bytes = "PING\n".getBytes();
        // The write is answered from the executor thread through the main looper, so await has to
        // idle the looper until the answer lands.
        System.out.println("write " + Arrays.toString(bytes) + " -> " + host.await(host.call("write", "bytes", bytes)));
        ShadowUsbDeviceConnection deviceEnd = host.deviceEnd();
        byte[] received = new byte[bytes.length];
        deviceEnd.readOutgoingData(received);
        System.out.println("device received " + Arrays.toString(received));

        deviceEnd.writeIncomingData("OK".getBytes());
        // Waits for both bytes of "OK". Each one is posted by the reader thread, and the posts run
        // only when idle runs the main looper.
        TestHost.waitFor(() -> {
            TestHost.idle();
            return host.received.size() == 2;
        });

        System.out.println("isOpen -> " + host.call("isOpen").answers.get(0));
        System.out.println("close -> " + host.call("close").answers.get(0));
        System.out.println("isOpen -> " + host.call("isOpen").answers.get(0));
    }
}
