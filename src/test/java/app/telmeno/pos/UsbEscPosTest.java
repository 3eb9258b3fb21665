/*
 * Tests the UsbEscPos plug-in through RunningApp against devices registered with Robolectric's
 * UsbManager shadow. RecordingUsbConnection records what each opened connection is sent, claims,
 * releases and closes. Before each test its static state is reset, then a fresh app is launched
 * and three devices are added with permission already granted. The first two devices have a
 * bulk-OUT endpoint, and the third has only an interrupt-IN one. Tests compare plug-in answers
 * with the recorder's contents, and its static failures counter makes the next bulk transfers fail
 * to reach the retry and error paths.
 */
package app.telmeno.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.Base64;

/** UsbEscPos through the running app; Robolectric's USB shadows stand in for the printers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingUsbConnection.class)
public class UsbEscPosTest {
    /**
     * The broadcast action the test looks up the app's PendingIntent by; if it differs from what
     * the plug-in uses, the permission test times out.
     */
    private static final String PERMISSION = "app.telmeno.pos.USB_PERMISSION";
    private RunningApp app;
    private ShadowUsbManager usb;
    private UsbDevice printerA, printerB, keyboard;

    @Before
    public void start() {
        // The recorder's lists are static, so clearing them before the app starts keeps claims
        // from earlier tests out of this one's counts.
        RecordingUsbConnection.reset();
        app = new RunningApp();
        // Devices added through this shadow are what the plug-in sees from the app's UsbManager.
        usb = shadowOf((UsbManager) app.bridge.getContext().getSystemService(Context.USB_SERVICE));
        // Endpoint addresses with the top bit set (0x81) point in and the others (0x01, 0x02)
        // point out, so printer A has bulk in and out, printer B bulk out only, and the keyboard
        // only an interrupt-in endpoint.
        printerA = device("/dev/bus/usb/001/003", 0x0416, 0x5011, "Printer A",
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0));
        printerB = device("/dev/bus/usb/001/004", 0x04b8, 0x0202, "Printer B",
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0));
        keyboard = device("/dev/bus/usb/001/001", 0x046d, 0xc31c, "Keyboard",
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10));
    }

    private UsbDevice device(String name, int vendorId, int productId, String product, UsbEndpoint... endpoints) {
        // Every device, the keyboard included, gets one printer-class interface, so the devices
        // differ only in their endpoints.
        UsbInterface intf = new UsbInterface(0, 0, product, UsbConstants.USB_CLASS_PRINTER, 1, 2);
        intf.setEndpoints(endpoints);
        UsbConfiguration configuration = new UsbConfiguration(1, "cfg", 0, 50);
        configuration.setInterfaces(new Parcelable[] { intf });
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Maker", product,
                "1.0", new UsbConfiguration[] { configuration }, "SN" + productId,
                false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "SN" + productId; }
                });
        // The true argument grants the app permission for the device at once.
        usb.addOrUpdateUsbDevice(device, true);
        return device;
    }

    private static String data(byte[] bytes) {
        return "\"dataBase64\":\"" + Base64.getEncoder().encodeToString(bytes) + "\"";
    }

    private static String ids(UsbDevice device) {
        return "\"vendorId\":" + device.getVendorId() + ",\"productId\":" + device.getProductId();
    }

    @Test
    public void listPrintersListsBulkOutDevicesWithTheirFields() throws Exception {
        JSONArray printers = app.resolve("UsbEscPos", "listPrinters", "{}").getJSONArray("printers");
        // The keyboard is left out for lacking a bulk-OUT endpoint; the order of the two printers
        // is not assumed, so each entry is matched to its device by vendor id.
        assertEquals(2, printers.length());
        for (int i = 0; i < 2; i++) {
            JSONObject printer = printers.getJSONObject(i);
            UsbDevice device = printer.getInt("vendorId") == 0x0416 ? printerA : printerB;
            assertEquals(device.getProductId(), printer.getInt("productId"));
            assertEquals(device.getDeviceName(), printer.getString("deviceName"));
            // 0 is the device class passed to the builder; the printer class is set on the
            // interface instead.
            assertEquals(0, printer.getInt("deviceClass"));
            assertEquals(UsbConstants.USB_CLASS_PRINTER, printer.getInt("interfaceClass"));
            assertEquals(device.getProductName(), printer.getString("productName"));
        }
    }

    @Test
    public void requestPermissionAnswersAtOnceWhenHeldElseAfterTheDialog() throws Exception {
        String options = "{" + ids(printerA) + "}";
        // Permission is held from the device setup, so the call is answered without a dialog.
        assertTrue(app.resolve("UsbEscPos", "requestPermission", options).getBoolean("granted"));

        usb.revokePermission(printerA, "app.telmeno.pos");
        // Posted without waiting, because after the revoke the answer comes only once the dialog's
        // broadcast arrives.
        String asked = app.post("UsbEscPos", "requestPermission", options);
        // The system answers by sending the app's PendingIntent with the grant extra filled in,
        // which only a mutable PendingIntent takes.
        Context context = app.bridge.getContext();
        Intent request = new Intent(PERMISSION).setPackage("app.telmeno.pos");
        // FLAG_NO_CREATE makes getBroadcast return null until the plug-in has created a matching
        // PendingIntent, so the loop polls for it.
        int find = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE;
        long end = System.currentTimeMillis() + 5000;
        PendingIntent dialog;
        while ((dialog = PendingIntent.getBroadcast(context, 0, request, find)) == null) {
            assertTrue("no mutable PendingIntent for the dialog's answer", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        // Sending it with a fill-in intent carrying the grant extra stands in for the user
        // accepting the dialog.
        dialog.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertTrue(app.resolved(asked).getBoolean("granted"));
    }

    @Test
    public void writeSendsEveryByteAndReusesTheConnection() throws Exception {
        byte[] job = RunningApp.bytes(40000);
        // The first write claims a new connection, so it reports one attempt, reused false, and
        // the recorder holds all 40000 bytes in order.
        JSONObject first = app.resolve("UsbEscPos", "write", "{" + ids(printerA) + "," + data(job) + "}");
        assertEquals(40000, first.getInt("written"));
        assertEquals(1, first.getInt("attempts"));
        assertFalse(first.getBoolean("reused"));
        assertArrayEquals(job, RecordingUsbConnection.last().received.toByteArray());

        JSONObject second = app.resolve("UsbEscPos", "write", "{" + ids(printerA) + "," + data(new byte[] { 0x0A }) + "}");
        // A second write to the same printer reuses the connection, leaving a single claim in
        // total.
        assertTrue(second.getBoolean("reused"));
        assertEquals(1, RecordingUsbConnection.claimed.size());
    }

    @Test
    public void resetPrinterSendsEscAtOnAFreshConnection() throws Exception {
        // Opens a connection first, so the reset has one it could reuse.
        app.resolve("UsbEscPos", "write", "{" + ids(printerA) + "," + data(new byte[] { 0x0A }) + "}");
        JSONObject reset = app.resolve("UsbEscPos", "resetPrinter", "{" + ids(printerA) + "}");
        assertTrue(reset.getBoolean("ok"));
        // Two bytes written, ESC @, and reused false.
        assertEquals(2, reset.getInt("written"));
        assertFalse(reset.getBoolean("reused"));
        // A second claim, with the first connection closed, shows the reset opened a fresh
        // connection rather than reusing the old one.
        assertEquals(2, RecordingUsbConnection.claimed.size());
        assertTrue(RecordingUsbConnection.claimed.get(0).closed);
        assertArrayEquals(new byte[] { 0x1B, 0x40 }, RecordingUsbConnection.last().received.toByteArray());
    }

    @Test
    public void closingTheAppReleasesTheInterfaceAndClosesTheConnection() throws Exception {
        app.resolve("UsbEscPos", "write", "{" + ids(printerB) + "," + data(new byte[] { 0x0A }) + "}");
        RecordingUsbConnection connection = RecordingUsbConnection.last();
        assertFalse(connection.closed);
        // Driving the activity to destroy must make the plug-in release the claimed interface and
        // close the connection.
        app.controller.pause().stop().destroy();
        assertTrue(connection.released);
        assertTrue(connection.closed);
    }

    @Test
    public void picksThePrinterAndRejectsOrRetriesAsTheRulesSay() throws Exception {
        byte[] job = { 0x1B, 0x40, 'O', 'K' };
        app.resolve("UsbEscPos", "write", "{" + ids(printerB) + "," + data(job) + "}");
        // With ids given, printer B is picked even though printer A also has a bulk-OUT endpoint.
        assertSame(printerB.getInterface(0), RecordingUsbConnection.last().claimedInterface);

        // Without ids, the first device with a bulk-OUT endpoint is taken: the keyboard comes
        // before printer A in the device map.
        usb.removeUsbDevice(printerB);
        app.resolve("UsbEscPos", "write", "{" + data(job) + "}");
        assertSame(printerA.getInterface(0), RecordingUsbConnection.last().claimedInterface);

        // Printer B was removed, so its ids match no device.
        assertEquals("NO_DEVICE", app.reject("UsbEscPos", "write", "{" + ids(printerB) + "," + data(job) + "}"));
        assertEquals("NO_DEVICE", app.reject("UsbEscPos", "requestPermission", "{" + ids(printerB) + "}"));
        assertEquals("NO_DATA", app.reject("UsbEscPos", "write", "{" + ids(printerA) + "}"));
        // Empty data is rejected even when no ids are given.
        assertEquals("EMPTY_DATA", app.reject("UsbEscPos", "write", "{" + data(new byte[0]) + "}"));

        // Printer A's connection from the last successful write, kept to check it is closed once
        // permission goes.
        RecordingUsbConnection held = RecordingUsbConnection.last();
        usb.revokePermission(printerA, "app.telmeno.pos");
        assertEquals("NO_PERMISSION", app.reject("UsbEscPos", "write", "{" + data(job) + "}"));
        assertEquals("NO_PERMISSION", app.reject("UsbEscPos", "resetPrinter", "{}"));
        // Losing permission made the plug-in close the connection it held.
        assertTrue(held.closed);
        // Re-adding with true grants permission again for the retry cases.
        usb.addOrUpdateUsbDevice(printerA, true);

        // One failed transfer is retried on a new connection; two fail the job with its marker.
        RecordingUsbConnection.failures = 1;
        // Claims so far, so the two new ones from the retry can be counted.
        int opened = RecordingUsbConnection.claimed.size();
        JSONObject retried = app.resolve("UsbEscPos", "write", "{" + data(job) + "}");
        // Two attempts and two new claims: the first connection's transfer failed and a fresh one
        // succeeded. A failed transfer records nothing, so the last connection holds just the job.
        assertEquals(2, retried.getInt("attempts"));
        assertFalse(retried.getBoolean("reused"));
        assertEquals(opened + 2, RecordingUsbConnection.claimed.size());
        assertArrayEquals(job, RecordingUsbConnection.last().received.toByteArray());

        // Each failing run uses up both failures, so the counter is set again before the reset
        // case; chunk=0 is the first chunk of the job.
        RecordingUsbConnection.failures = 2;
        assertTrue(app.reject("UsbEscPos", "write", "{" + data(job) + "}").startsWith("BULK_TRANSFER_FAILED chunk=0"));
        RecordingUsbConnection.failures = 2;
        // The reset's message wraps the bulk-transfer error after RESET_FAILED.
        assertTrue(app.reject("UsbEscPos", "resetPrinter", "{}").startsWith("RESET_FAILED: BULK_TRANSFER_FAILED"));
    }
}
