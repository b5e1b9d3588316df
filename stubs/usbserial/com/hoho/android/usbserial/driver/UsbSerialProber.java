/* Stand-in for usb-serial-for-android (see UsbSerialPort.java). */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

public class UsbSerialProber {
    private final ProbeTable table;

    public UsbSerialProber(ProbeTable table) { this.table = table; }

    /** The driver for this device from the table, or null when the table doesn't list it. */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        Class<? extends UsbSerialDriver> cls = table.findDriver(device.getVendorId(), device.getProductId());
        if (cls == null) return null;
        try {
            return cls.getConstructor(UsbDevice.class).newInstance(device);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
