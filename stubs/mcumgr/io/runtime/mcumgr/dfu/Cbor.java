/* Stand-in for mcumgr-android (see io/runtime/mcumgr/McuMgrTransport.java): the CBOR subset SMP uses. */
package io.runtime.mcumgr.dfu;

import io.runtime.mcumgr.exception.McuMgrException;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Cbor {
    private Cbor() {}

    static byte[] encode(Map<String, Object> map) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        head(out, 5, map.size());
        for (Map.Entry<String, Object> e : map.entrySet()) {
            byte[] k = e.getKey().getBytes(StandardCharsets.UTF_8);
            head(out, 3, k.length);
            out.write(k, 0, k.length);
            Object v = e.getValue();
            if (v instanceof byte[]) { byte[] b = (byte[]) v; head(out, 2, b.length); out.write(b, 0, b.length); }
            else if (v instanceof Boolean) out.write((Boolean) v ? 0xF5 : 0xF4);
            else if (v instanceof Number) head(out, 0, ((Number) v).longValue());
            else throw new IllegalArgumentException("unsupported CBOR value " + v);
        }
        return out.toByteArray();
    }

    private static void head(ByteArrayOutputStream out, int major, long n) {
        int m = major << 5;
        if (n < 24) out.write(m | (int) n);
        else if (n < 0x100) { out.write(m | 24); out.write((int) n); }
        else if (n < 0x10000) { out.write(m | 25); out.write((int) (n >> 8)); out.write((int) n); }
        else { out.write(m | 26); for (int s = 24; s >= 0; s -= 8) out.write((int) (n >> s)); }
    }

    /** Top-level map with text keys; integer values as Long, strings, byte strings; others skipped. */
    static Map<String, Object> decodeMap(byte[] data) throws McuMgrException {
        try {
            int[] pos = {0};
            Object v = read(data, pos);
            if (!(v instanceof Map)) throw new McuMgrException("SMP body is not a map");
            @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) v;
            return m;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new McuMgrException("truncated CBOR", e);
        }
    }

    private static Object read(byte[] d, int[] p) {
        int ib = d[p[0]++] & 0xFF;
        int major = ib >> 5, info = ib & 0x1F;
        long n = info;
        if (info == 24) n = d[p[0]++] & 0xFF;
        else if (info == 25) { n = ((d[p[0]] & 0xFF) << 8) | (d[p[0] + 1] & 0xFF); p[0] += 2; }
        else if (info == 26) { n = 0; for (int i = 0; i < 4; i++) n = (n << 8) | (d[p[0]++] & 0xFF); }
        else if (info == 27) { n = 0; for (int i = 0; i < 8; i++) n = (n << 8) | (d[p[0]++] & 0xFF); }
        switch (major) {
            case 0: return n;
            case 1: return -1 - n;
            case 2: case 3: {
                byte[] b = java.util.Arrays.copyOfRange(d, p[0], p[0] + (int) n);
                p[0] += (int) n;
                return major == 3 ? new String(b, StandardCharsets.UTF_8) : b;
            }
            case 4: { Object[] a = new Object[(int) n]; for (int i = 0; i < n; i++) a[i] = read(d, p); return a; }
            case 5: {
                Map<String, Object> m = new LinkedHashMap<>();
                for (int i = 0; i < n; i++) { Object k = read(d, p); m.put(String.valueOf(k), read(d, p)); }
                return m;
            }
            default: return info == 21 ? Boolean.TRUE : info == 20 ? Boolean.FALSE : null;
        }
    }
}
