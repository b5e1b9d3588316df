/* Stand-in for mcumgr-android (see io/runtime/mcumgr/McuMgrTransport.java). */
package io.runtime.mcumgr.dfu;

import io.runtime.mcumgr.McuMgrTransport;
import io.runtime.mcumgr.exception.McuMgrException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * MCUboot image upgrade over SMP: image upload (group 1, id 1) in offset-acknowledged packets,
 * then, by mode, image test/confirm (group 1, id 0) and reset (group 0, id 5).
 */
public class FirmwareUpgradeManager implements FirmwareUpgradeController {
    public enum Mode { TEST_ONLY, CONFIRM_ONLY, TEST_AND_CONFIRM }

    public enum State { NONE, VALIDATE, UPLOAD, TEST, RESET, CONFIRM, SUCCESS }

    private static final long TIMEOUT_MS = 10_000L;
    private static final int CHUNK = 128;

    private final McuMgrTransport transport;
    private final FirmwareUpgradeCallback callback;
    private Mode mode = Mode.TEST_AND_CONFIRM;
    private int windowCapacity = 1;
    private volatile State state = State.NONE;
    private volatile boolean cancelled;
    private int seq;

    public FirmwareUpgradeManager(McuMgrTransport transport, FirmwareUpgradeCallback callback) {
        this.transport = transport;
        this.callback = callback;
    }

    public void setMode(Mode mode) { this.mode = mode; }

    /** Packets in flight; this stand-in acknowledges each packet before the next (window 1). */
    public void setWindowUploadCapacity(int capacity) { this.windowCapacity = Math.max(1, capacity); }

    public synchronized void start(byte[] image) {
        if (state != State.NONE) throw new IllegalStateException("upgrade already started");
        cancelled = false;
        Thread t = new Thread(() -> run(image), "mcumgr-dfu");
        t.setDaemon(true);
        t.start();
    }

    @Override public void cancel() { cancelled = true; }

    @Override public boolean isInProgress() { return state != State.NONE && state != State.SUCCESS; }

    private void run(byte[] image) {
        callback.onUpgradeStarted(this);
        try {
            moveTo(State.VALIDATE);
            byte[] hash = imageHash(image);
            moveTo(State.UPLOAD);
            int off = 0;
            while (off < image.length) {
                if (cancelled) { callback.onUpgradeCanceled(state); state = State.NONE; return; }
                int n = Math.min(CHUNK, image.length - off);
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("data", Arrays.copyOfRange(image, off, off + n));
                body.put("off", off);
                if (off == 0) { body.put("len", image.length); body.put("sha", hash); }
                Map<String, Object> rsp = request(2, 1, 1, body);
                Object next = rsp.get("off");
                if (!(next instanceof Long)) throw new McuMgrException("upload response without offset");
                off = (int) (long) (Long) next;
                callback.onUploadProgressChanged(off, image.length, System.currentTimeMillis());
            }
            if (mode != Mode.CONFIRM_ONLY) {
                moveTo(State.TEST);
                Map<String, Object> b = new LinkedHashMap<>();
                b.put("hash", hash);
                b.put("confirm", false);
                request(2, 1, 0, b);
            }
            if (mode == Mode.CONFIRM_ONLY) {
                moveTo(State.CONFIRM);
                Map<String, Object> b = new LinkedHashMap<>();
                b.put("hash", hash);
                b.put("confirm", true);
                request(2, 1, 0, b);
            }
            moveTo(State.RESET);
            request(2, 0, 5, new LinkedHashMap<>());
            moveTo(State.SUCCESS);
            callback.onUpgradeCompleted();
        } catch (McuMgrException e) {
            callback.onUpgradeFailed(state, e);
        } catch (RuntimeException e) {
            callback.onUpgradeFailed(state, new McuMgrException(String.valueOf(e.getMessage()), e));
        }
    }

    private void moveTo(State next) {
        State prev = state;
        state = next;
        callback.onStateChanged(prev, next);
    }

    private Map<String, Object> request(int op, int group, int id, Map<String, Object> body) throws McuMgrException {
        byte[] payload = Cbor.encode(body);
        byte[] frame = new byte[8 + payload.length];
        frame[0] = (byte) op;
        frame[2] = (byte) (payload.length >> 8);
        frame[3] = (byte) payload.length;
        frame[4] = (byte) (group >> 8);
        frame[5] = (byte) group;
        frame[6] = (byte) (seq++ & 0xFF);
        frame[7] = (byte) id;
        System.arraycopy(payload, 0, frame, 8, payload.length);
        byte[] rsp = transport.send(frame, TIMEOUT_MS);
        if (rsp == null || rsp.length < 8) throw new McuMgrException("short SMP response");
        if (rsp[6] != frame[6]) throw new McuMgrException("SMP sequence mismatch");
        Map<String, Object> map = Cbor.decodeMap(Arrays.copyOfRange(rsp, 8, rsp.length));
        Object rc = map.get("rc");
        if (rc instanceof Long && (Long) rc != 0L) throw new McuMgrException("SMP error rc=" + rc);
        return map;
    }

    /** MCUboot image hash: SHA-256 over header, body and protected TLVs (whole file if no header). */
    static byte[] imageHash(byte[] image) {
        int end = image.length;
        if (image.length >= 32 && le32(image, 0) == 0x96f3b83dL) {
            int hdrSize = le16(image, 8), protTlv = le16(image, 10);
            long imgSize = le32(image, 12);
            end = (int) Math.min(image.length, hdrSize + imgSize + protTlv);
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(image, 0, end);
            return md.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int le16(byte[] b, int o) { return (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8; }

    private static long le32(byte[] b, int o) { return (le16(b, o) | (long) le16(b, o + 2) << 16) & 0xFFFFFFFFL; }
}
