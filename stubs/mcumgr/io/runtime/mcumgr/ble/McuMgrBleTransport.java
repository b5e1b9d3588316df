/* Stand-in for mcumgr-android (see io/runtime/mcumgr/McuMgrTransport.java). */
package io.runtime.mcumgr.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import io.runtime.mcumgr.McuMgrTransport;
import io.runtime.mcumgr.exception.McuMgrException;
import java.io.ByteArrayOutputStream;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** SMP over the GATT SMP service: one write per request frame, the response from notifications. */
public class McuMgrBleTransport implements McuMgrTransport {
    static final UUID SMP_SERVICE = UUID.fromString("8d53dc1d-1db7-4cd3-868b-8a527460aa84");
    static final UUID SMP_CHAR = UUID.fromString("da2e7828-fbce-4e01-ae9e-261174997c48");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic smp;
    private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public McuMgrBleTransport(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            events.add(newState == BluetoothProfile.STATE_CONNECTED ? "connected" : new McuMgrException("disconnected (status=" + status + ")"));
        }

        @Override public void onServicesDiscovered(BluetoothGatt g, int status) { events.add("discovered"); }

        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            events.add(status == BluetoothGatt.GATT_SUCCESS ? "notify" : new McuMgrException("CCC write failed"));
        }

        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            onNotification(value);
        }

        @SuppressWarnings("deprecation")
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            if (c.getValue() != null) onNotification(c.getValue());
        }
    };

    /** Joins notification fragments until the SMP header's length is complete. */
    private void onNotification(byte[] value) {
        synchronized (pending) {
            pending.write(value, 0, value.length);
            byte[] b = pending.toByteArray();
            if (b.length >= 8 && b.length >= 8 + (((b[2] & 0xFF) << 8) | (b[3] & 0xFF))) {
                pending.reset();
                events.add(b);
            }
        }
    }

    private Object await(long timeoutMs) throws McuMgrException {
        try {
            Object e = events.poll(timeoutMs, TimeUnit.MILLISECONDS);
            if (e == null) throw new McuMgrException("SMP timeout");
            if (e instanceof McuMgrException) throw (McuMgrException) e;
            return e;
        } catch (InterruptedException ie) {
            throw new McuMgrException("interrupted", ie);
        }
    }

    @SuppressWarnings("deprecation")
    private void connect(long timeoutMs) throws McuMgrException {
        if (smp != null) return;
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) throw new McuMgrException("connectGatt failed");
        expect("connected", timeoutMs);
        gatt.discoverServices();
        expect("discovered", timeoutMs);
        if (gatt.getService(SMP_SERVICE) == null || (smp = gatt.getService(SMP_SERVICE).getCharacteristic(SMP_CHAR)) == null)
            throw new McuMgrException("SMP service not found");
        gatt.setCharacteristicNotification(smp, true);
        BluetoothGattDescriptor ccc = smp.getDescriptor(CCC);
        if (ccc == null) throw new McuMgrException("SMP CCC descriptor not found");
        ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(ccc);
        expect("notify", timeoutMs);
    }

    private void expect(String what, long timeoutMs) throws McuMgrException {
        Object e = await(timeoutMs);
        if (!what.equals(e)) throw new McuMgrException("unexpected GATT event " + e + " (wanted " + what + ")");
    }

    @SuppressWarnings("deprecation")
    @Override public synchronized byte[] send(byte[] frame, long timeoutMs) throws McuMgrException {
        connect(timeoutMs);
        smp.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        smp.setValue(frame);
        if (!gatt.writeCharacteristic(smp)) throw new McuMgrException("SMP write refused");
        Object rsp = await(timeoutMs);
        if (!(rsp instanceof byte[])) throw new McuMgrException("unexpected GATT event " + rsp);
        return (byte[]) rsp;
    }

    @Override public void release() {
        BluetoothGatt g = gatt;
        gatt = null;
        smp = null;
        if (g != null) {
            try { g.disconnect(); g.close(); } catch (RuntimeException ignored) { }
        }
    }
}
