package app.telmeno.pos;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * UsbEscPos – gửi raw ESC/POS ra máy in USB (endpoint bulk-OUT) qua
 * UsbManager + bulkTransfer.
 *
 * 4 method gọi từ JS (window.Capacitor.Plugins.UsbEscPos):
 *   - listPrinters   → { printers:[{vendorId,productId,deviceName,...}] }
 *   - requestPermission { vendorId, productId } → { granted }
 *   - write { vendorId?, productId?, dataBase64 } → { written, attempts, reused }
 *   - resetPrinter { vendorId?, productId? } → { ok, written, attempts, reused }
 *
 * Mã lỗi reject (marker đứng TRƯỚC dấu ":" / khoảng trắng):
 *   PRINTER_BUSY · NO_DEVICE · NO_PERMISSION · NO_DATA · BAD_BASE64 · EMPTY_DATA ·
 *   NO_BULK_OUT · OPEN_FAILED · CLAIM_FAILED · CONNECTION_LOST ·
 *   BULK_TRANSFER_FAILED · BULK_TRANSFER_ZERO · SHORT_WRITE · WRITE_ERROR · RESET_FAILED
 *
 * Chiến lược ghi:
 *   • giữ connection + claim interface QUA CÁC JOB, chỉ teardown khi lỗi/đổi máy in;
 *   • ghi theo CHUNKS, kiểm tổng byte khớp;
 *   • settle sau ghi theo tham số của job (reset = RESET_SETTLE_MS);
 *   • retry 1 lần (mở lại connection) khi mở/ghi lỗi, rồi báo fail.
 */
@CapacitorPlugin(name = "UsbEscPos")
public class UsbEscPos extends Plugin {
    private static final int CHUNK = 16384;        // số byte mỗi lệnh bulkTransfer
    private static final int TIMEOUT_MS = 5000;    // timeout 1 lệnh bulk
    private static final int RESET_SETTLE_MS = 150;// sau ESC @ chờ máy hồi chuẩn
    private static final int DRAIN_MS = 80;        // nghỉ nhẹ TRƯỚC release

    /**
     * This lock guards conn, claimedIntf, outEp, openVid and openPid. The busy flag is separate
     * and keeps jobs from overlapping.
     */
    private final Object lock = new Object();
    private final AtomicBoolean busy = new AtomicBoolean(false);
    private UsbDeviceConnection conn;
    private UsbInterface claimedIntf;
    private UsbEndpoint outEp;
    /**
     * A value of -1 means nothing is open.
     */
    private int openVid = -1, openPid = -1;        // máy đang giữ mở (reuse khi cùng thiết bị)

