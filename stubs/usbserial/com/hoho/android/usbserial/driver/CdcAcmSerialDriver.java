/* Stand-in for usb-serial-for-android (see UsbSerialPort.java). */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** CDC-ACM: one port per control + data interface pair (a Black Magic Probe has two). */
public class CdcAcmSerialDriver implements UsbSerialDriver {
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int REQTYPE_HOST_TO_DEVICE = 0x21;

    private final UsbDevice device;
    private final List<UsbSerialPort> ports = new ArrayList<>();

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface itf = device.getInterface(i);
            if (itf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                UsbInterface control = i > 0 ? device.getInterface(i - 1) : itf;
                ports.add(new Port(control, itf));
            }
        }
    }

    @Override public UsbDevice getDevice() { return device; }

    @Override public List<UsbSerialPort> getPorts() { return ports; }

    private static final class Port implements UsbSerialPort {
        private final UsbInterface control;
        private final UsbInterface data;
        private UsbDeviceConnection connection;
        private UsbEndpoint in;
        private UsbEndpoint out;
        private boolean dtr;
        private boolean rts;

        Port(UsbInterface control, UsbInterface data) {
            this.control = control;
            this.data = data;
        }

        @Override public void open(UsbDeviceConnection c) throws IOException {
            if (connection != null) throw new IOException("Already open");
            if (!c.claimInterface(control, true) || !c.claimInterface(data, true))
                throw new IOException("Could not claim CDC-ACM interfaces");
            for (int i = 0; i < data.getEndpointCount(); i++) {
                UsbEndpoint ep = data.getEndpoint(i);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep; else out = ep;
            }
            if (in == null || out == null) throw new IOException("No bulk endpoints");
            connection = c;
        }

        private void control(int request, int value, byte[] buf) throws IOException {
            if (connection == null) throw new IOException("Not open");
            int r = connection.controlTransfer(REQTYPE_HOST_TO_DEVICE, request, value, control.getId(), buf, buf == null ? 0 : buf.length, 5000);
            if (r < 0) throw new IOException("Control transfer 0x" + Integer.toHexString(request) + " failed");
        }

        @Override public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            byte stop = (byte) (stopBits == STOPBITS_1 ? 0 : 2);
            control(SET_LINE_CODING, 0, new byte[] {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                stop, (byte) parity, (byte) dataBits });
        }

        private void lines() throws IOException { control(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null); }

        @Override public boolean getDTR() { return dtr; }

        @Override public void setDTR(boolean value) throws IOException { dtr = value; lines(); }

        @Override public boolean getRTS() { return rts; }

        @Override public void setRTS(boolean value) throws IOException { rts = value; lines(); }

        @Override public int read(byte[] dest, int timeout) throws IOException {
            if (connection == null) throw new IOException("Not open");
            int n = connection.bulkTransfer(in, dest, dest.length, timeout);
            return Math.max(n, 0);
        }

        @Override public void write(byte[] src, int timeout) throws IOException {
            if (connection == null) throw new IOException("Not open");
            int off = 0;
            while (off < src.length) {
                int n = connection.bulkTransfer(out, src, off, src.length - off, timeout);
                if (n <= 0) throw new IOException("Write failed after " + off + " bytes");
                off += n;
            }
        }

        @Override public void close() throws IOException {
            UsbDeviceConnection c = connection;
            connection = null;
            if (c == null) throw new IOException("Already closed");
            c.releaseInterface(data);
            c.releaseInterface(control);
            c.close();
        }
    }
}
