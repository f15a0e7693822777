package gnss.ntrip;

import com.woncan.whand.listener.OnDataChangeListener;

import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The state of one NTRIP session: the caller fills it, and NtripConnectThread reads it.
 */
public class NtripClient {
    public String host;
    public int port;
    public String mountPoint;
    /** Base64 of user:password, as it goes after "Authorization: Basic". */
    public String credentials;
    public OnDataChangeListener listener;
    /** The session runs while this is set; clear it to stop. */
    public volatile boolean running;
    public Socket socket;
    /** Commands to send, such as NMEA GGA lines; added from the caller's thread. */
    public final List<String> pendingCommands = new CopyOnWriteArrayList<>();
}
