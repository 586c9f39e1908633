// Stand-in for usb-serial-for-android's probe table: vendor/product ids mapped to driver classes.
package com.hoho.android.usbserial.driver;

import java.util.HashMap;
import java.util.Map;

public final class ProbeTable {
    private final Map<Integer, Class<? extends UsbSerialDriver>> drivers = new HashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        drivers.put(key(vendorId, productId), driverClass);
        return this;
    }

    Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        return drivers.get(key(vendorId, productId));
    }

    private static int key(int vendorId, int productId) {
        return (vendorId << 16) | (productId & 0xFFFF);
    }
}
