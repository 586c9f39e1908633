/*
 * Tests the plugin through TestHost. Each call goes through the Messenger as a Dart method call,
 * and its answers are collected in a Reply. Devices are Robolectric USB devices, and the test
 * drives the far end of an open port through ShadowUsbDeviceConnection. Permission broadcasts come
 * from answerPermission, and the 15 s timeout is reached by advancing the main looper's clock.
 * Work done by the reader and writer threads is waited for with waitFor, which runs the looper
 * while it polls.
 */
package ixdemex.soilusb;

import static ixdemex.soilusb.TestHost.PERMISSION_ACTION;
import static ixdemex.soilusb.TestHost.adapter;
import static ixdemex.soilusb.TestHost.device;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import serial.SerialIoManager;

@RunWith(RobolectricTestRunner.class)
public class SoilUsbPluginTest {
    private final TestHost host = new TestHost();

    @After
    public void closePort() {
        // Runs after every test, including tests that never opened a port, so closePort must work
        // when nothing is open.
        host.plugin.closePort();
    }

    private void openWithPermission() {
        host.attach(adapter(), true);
        // The adapter already has permission, so open answers true synchronously, with no
        // broadcast involved.
        assertEquals(List.of(true), host.call("open", "deviceId", 0, "baudRate", 115200).answers);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> listDevices() {
        return (List<Map<String, Object>>) host.call("listDevices").answers.get(0);
    }

    @Test
    public void listDevicesDescribesEachAdapterWithKeysInOrder() {
        host.attach(adapter(), false);

        List<Map<String, Object>> devices = listDevices();

        assertEquals(1, devices.size());
        // Keys are compared as a list, so the listing's map must keep this insertion order, not
        // just contain these keys.
        assertEquals(List.of("deviceId", "vendorId", "productId", "deviceName", "productName",
                "manufacturerName", "serialNumber"), new ArrayList<>(devices.get(0).keySet()));
        assertEquals(Arrays.asList(0, 0x1A86, 0x7523, "/dev/bus/usb/001/002", "USB Serial", "Maker", "SN1"),
                new ArrayList<>(devices.get(0).values()));
    }

    @Test
    public void listDevicesTriesTheIdTableOnlyWhenTheDefaultProberFindsNothing() {
        // Product id 0x5523 is not in the default prober's table. Its interface class is 3 rather
        // than 10, so neither the default prober nor the CDC fallback can match it. Only the
        // plugin's own id table can.
        UsbDevice tableOnly = device("/dev/bus/usb/001/003", 0x1A86, 0x5523, 3, "CH341", false);
        host.attach(adapter(), false);
        host.attach(tableOnly, false);
        // The default prober finds the adapter, so the id table is not consulted and the CH341
        // device is left out.
        assertEquals(List.of("USB Serial"), productNames());

        shadowOf(host.usbManager).removeUsbDevice(adapter());
        // With the adapter removed, the default prober finds nothing, and only then does the
        // id-table device appear.
        assertEquals(List.of("CH341"), productNames());
    }

    @Test
    public void listDevicesTakesCdcInterfacesLastNamingTheDriverAndNullingARefusedSerial() {
        // The first device has unknown ids but a class 10 interface, no product name and a serial
        // number that throws. The second has unknown ids and a class 3 interface, and must not be
        // listed.
        host.attach(device("/dev/bus/usb/001/004", 0x1234, 0x0001, 10, null, true), false);
        host.attach(device("/dev/bus/usb/001/005", 0x1234, 0x0002, 3, "Keyboard", false), false);

        List<Map<String, Object>> devices = listDevices();

        assertEquals(1, devices.size());
        // With no product name, the simple class name of the matched driver fills productName.
        assertEquals("CdcAcmSerialDriver", devices.get(0).get("productName"));
        // getSerial throws SecurityException for this device. The listing reports null for it
        // instead of failing the whole call.
        assertEquals(null, devices.get(0).get("serialNumber"));
    }

    private List<Object> productNames() {
        List<Object> names = new ArrayList<>();
        for (Map<String, Object> device : listDevices()) names.add(device.get("productName"));
        return names;
    }

    @Test
    public void openWithPermissionOpensThePortAtOnceAndIsOpenFollowsIt() {
        assertEquals(List.of(false), host.call("isOpen").answers);
        openWithPermission();
        assertEquals(List.of(true), host.call("isOpen").answers);
    }

    @Test
    public void openAnswersFalseWithoutDeviceIdForAnUnknownDeviceOrARejectedBaudRate() {
        host.attach(adapter(), true);

        // Each call is missing one requirement: no deviceId, an id that matches no device, or baud
        // rate 0. All answer false at once, and the port stays closed.
        assertEquals(List.of(false), host.call("open", "baudRate", 9600).answers);
        assertEquals(List.of(false), host.call("open", "deviceId", 7).answers);
        assertEquals(List.of(false), host.call("open", "deviceId", 0, "baudRate", 0).answers);
        assertEquals(List.of(false), host.call("isOpen").answers);
    }

    @Test
    public void openWithoutPermissionAnswersOnceFromTheGrantBroadcast() {
        UsbDevice device = adapter();
        host.attach(device, false);

        TestHost.Reply reply = host.call("open", "deviceId", 0, "baudRate", 115200);
        // No answer yet. open has instead registered a receiver for the permission action and is
        // waiting for it.
        assertTrue(reply.answers.isEmpty());
        assertTrue(shadowOf(host.app).hasReceiverForIntent(new Intent(PERMISSION_ACTION)));

        host.answerPermission(device, true);
        // Advancing 15 s after the grant shows the timeout was removed. Otherwise a second answer,
        // false, would follow the true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));

        assertEquals(List.of(true), reply.answers);
        assertFalse(shadowOf(host.app).hasReceiverForIntent(new Intent(PERMISSION_ACTION)));
        assertEquals(List.of(true), host.call("isOpen").answers);
    }

    @Test
    public void openAnswersFalseWhenPermissionIsRefused() {
        UsbDevice device = adapter();
        host.attach(device, false);

        // No baudRate is given, yet open is not rejected up front. It waits for the permission
        // answer, which here is a refusal.
        TestHost.Reply reply = host.call("open", "deviceId", 0);
        host.answerPermission(device, false);

        assertEquals(List.of(false), reply.answers);
        assertEquals(List.of(false), host.call("isOpen").answers);
    }

    @Test
    public void openAnswersFalseOnceAfterFifteenSecondsWithoutABroadcast() {
        UsbDevice device = adapter();
        host.attach(device, false);

        TestHost.Reply reply = host.call("open", "deviceId", 0);
        // At 14.9 s the timeout has not fired. Another 100 ms reaches 15 s, and the answer becomes
        // false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14900));
        assertTrue(reply.answers.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals(List.of(false), reply.answers);
        assertFalse(shadowOf(host.app).hasReceiverForIntent(new Intent(PERMISSION_ACTION)));
        // A grant that comes too late finds no receiver and no pending reply, so the single false
        // stays the only answer.
        host.answerPermission(device, true);
        assertEquals(List.of(false), reply.answers);
    }

    @Test
    public void writeSendsTheBytesToTheDeviceInCallOrder() throws Exception {
        openWithPermission();

        // Both writes are sent before either answer is awaited. Reading five bytes at the device
        // end then shows they arrived in call order, 1..5.
        TestHost.Reply first = host.call("write", "bytes", new byte[] {1, 2, 3});
        TestHost.Reply second = host.call("write", "bytes", new byte[] {4, 5});

        assertEquals(true, host.await(first));
        assertEquals(true, host.await(second));
        byte[] received = new byte[5];
        host.deviceEnd().readOutgoingData(received);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, received);
    }

    @Test
    public void writeAnswersFalseAtOnceWithoutBytesOrAnOpenPort() {
        // No port is open, so the answer comes synchronously, without a trip through the executor.
        assertEquals(List.of(false), host.call("write", "bytes", new byte[] {1}).answers);
        openWithPermission();
        // The port is open but the bytes argument is missing, which also answers false
        // synchronously.
        assertEquals(List.of(false), host.call("write").answers);
    }

    @Test
    public void receivedBytesReachTheRxStream() throws Exception {
        openWithPermission();
        host.listen();

        // The port reads these bytes one per read, so three separate posts arrive. The loop idles
        // until all three have reached received.
        host.deviceEnd().writeIncomingData("ok!".getBytes());

        TestHost.waitFor(() -> {
            TestHost.idle();
            return host.received.size() == 3;
        });
        assertEquals("ok!", host.received.toString());
    }

    @Test
    public void noRxEventIsSentAfterCancelOrClose() throws Exception {
        openWithPermission();
        host.listen();
        ShadowUsbDeviceConnection deviceEnd = host.deviceEnd();

        // After cancel, a byte is fed in. awaitPendingPost waits until the reader has queued its
        // post, and idle then runs it. So the check inside deliver on the main thread is what has
        // to drop it.
        host.messenger.cancel("ixdemex/soil_usb/rx");
        deviceEnd.writeIncomingData(new byte[] {1});
        TestHost.awaitPendingPost();
        TestHost.idle();

        host.listen();
        deviceEnd.writeIncomingData(new byte[] {2});
        TestHost.awaitPendingPost();
        // close runs after byte 2 is queued but before idle runs it, so the queued delivery must
        // find the listener gone.
        host.call("close");
        TestHost.idle();

        assertEquals(0, host.received.size());
    }

    @Test
    public void closeStopsTheReaderAndClosesThePort() {
        openWithPermission();
        SerialIoManager reader = host.plugin.ioManager;
        // Waits until the reader loop is really running, so that close has a live read to end.
        TestHost.waitFor(() -> reader.state == 2);

        assertEquals(List.of(true), host.call("close").answers);

        assertEquals(List.of(false), host.call("isOpen").answers);
        // Passes only once run's finally block has reset state to 1, which means the reader thread
        // has left its loop.
        TestHost.waitFor(() -> reader.state == 1);
    }

    @Test
    public void anUnknownMethodIsNotImplemented() {
        // "reset" is not a method of the channel, so the reply is marked not implemented instead
        // of answered.
        assertTrue(host.call("reset").notImplemented);
    }
}
