// Stand-in for usb-serial-for-android's Ch34x driver: one BulkSerialPort (see SinglePortDriver).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

public final class Ch34xSerialDriver extends SinglePortDriver {
    public Ch34xSerialDriver(UsbDevice device) {
        super(device);
    }
}
