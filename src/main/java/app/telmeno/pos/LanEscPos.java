package app.telmeno.pos;

import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * LanEscPos – gửi raw ESC/POS ra máy in MẠNG (LAN/Wi‑Fi) qua TCP socket (mặc
 * định cổng 9100). KHÔNG có TCP framing / length prefix — raw bytes → máy in.
 *
 *   - testConnect { host, port, timeoutMs } → { ok, ms } | reject CONNECT_FAILED
 *   - write { host, port, timeoutMs, dataBase64 } → { written } | reject CODE
 *
 * Mã lỗi reject:
 *   NO_HOST · PRINTER_BUSY · CONNECT_FAILED · NO_DATA · BAD_BASE64 ·
 *   EMPTY_DATA · WRITE_ERROR
 *
 * Khác bản USB: KHÔNG cần permission/dialog hệ thống (socket LAN);
 * @CapacitorPlugin đăng ký ở MainActivity.
 */
@CapacitorPlugin(name = "LanEscPos")
public class LanEscPos extends Plugin {
    private static final int CHUNK = 16384;           // kích thước mỗi lần ghi (giống UsbEscPos)
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int WRITE_SO_TIMEOUT_MS = 10000;
    private static final int SETTLE_MS = 120;         // chờ sau flush trước khi đóng socket

    private final AtomicBoolean busy = new AtomicBoolean(false);

    /**
     * Test kết nối máy in: mở socket → đo thời gian → đóng. KHÔNG gửi byte in.
     */
    @PluginMethod
    public void testConnect(final PluginCall call) {
        String h = call.getString("host");
        // An out-of-range port falls back to 9100 and is not rejected.
        final int port = clampPort(call.getInt("port", 9100));
        final int timeout = call.getInt("timeoutMs", CONNECT_TIMEOUT_MS);
        if (h == null || h.trim().isEmpty()) { call.reject("NO_HOST"); return; }
        final String host = h.trim();
        // Connecting runs off the calling thread, because Android forbids network I/O on the main
        // thread.
        new Thread(new Runnable() {
            public void run() {
                // The measured time includes the host-name lookup, because InetSocketAddress
                // resolves the name. An unresolvable host ends in CONNECT_FAILED.
                long t0 = System.currentTimeMillis();
                Socket s = null;
                try {
                    s = new Socket();
                    s.connect(new InetSocketAddress(host, port), timeout);
                    JSObject ret = new JSObject();
                    ret.put("ok", true);
                    ret.put("ms", System.currentTimeMillis() - t0);
                    call.resolve(ret);
                } catch (Exception e) {
                    call.reject("CONNECT_FAILED: " + host + ":" + port + " — " + e.getMessage());
                } finally {
                    try { if (s != null) s.close(); } catch (Exception ignore) {}
                }
            }
        }).start();
    }

    /**
     * Ghi raw ESC/POS ra host:port (1 connection mỗi job). Resolve KHI ĐÃ GHI
     * + flush; reject nếu connect/write lỗi.
     */
    @PluginMethod
    public void write(final PluginCall call) {
        // Only one write job runs at a time. A second call made while busy is set is rejected with
        // PRINTER_BUSY and is not queued. Every early return below must clear busy itself.
        if (!busy.compareAndSet(false, true)) { call.reject("PRINTER_BUSY"); return; }
        boolean handedOff = false;
        try {
            final String h = call.getString("host");
            final int port = clampPort(call.getInt("port", 9100));
            final int timeout = call.getInt("timeoutMs", CONNECT_TIMEOUT_MS);
            String data64 = call.getString("dataBase64");
            if (h == null || h.trim().isEmpty()) { call.reject("NO_HOST"); busy.set(false); return; }
            if (data64 == null) { call.reject("NO_DATA"); busy.set(false); return; }
            final byte[] data;
            // Malformed input throws, and is reported as BAD_BASE64. Input that decodes to no
            // bytes is rejected just below.
            try { data = Base64.decode(data64, Base64.DEFAULT); }
            catch (Exception e) { call.reject("BAD_BASE64: " + e.getMessage()); busy.set(false); return; }
            if (data.length == 0) { call.reject("EMPTY_DATA"); busy.set(false); return; }

            // Từ đây worker chịu trách nhiệm mở khoá busy
            handedOff = true;
            new Thread(new Runnable() {
                public void run() {
                    Socket s = null;
                    try {
                        s = new Socket();
                        s.setTcpNoDelay(true); // đẩy byte ngay, không gom gói
                        // Connect waits up to timeoutMs (default 5000). A value of 0 waits with no
                        // limit, and a negative value throws, which is reported as WRITE_ERROR.
                        s.connect(new InetSocketAddress(h.trim(), port), timeout);
                        s.setSoTimeout(WRITE_SO_TIMEOUT_MS);
                        OutputStream os = s.getOutputStream();
                        int off = 0;
                        // The loop always ends with off equal to data.length, so on success
                        // "written" is always the full length. For example, 40000 bytes are sent
                        // as 16384, then 16384, then 7232.
                        while (off < data.length) {
                            int n = Math.min(CHUNK, data.length - off);
                            os.write(data, off, n);
                            off += n;
                        }
                        os.flush();
                        // This pause gives the printer time to take the last bytes before the
                        // socket closes. An interrupt only shortens the wait.
                        try { Thread.sleep(SETTLE_MS); } catch (InterruptedException ignore) {}
                        JSObject ret = new JSObject();
                        ret.put("written", off);
                        call.resolve(ret);
                    } catch (Exception e) {
                        call.reject("WRITE_ERROR: " + h.trim() + ":" + port
                                + " — " + e.getMessage());
                    } finally {
                        try { if (s != null) s.close(); } catch (Exception ignore) {}
                        busy.set(false);
                    }
                }
            }).start();
        } catch (Throwable t) {
            // This clears busy only before the worker thread starts. After handedOff is true, the
            // worker's finally block clears it, so clearing it here would let a second job open a
            // socket while the first is still sending.
            if (!handedOff) busy.set(false); // mở khoá cho lần sau
            throw t;
        }
    }

    /** Port ngoài 1..65535 → 9100. */
    private static int clampPort(int p) { return (p < 1 || p > 65535) ? 9100 : p; }
}
