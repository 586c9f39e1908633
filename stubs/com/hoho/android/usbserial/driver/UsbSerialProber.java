// Stand-in for usb-serial-for-android's prober: builds the driver that a probe table names for a
// device's vendor/product id.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public final class UsbSerialProber {
    private final ProbeTable table;

    public UsbSerialProber(ProbeTable table) {
        this.table = table;
    }

    /** Knows one id per chip family. */
    public static UsbSerialProber getDefaultProber() {
        ProbeTable table = new ProbeTable();
        table.addProduct(0x1A86, 0x7523, Ch34xSerialDriver.class);
        table.addProduct(0x10C4, 0xEA60, Cp21xxSerialDriver.class);
        table.addProduct(0x0403, 0x6001, FtdiSerialDriver.class);
        table.addProduct(0x067B, 0x2303, ProlificSerialDriver.class);
        return new UsbSerialProber(table);
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> result = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = probeDevice(device);
            if (driver != null) result.add(driver);
        }
        return result;
    }

    /** The matching driver for the device, or null when the table has none for its ids. */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        Class<? extends UsbSerialDriver> driverClass = table.findDriver(device.getVendorId(), device.getProductId());
        if (driverClass == null) return null;
        try {
            return driverClass.getConstructor(UsbDevice.class).newInstance(device);
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException
                | InvocationTargetException e) {
            throw new RuntimeException("Cannot create " + driverClass.getSimpleName(), e);
        }
    }
}
