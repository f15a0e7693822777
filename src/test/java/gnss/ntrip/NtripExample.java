/*
 * Runs one session set up from system properties and prints what the listener gets. Without
 * properties it uses a loopback caster on port 2101. After one second it queues an optional GGA
 * line, runs for a set number of seconds, then clears running, waits for the thread and closes its
 * socket.
 */
package gnss.ntrip;

import com.woncan.whand.listener.OnDataChangeListener;

import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs one session against a caster, as a caller would: mvn -q test -Dtest=NtripExample.
 */
@RunWith(RobolectricTestRunner.class)
public class NtripExample {
    @Test
    public void run() throws Exception {
        NtripClient client = new NtripClient();
        client.host = System.getProperty("host", "127.0.0.1");
        client.port = Integer.getInteger("port", 2101);
        client.mountPoint = System.getProperty("mount", "MOUNT");
        // The user property is plain user:password text, Base64-encoded here because credentials
        // holds the encoded form.
        client.credentials = Base64.getEncoder()
                .encodeToString(System.getProperty("user", "user:password").getBytes());
        client.listener = new OnDataChangeListener() {
            public void onDataChange(String data) {
                System.out.println("data: " + data);
            }

            public void onError(Exception e) {
                System.out.println("error: " + e);
            }
        };
        client.running = true;
        NtripConnectThread thread = new NtripConnectThread(client);
        thread.start();
        Thread.sleep(1000);
        String gga = System.getProperty("gga");
        if (gga != null) {
            client.pendingCommands.add(gga);
        }
        // Runs ten seconds by default, and 1000L makes the multiplication use long.
        Thread.sleep(Integer.getInteger("seconds", 10) * 1000L);
        client.running = false;
        thread.join(5000);
        // The socket may be null, so it is checked before it is closed.
        if (client.socket != null) {
            client.socket.close();
        }
    }
}