    private UsbManager usb() {
        return (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
    }

    /**
     * This returns the first interface that has a bulk OUT endpoint, scanning interfaces and then
     * endpoints in order. The endpoint's index goes into epIdxOut[0] when the array is given. The
     * result is null if no interface has one.
     */
    private UsbInterface findBulkOutInterface(UsbDevice dev, int[] epIdxOut) {
        for (int i = 0; i < dev.getInterfaceCount(); i++) {
            UsbInterface intf = dev.getInterface(i);
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                UsbEndpoint ep = intf.getEndpoint(j);
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT
                        && ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (epIdxOut != null) epIdxOut[0] = j;
                    return intf;
                }
            }
        }
        return null;
    }

    private UsbDevice findDevice(int vendorId, int productId) {
        UsbManager mgr = usb();
        if (mgr == null) return null;
        for (UsbDevice dev : mgr.getDeviceList().values()) {
            // An exact match needs both ids to be 0 or more. If either is negative, the first
            // device with a bulk-OUT endpoint is taken, in the device map's iteration order.
            if (vendorId >= 0 && productId >= 0) {
                if (dev.getVendorId() == vendorId && dev.getProductId() == productId) return dev;
            } else if (findBulkOutInterface(dev, null) != null) return dev; // chưa chỉ định → máy đầu tiên có bulk-OUT
        }
        return null;
    }

    /** Đóng connection (sau chờ máy drain). An toàn gọi lặp. */
    private void teardown() {
        // The lock is reentrant, so ensureOpen can call this while holding it. The drain sleep
        // holds the lock, so writeAll chunks wait for it. The fields are reset even when conn is
        // null, so repeated calls are harmless.
        synchronized (lock) {
            if (conn != null) {
                try { Thread.sleep(DRAIN_MS); } catch (InterruptedException ignore) {}
                try { if (claimedIntf != null) conn.releaseInterface(claimedIntf); } catch (Exception ignore) {}
                try { conn.close(); } catch (Exception ignore) {}
            }
            conn = null; claimedIntf = null; outEp = null; openVid = -1; openPid = -1;
        }
    }

    /** Đảm bảo connection mở cho đúng thiết bị; null = OK; String = mã lỗi. */
    private String ensureOpen(UsbDevice dev) {
        synchronized (lock) {
            // Reuse is keyed only by vendor and product id, not by the device instance. The open
            // connection is kept only when both ids match.
            if (conn != null && outEp != null && openVid == dev.getVendorId() && openPid == dev.getProductId()) {
                return null; // đang mở đúng máy → tái dùng
            }
            teardown(); // đóng cũ (đổi máy / lần đầu)
            int[] epIdx = new int[] { -1 };
            UsbInterface intf = findBulkOutInterface(dev, epIdx);
            if (intf == null || epIdx[0] < 0) return "NO_BULK_OUT";
            UsbManager mgr = usb();
            UsbDeviceConnection c = mgr.openDevice(dev);
            if (c == null) return "OPEN_FAILED";
            // Passing true forces the claim and detaches any kernel driver bound to the interface.
            // On failure, the fresh connection is closed so it does not leak.
            if (!c.claimInterface(intf, true)) {
                try { c.close(); } catch (Exception ignore) {}
                return "CLAIM_FAILED";
            }
            conn = c; claimedIntf = intf;
            outEp = intf.getEndpoint(epIdx[0]);
            openVid = dev.getVendorId(); openPid = dev.getProductId();
            return null;
        }
    }

    /**
     * Ghi data theo chunks (đọc conn/outEp dưới lock → connection bị đóng giữa
     * chừng thì báo CONNECTION_LOST thay vì NPE). Lỗi kèm chunk idx, offset, len.
     * @return tổng số byte đã ghi.
     */
    private int writeAll(byte[] data) throws IOException {
        int written = 0;
        int chunkIdx = 0;
        while (written < data.length) {
            int n = Math.min(CHUNK, data.length - written);
            int sent;
            // The lock is held per chunk, not for the whole job. A teardown from another thread
            // can land between chunks, and writeAll then throws CONNECTION_LOST.
            synchronized (lock) {
                // Chụp conn cục bộ: nếu ai đó teardown(), ta fail rõ thay vì NPE
                UsbDeviceConnection c = conn;
                UsbEndpoint ep = outEp;
                if (c == null || ep == null) throw new IOException(
                        "CONNECTION_LOST offset=" + written);
                sent = c.bulkTransfer(ep, data, written, n, TIMEOUT_MS);
            }
            if (sent < 0) {
                throw new IOException("BULK_TRANSFER_FAILED chunk=" + chunkIdx
                        + " offset=" + written + " len=" + n);
            }
            // A zero result is treated as an error. Otherwise written would stop growing and the
            // loop would never end.
            if (sent == 0) {
                throw new IOException("BULK_TRANSFER_ZERO chunk=" + chunkIdx
                        + " offset=" + written + " len=" + n
                        + " (máy không nhận byte nào — kết nối bẩn/máy bận)");
            }
            // A partial transfer moves the offset forward only by the bytes sent, so the next pass
            // sends the remainder. Full chunks of 40000 bytes go as 16384, 16384 and 7232.
            written += sent;
            chunkIdx++;
        }
        return written;
    }

    /** Liệt kê máy in USB đủ điều kiện (có bulk-OUT) – không cần quyền. */
    @PluginMethod
    public void listPrinters(PluginCall call) {
        UsbManager mgr = usb();
        JSArray arr = new JSArray();
        if (mgr != null) {
            for (UsbDevice dev : mgr.getDeviceList().values()) {
                UsbInterface intf = findBulkOutInterface(dev, null);
                if (intf == null) continue;
                JSObject o = new JSObject();
                o.put("vendorId", dev.getVendorId());
                o.put("productId", dev.getProductId());
                o.put("deviceName", dev.getDeviceName());
                o.put("deviceClass", dev.getDeviceClass());
                o.put("interfaceClass", intf.getInterfaceClass());
                String pname = null;
                // This is wrapped so that a lookup which throws leaves productName null.
                try { pname = dev.getProductName(); } catch (Exception ignore) {}
                o.put("productName", pname);
                arr.put(o);
            }
        }
        JSObject ret = new JSObject();
        ret.put("printers", arr);
        call.resolve(ret);
    }

    /** Xin quyền truy cập máy in (system dialog). Resolve SAU khi user chọn. */
    @PluginMethod
    public void requestPermission(final PluginCall call) {
        int vendorId = call.getInt("vendorId", -1);
        int productId = call.getInt("productId", -1);
        UsbManager mgr = usb();
        final UsbDevice dev = findDevice(vendorId, productId);
        if (dev == null) { call.reject("NO_DEVICE"); return; }
        // A non-null dev implies mgr is non-null, because findDevice returns null when the service
        // is missing.
        if (mgr.hasPermission(dev)) {
            JSObject ret = new JSObject(); ret.put("granted", true); call.resolve(ret); return;
        }
        teardown(); // mở lại sau khi được quyền

        final String ACTION = getContext().getPackageName() + ".USB_PERMISSION";
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                if (!ACTION.equals(intent.getAction())) return;
                // The receiver is unregistered on the first matching broadcast, so each request
                // resolves once.
                try { getContext().unregisterReceiver(this); } catch (Exception ignore) {}
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                JSObject ret = new JSObject(); ret.put("granted", granted); call.resolve(ret);
            }
        };
        IntentFilter filter = new IntentFilter(ACTION);
        // From API 34, a receiver registered at runtime must declare whether it is exported. This
        // one only takes broadcasts from inside the app.
        if (Build.VERSION.SDK_INT >= 34) {
            getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(receiver, filter);
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // From API 31, a PendingIntent must declare its mutability. This one is mutable, because
        // the system fills in EXTRA_PERMISSION_GRANTED when it sends it.
        if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
        // Setting the package limits delivery of the result broadcast to this app.
        Intent permissionIntent = new Intent(ACTION).setPackage(getContext().getPackageName());
        mgr.requestPermission(dev, PendingIntent.getBroadcast(getContext(), 0, permissionIntent, flags));
    }

    /**
     * Job-runner dùng chung (write / resetPrinter): worker với connection-reuse +
     * 1 lần thử lại (mở lại connection) + chờ settleMs sau khi ghi xong.
     *  - data: raw ESC/POS cần ghi;
     *  - settleMs: thời gian chờ sau ghi (0 = không chờ);
     *  - isResetJob: tag lỗi RESET_FAILED (để UI dịch khác WRITE_ERROR) + trả "ok".
     */
    private void runJob(final PluginCall call, final UsbDevice dev, final byte[] data,
                        final int settleMs, final boolean isResetJob) {
        new Thread(new Runnable() {
            public void run() {
                int written = -1, attempts = 0; boolean lastUsedExisting = false;
                String err = null;
                try {
                    // There are at most two attempts. Each failure tears down, so attempt 2 always
                    // opens a fresh connection. For example, a first write that throws followed by
                    // a successful second write gives attempts=2 and reused=false.
                    for (int attempt = 1; attempt <= 2; attempt++) { // 1 lần + 1 lần retry (reopen)
                        attempts = attempt;
                        // Đo trước ensureOpen: reused = ĐÃ có conn từ trước (chưa reopen).
                        synchronized (lock) { lastUsedExisting = (conn != null); }
                        String openError = ensureOpen(dev);
                        if (openError != null) { err = openError; teardown(); continue; }
                        try {
                            written = writeAll(data);
                            err = null; break;
                        } catch (Exception e) {
                            err = e.getMessage(); teardown(); // reopen cho lần retry
                        }
                    }
                    if (err != null) {
                        // A plain write rejects with the raw message, whose first token is the
                        // marker, such as NO_BULK_OUT or "BULK_TRANSFER_FAILED chunk=…". A reset
                        // job prefixes it with RESET_FAILED.
                        call.reject(isResetJob
                            ? "RESET_FAILED: " + err
                            : err);
                        return;
                    }
                    if (written != data.length) {
                        teardown();
                        call.reject("SHORT_WRITE written=" + written + " expected=" + data.length);
                        return;
                    }
                    if (settleMs > 0) {
                        try { Thread.sleep(settleMs); } catch (InterruptedException ignore) {}
                    }
                    JSObject ret = new JSObject();
                    if (isResetJob) ret.put("ok", true);
                    ret.put("written", written);
                    ret.put("attempts", attempts);
                    ret.put("reused", lastUsedExisting);
                    call.resolve(ret);
                } catch (Exception e) {
                    teardown();
                    call.reject((isResetJob ? "RESET_FAILED: " : "WRITE_ERROR: ")
                            + e.getMessage());
                } finally {
                    // After handoff, this is the only place that clears busy, on every path
                    // including exceptions.
                    busy.set(false);
                }
            }
        }).start();
    }

    @PluginMethod
    public void write(final PluginCall call) {
        if (!busy.compareAndSet(false, true)) { call.reject("PRINTER_BUSY"); return; }
        boolean handedOff = false;
        try {
            String data64 = call.getString("dataBase64");
            // Đặt máy in bằng vendorId/productId (lấy từ listPrinters/requestPermission).
            // -1 = chưa đặt → dùng máy đầu tiên có bulk-OUT.
            int vendorId = call.getInt("vendorId", -1);
            int productId = call.getInt("productId", -1);
            if (data64 == null) { call.reject("NO_DATA"); busy.set(false); return; }
            final byte[] data;
            try { data = Base64.decode(data64, Base64.DEFAULT); }
            catch (Exception e) { call.reject("BAD_BASE64: " + e.getMessage()); busy.set(false); return; }
            if (data.length == 0) { call.reject("EMPTY_DATA"); busy.set(false); return; }
            UsbManager mgr = usb();
            final UsbDevice dev = findDevice(vendorId, productId);
            if (dev == null) { call.reject("NO_DEVICE"); busy.set(false); return; }
            if (!mgr.hasPermission(dev)) {
                // Any connection still held is dropped, so the next job reopens the device once
                // permission is granted.
                teardown(); call.reject("NO_PERMISSION"); busy.set(false); return;
            }
            // Từ đây worker của runJob chịu trách nhiệm mở khoá busy
            handedOff = true;
            runJob(call, dev, data, 0, false);
        } catch (Throwable t) {
            if (!handedOff) busy.set(false); // mở khoá cho lần sau
            throw t;
        }
    }

    /**
     * Reset máy in mềm: gửi CHỈ `ESC @` (0x1B 0x40, 2 byte) trên connection mở
     * mới, rồi chờ RESET_SETTLE_MS. Reuse runJob (retry mở lại connection).
     */
    @PluginMethod
    public void resetPrinter(final PluginCall call) {
        if (!busy.compareAndSet(false, true)) { call.reject("PRINTER_BUSY"); return; }
        boolean handedOff = false;
        try {
            // Đặt máy in bằng vendorId/productId (lấy từ listPrinters/requestPermission).
            // -1 = chưa đặt → dùng máy đầu tiên có bulk-OUT.
            int vendorId = call.getInt("vendorId", -1);
            int productId = call.getInt("productId", -1);
            UsbManager mgr = usb();
            final UsbDevice dev = findDevice(vendorId, productId);
            if (dev == null) { call.reject("NO_DEVICE"); busy.set(false); return; }
            if (!mgr.hasPermission(dev)) {
                teardown(); call.reject("NO_PERMISSION"); busy.set(false); return;
            }
            // A reset always runs on a newly opened connection, so "reused" is false for it.
            teardown(); // đóng connection cũ → reset trên connection mới
            handedOff = true;
            runJob(call, dev, new byte[] { 0x1B, 0x40 }, RESET_SETTLE_MS, true);
        } catch (Throwable t) {
            if (!handedOff) busy.set(false);
            throw t;
        }
    }

    @Override
    protected void handleOnDestroy() {
        // This releases the claimed interface and closes the connection when the plugin is
        // destroyed.
        teardown();
        super.handleOnDestroy();
    }
}
