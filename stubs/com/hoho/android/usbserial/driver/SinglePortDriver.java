// Stand-in for usb-serial-for-android's drivers: the part they share, a device with one
// BulkSerialPort. The chip-specific protocols are not rebuilt; every port speaks CDC requests.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

public abstract class SinglePortDriver implements UsbSerialDriver {
    private final UsbDevice device;
    private final List<UsbSerialPort> ports;

    protected SinglePortDriver(UsbDevice device) {
        this.device = device;
        this.ports = Collections.singletonList(new BulkSerialPort(device));
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}
