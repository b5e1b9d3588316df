/* Stand-in for usb-serial-for-android (see UsbSerialPort.java). */
package com.hoho.android.usbserial.driver;

import java.util.LinkedHashMap;
import java.util.Map;

/** Maps a USB vendor/product id pair to the driver class that serves it. */
public class ProbeTable {
    private final Map<Long, Class<? extends UsbSerialDriver>> table = new LinkedHashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        table.put(((long) vendorId << 16) | (productId & 0xFFFF), driverClass);
        return this;
    }

    public Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        return table.get(((long) vendorId << 16) | (productId & 0xFFFF));
    }
}
