// Stand-in for usb-serial-for-android's Ftdi driver: one BulkSerialPort (see SinglePortDriver).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

public final class FtdiSerialDriver extends SinglePortDriver {
    public FtdiSerialDriver(UsbDevice device) {
        super(device);
    }
}
