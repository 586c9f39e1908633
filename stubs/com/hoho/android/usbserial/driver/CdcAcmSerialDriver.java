// Stand-in for usb-serial-for-android's CdcAcm driver: one BulkSerialPort (see SinglePortDriver).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

public final class CdcAcmSerialDriver extends SinglePortDriver {
    public CdcAcmSerialDriver(UsbDevice device) {
        super(device);
    }
}
