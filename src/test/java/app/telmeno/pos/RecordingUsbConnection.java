package app.telmeno.pos;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test-only shadow of a USB printer's connection: it keeps the bytes each connection receives and
 * what it claims, releases and closes, and fails bulk transfers when a test says so.
 */
@Implements(UsbDeviceConnection.class)
public class RecordingUsbConnection extends ShadowUsbDeviceConnection {
    /** The connections the app claimed an interface on, oldest first. */
    static final List<RecordingUsbConnection> claimed = Collections.synchronizedList(new ArrayList<>());
    /** How many bulk transfers are still to fail. */
    static volatile int failures;

    final ByteArrayOutputStream received = new ByteArrayOutputStream();
    volatile UsbInterface claimedInterface;
    volatile boolean released, closed;

    static void reset() {
        claimed.clear();
        failures = 0;
    }

    static RecordingUsbConnection last() {
        return claimed.get(claimed.size() - 1);
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        claimedInterface = intf;
        claimed.add(this);
        return true;
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface intf) {
        released = intf == claimedInterface;
        return true;
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    @Implementation
    @Override
    protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (failures > 0) {
            failures--;
            return -1;
        }
        received.write(buffer, offset, length);
        return length;
    }
}
