/* Stand-in for mcumgr-android (see io/runtime/mcumgr/McuMgrTransport.java). */
package io.runtime.mcumgr.exception;

public class McuMgrException extends Exception {
    public McuMgrException(String message) { super(message); }

    public McuMgrException(String message, Throwable cause) { super(message, cause); }
}
