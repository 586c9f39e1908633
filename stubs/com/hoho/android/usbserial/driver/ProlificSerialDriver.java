// Stand-in for usb-serial-for-android's Prolific driver: one BulkSerialPort (see SinglePortDriver).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

public final class ProlificSerialDriver extends SinglePortDriver {
    public ProlificSerialDriver(UsbDevice device) {
        super(device);
    }
}
