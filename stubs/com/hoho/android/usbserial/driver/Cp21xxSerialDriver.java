// Stand-in for usb-serial-for-android's Cp21xx driver: one BulkSerialPort (see SinglePortDriver).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

public final class Cp21xxSerialDriver extends SinglePortDriver {
    public Cp21xxSerialDriver(UsbDevice device) {
        super(device);
    }
}
