// Stand-in for usb-serial-for-android's port: one port class for every driver, talking to the
// device only through UsbDeviceConnection (claim, CDC control requests, bulk OUT, UsbRequest reads).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class BulkSerialPort implements UsbSerialPort {
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;

    private final UsbDevice device;
    private volatile UsbDeviceConnection connection;
    private UsbInterface dataInterface;
    private UsbEndpoint outEndpoint;
    private UsbRequest inRequest;

    BulkSerialPort(UsbDevice device) {
        this.device = device;
    }

    /** Claims the first interface with a bulk IN and a bulk OUT endpoint. */
    @Override
    public void open(UsbDeviceConnection connection) throws IOException {
        if (this.connection != null) throw new IOException("Already open");
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < iface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = iface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
                else out = endpoint;
            }
            if (in == null || out == null) continue;
            if (!connection.claimInterface(iface, true)) {
                connection.close();
                throw new IOException("Could not claim interface " + iface.getId());
            }
            UsbRequest request = new UsbRequest();
            request.initialize(connection, in);
            this.dataInterface = iface;
            this.outEndpoint = out;
            this.inRequest = request;
            this.connection = connection;
            return;
        }
        connection.close();
        throw new IOException("No interface with bulk IN and OUT endpoints");
    }

    /** Stop bits count 1, 2, or 3 for one and a half; CDC codes them 0, 2 and 1. */
    @Override
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        if (baudRate <= 0) throw new IllegalArgumentException("Invalid baud rate: " + baudRate);
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == 1 ? 0 : stopBits == 3 ? 1 : 2), (byte) parity, (byte) dataBits};
        control(SET_LINE_CODING, 0, lineCoding);
    }

    @Override
    public void setDTR(boolean value) throws IOException {
        control(SET_CONTROL_LINE_STATE, value ? 1 : 0, null);
    }

    @Override
    public void write(byte[] src, int timeout) throws IOException {
        int sent = openConnection().bulkTransfer(outEndpoint, src, src.length, timeout);
        if (sent != src.length) throw new IOException("Wrote " + sent + " of " + src.length + " bytes");
    }

    /** Queues one byte at a time and waits for it; closing the port ends a waiting read. */
    @Override
    public int read(byte[] dest, int timeout) throws IOException {
        UsbDeviceConnection c = openConnection();
        ByteBuffer buffer = ByteBuffer.wrap(dest, 0, 1);
        // Only one byte is read, and the timeout is ignored: the call waits until a byte arrives
        // or the port closes. The library's read honours the timeout and can fill more of dest.
        if (!inRequest.queue(buffer) || c.requestWait() != inRequest) throw new IOException("Read ended");
        return buffer.position();
    }

    @Override
    public boolean isOpen() {
        return connection != null;
    }

    @Override
    public void close() {
        UsbDeviceConnection c = connection;
        // A second close returns quietly here. The library's port throws IOException when it is
        // already closed.
        if (c == null) return;
        connection = null;
        inRequest.close();
        c.releaseInterface(dataInterface);
        c.close();
    }

    private void control(int request, int value, byte[] data) throws IOException {
        int length = data == null ? 0 : data.length;
        // A class request from host to interface.
        int result = openConnection().controlTransfer(0x21, request, value, dataInterface.getId(), data, length, 5000);
        if (result < 0) throw new IOException("Control request " + request + " failed: " + result);
    }

    private UsbDeviceConnection openConnection() throws IOException {
        UsbDeviceConnection c = connection;
        if (c == null) throw new IOException("Port not open");
        return c;
    }
}
