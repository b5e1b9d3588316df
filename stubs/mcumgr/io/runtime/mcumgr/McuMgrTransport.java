/*
 * Stand-in for Nordic's mcumgr-android library (io.runtime.mcumgr, not served on Maven Central):
 * only the members ota/PwbeDfuManager calls, doing a real SMP image upload over BLE.
 */
package io.runtime.mcumgr;

import io.runtime.mcumgr.exception.McuMgrException;

/** Carries one SMP request frame to the device and returns its response frame. */
public interface McuMgrTransport {
    byte[] send(byte[] frame, long timeoutMs) throws McuMgrException;

    void release();
}
