/*
 * Tests the LanEscPos plug-in by sending it calls through RunningApp and checking what a local TCP
 * server receives. Each test gets a fresh app and a server socket on a free loopback port. An
 * accept thread releases one semaphore permit per connection and hands the connection to its own
 * reader thread. That reader waits on the reading latch, reads until the sender closes, then
 * queues the bytes. The latch starts at zero so reads go straight through, unless a test replaces
 * it before writing to hold the printer side back.
 */
package app.telmeno.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** LanEscPos through the running app, against a TCP server on 127.0.0.1 that stands in for the printer. */
@RunWith(RobolectricTestRunner.class)
public class LanEscPosTest {
    private RunningApp app;
    private ServerSocket printer;
    /** What the printer received, one entry a connection. */
    private final BlockingQueue<byte[]> jobs = new LinkedBlockingQueue<>();
    /**
     * Released once per accepted connection, so its permits count the connections opened to the
     * printer; tests wait for one with tryAcquire and count them with availablePermits.
     */
    private final Semaphore accepted = new Semaphore(0);
    /** The printer reads nothing until this is counted down. */
    private volatile CountDownLatch reading = new CountDownLatch(0);

    @Before
    public void start() throws Exception {
        app = new RunningApp();
        // Port 0 lets the system pick a free port, which options() reads back with getLocalPort;
        // binding to the loopback address keeps the server on this machine.
        printer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                // The loop ends only when accept throws, which stop causes by closing the server
                // socket.
                while (true) {
                    Socket connection = printer.accept();
                    accepted.release();
                    new Thread(() -> receive(connection)).start();
                }
            } catch (Exception closed) {
                // the test is over
            }
        }).start();
    }

    private void receive(Socket connection) {
        // readAllBytes returns only at end of stream, so each queued entry is everything one
        // connection sent before it closed.
        try (Socket s = connection; InputStream in = s.getInputStream()) {
            // The field is read when this thread gets here, so a test must swap in a new latch
            // before its write connects.
            reading.await();
            jobs.add(in.readAllBytes());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @After
    public void stop() throws Exception {
        // Closing makes the blocked accept throw, ending the accept thread.
        printer.close();
    }

    private String options(byte[] data) {
        return "{\"host\":\"127.0.0.1\",\"port\":" + printer.getLocalPort() + ",\"dataBase64\":\""
                + Base64.getEncoder().encodeToString(data) + "\"}";
    }

    @Test
    public void testConnectAnswersOkWithTheTime() throws Exception {
        // The ok answer alone does not prove a connection was made, so the accept is awaited as
        // well.
        assertTrue(app.resolve("LanEscPos", "testConnect",
                "{\"host\":\"127.0.0.1\",\"port\":" + printer.getLocalPort() + "}").getBoolean("ok"));
        assertTrue(accepted.tryAcquire(5, TimeUnit.SECONDS));
    }

    @Test
    public void writeSendsEachJobWholeOnItsOwnConnection() throws Exception {
        // A short job and a 40000-byte one; each must be reported with its full length and arrive
        // intact as a single queue entry.
        for (byte[] job : new byte[][] { { 0x1B, 0x40, 'O', 'K', '\n' }, RunningApp.bytes(40000) }) {
            assertEquals(job.length, app.resolve("LanEscPos", "write", options(job)).getInt("written"));
            assertArrayEquals(job, jobs.poll(5, TimeUnit.SECONDS));
        }
        // Two unacquired permits mean exactly two connections, one per write.
        assertEquals(2, accepted.availablePermits());
    }

    @Test
    public void rejectsWhatTheCodeChecks() throws Exception {
        // A host of only a space is rejected the same as an empty one.
        assertEquals("NO_HOST", app.reject("LanEscPos", "testConnect", "{\"host\":\" \"}"));
        assertEquals("NO_HOST", app.reject("LanEscPos", "write", "{\"host\":\"\",\"dataBase64\":\"G0A=\"}"));
        assertEquals("NO_DATA", app.reject("LanEscPos", "write", "{\"host\":\"127.0.0.1\"}"));
        // A single Base64 character cannot decode to a byte, so the message starts with
        // BAD_BASE64.
        assertTrue(app.reject("LanEscPos", "write", "{\"host\":\"127.0.0.1\",\"dataBase64\":\"G\"}")
                .startsWith("BAD_BASE64"));
        // A valid encoding of zero bytes gets past decoding and is then rejected as EMPTY_DATA.
        assertEquals("EMPTY_DATA", app.reject("LanEscPos", "write", options(new byte[0])));

        // Binding and then closing yields a port with no listener, so connecting to it fails.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        String at = "{\"host\":\"127.0.0.1\",\"port\":" + closed.getLocalPort() + ",\"dataBase64\":\"G0A=\"}";
        assertTrue(app.reject("LanEscPos", "testConnect", at).startsWith("CONNECT_FAILED"));
        assertTrue(app.reject("LanEscPos", "write", at).startsWith("WRITE_ERROR"));
        // None of the rejected calls reached the test server.
        assertEquals(0, accepted.availablePermits());
    }

    @Test
    public void aWriteWhileAnotherIsSendingIsBusyAndTheNextGoesThrough() throws Exception {
        // A latch of one holds the reader back, so the plug-in's sending stalls once the socket
        // buffers fill.
        reading = new CountDownLatch(1);
        // 4 << 20 is 4194304 bytes, far more than socket buffers usually hold, so the first write
        // keeps sending until reading resumes.
        byte[] stalled = RunningApp.bytes(4 << 20);
        // post does not wait for the answer, so the write is still running as the test goes on.
        String first = app.post("LanEscPos", "write", options(stalled));
        // Waiting for the accept ensures the first write has connected before the second one is
        // sent.
        assertTrue(accepted.tryAcquire(5, TimeUnit.SECONDS));
        assertEquals("PRINTER_BUSY", app.reject("LanEscPos", "write", options(new byte[] { 0x0A })));
        reading.countDown();
        // Counting down lets the reader drain the stalled job, and the first call resolves with
        // its full length.
        assertEquals(stalled.length, app.resolved(first).getInt("written"));
        assertArrayEquals(stalled, jobs.poll(5, TimeUnit.SECONDS));

        // Once the first write has finished, a new write goes through.
        assertEquals(1, app.resolve("LanEscPos", "write", options(new byte[] { 0x0A })).getInt("written"));
        assertArrayEquals(new byte[] { 0x0A }, jobs.poll(5, TimeUnit.SECONDS));
    }
}
