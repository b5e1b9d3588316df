/* Stand-in for mcumgr-android (see io/runtime/mcumgr/McuMgrTransport.java). */
package io.runtime.mcumgr.dfu;

/** Handle on a running upgrade, passed to FirmwareUpgradeCallback.onUpgradeStarted. */
public interface FirmwareUpgradeController {
    void cancel();

    boolean isInProgress();
}
