/*
 * Checks NtripConnectThread against a loopback ServerSocket that plays the caster: the test reads
 * the request the thread writes and writes replies back. connect() starts the thread and blocks
 * until its connection is accepted. Listener callbacks fill two blocking queues that the test
 * thread polls with a five-second limit, so a missing callback fails the test instead of hanging
 * it. tearDown clears running, waits for the thread, then closes the sockets.
 */
package gnss.ntrip;

import static org.junit.Assert.*;

import com.woncan.whand.listener.OnDataChangeListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs sessions against a caster played by a ServerSocket on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class NtripConnectThreadTest {
    /**
     * received() writes these four bytes, and each byte becomes two hex digits, so the expected
     * text is D300133E.
     */
    private static final byte[] RTCM = {(byte) 0xD3, 0x00, 0x13, 0x3E};
    /**
     * The session's thread fills these through the listener, and the test drains them with timed
     * polls.
     */
    private final BlockingQueue<String> data = new LinkedBlockingQueue<>();
    private final BlockingQueue<Exception> errors = new LinkedBlockingQueue<>();
    private final NtripClient client = new NtripClient();
    private final NtripConnectThread thread = new NtripConnectThread(client);
    private ServerSocket server;
    private Socket caster;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which the client then takes from getLocalPort.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        client.host = "127.0.0.1";
        client.port = server.getLocalPort();
        client.mountPoint = "MOUNT";
        client.credentials = "dXNlcjpwYXNz";
        client.listener = new OnDataChangeListener() {
            public void onDataChange(String text) {
                data.add(text);
            }

            public void onError(Exception e) {
                errors.add(e);
            }
        };
        client.running = true;
    }

    @After
    public void tearDown() throws Exception {
        // Running is cleared and the thread joined before any socket is closed, so the thread can
        // end on its own first.
        client.running = false;
        thread.join(5000);
        // Any of the three may be null, for example caster when a test never calls connect().
        for (AutoCloseable c : new AutoCloseable[] {client.socket, caster, server}) {
            if (c != null) {
                c.close();
            }
        }
    }

    private InputStream connect() throws IOException {
        thread.start();
        // Accept and reads are capped at five seconds, so a thread that never connects or writes
        // fails with a timeout.
        server.setSoTimeout(5000);
        caster = server.accept();
        caster.setSoTimeout(5000);
        return caster.getInputStream();
    }

    private static String readUntil(InputStream in, String end) throws IOException {
        StringBuilder text = new StringBuilder();
        // Bytes are cast to char one at a time, which suits ASCII headers, and reading stops once
        // the marker appears, such as the blank line that ends the headers.
        while (!text.toString().contains(end)) {
            int c = in.read();
            assertTrue("caster input closed", c >= 0);
            text.append((char) c);
        }
        return text.toString();
    }

    private String received() throws Exception {
        caster.getOutputStream().write(RTCM);
        StringBuilder text = new StringBuilder();
        // Data may come split over several callbacks, so chunks are joined until there are two hex
        // characters per byte sent, eight here.
        while (text.length() < 2 * RTCM.length) {
            String chunk = data.poll(5, TimeUnit.SECONDS);
            assertNotNull("no data forwarded", chunk);
            text.append(chunk);
        }
        return text.toString();
    }

    @Test
    public void sessionSendsRequestAndForwardsHex() throws Exception {
        String request = readUntil(connect(), "\r\n\r\n");
        assertTrue(request, request.startsWith("GET /MOUNT HTTP/1.0\r\n"));
        assertTrue(request, request.contains("Authorization: Basic dXNlcjpwYXNz\r\n"));
        assertEquals("D300133E", received());
    }

    @Test
    public void queuedCommandReachesCaster() throws Exception {
        InputStream in = connect();
        // Waits for forwarded data before queuing the command.
        received();
        client.pendingCommands.add("$GPGGA,1");
        // Expects the command to end in CRLF and to follow a CRLF.
        readUntil(in, "\r\n$GPGGA,1\r\n");
    }

    @Test
    public void refusedLoginReachesOnError() throws Exception {
        connect();
        caster.getOutputStream().write("HTTP/1.0 401 Unauthorized\r\n\r\n".getBytes());
        Exception error = errors.poll(5, TimeUnit.SECONDS);
        // The 401 status must reach onError with the code in its message, and no data may be
        // forwarded.
        assertTrue(String.valueOf(error), error.getMessage().contains("401"));
        assertTrue(data.isEmpty());
    }

    @Test
    public void noCasterReportsIOException() throws Exception {
        // With the server closed, the connection attempt must fail and reach onError as an
        // IOException.
        server.close();
        thread.start();
        assertTrue(errors.poll(5, TimeUnit.SECONDS) instanceof IOException);
    }

    @Test
    public void clearingRunningEndsThread() throws Exception {
        connect();
        client.running = false;
        // Clearing running alone, with the sockets still open, must end the thread within five
        // seconds.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void noCredentialsSendsRequestWithoutAuthorization() throws Exception {
        client.credentials = null;
        String request = readUntil(connect(), "\r\n\r\n");
        assertFalse(request, request.contains("Authorization"));
    }
}
