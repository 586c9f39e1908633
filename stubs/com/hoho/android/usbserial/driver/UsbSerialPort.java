// Stand-in for usb-serial-for-android's serial port interface.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * The library's interface also declares setRTS, getDriver and more.
 */
public interface UsbSerialPort {
    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void setDTR(boolean value) throws IOException;

    void write(byte[] src, int timeout) throws IOException;

    /** Reads into dest and returns how many bytes arrived. */
    int read(byte[] dest, int timeout) throws IOException;

    boolean isOpen();

    void close() throws IOException;
}
