/*
 * Opens a TCP connection to an NTRIP caster on a background thread and sends an HTTP/1.0 GET
 * request for the client's mount point. It then loops, sending queued commands and reading
 * replies. All shared state lives on the NtripClient: the socket, the running flag, the
 * pendingCommands queue and the listener. Chunks that arrive before one containing "200" are
 * handled as handshake replies, and later chunks are hex-encoded and passed to onDataChange. An
 * IOException ends the thread and is reported through onError.
 */
package gnss.ntrip;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.woncan.whand.listener.OnDataChangeListener;

import gnss.sdk.core.util.HexDigits;
import gnss.sdk.core.util.NtripDebug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class NtripConnectThread extends Thread {
    public final NtripClient client;

    public NtripConnectThread(NtripClient client) {
        super();
        this.client = client;
    }

    @Override
    public void run() {
        super.run();
        // If the client's socket is already connected, the thread returns at once, so a second
        // start does not open another connection.
        if (null != client.socket && client.socket.isConnected()) {
            return;
        }
        try {
            /*
             * 连接socket
             * */
            client.socket = new Socket(client.host, client.port);
            // A blocking read that waits longer than 10 seconds throws SocketTimeoutException,
            // which is an IOException and so reaches the catch below.
            client.socket.setSoTimeout(10 * 1000); //10秒超时
            if (!client.socket.isConnected()) {
                return;
            }
            OutputStream socketOutput = client.socket.getOutputStream();
            InputStream socketInput = client.socket.getInputStream();
            if (socketOutput == null || socketInput == null) {
                return;
            }
            /*
             * 对socket进行验证鉴权
             * */
            // The Authorization line is sent only when credentials are set.
            String header = "GET /" + client.mountPoint + " HTTP/1.0\r\n" +
                    "User-Agent: NTRIP GNSSInternetRadio/1.4.10\r\n" +
                    "Accept: */*\r\n" +
                    "Connection: close\r\n" +
                    (TextUtils.isEmpty(client.credentials) ? "" :
                            "Authorization: Basic " + client.credentials + "\r\n") +
                    "\r\n";
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                socketOutput.write(header.getBytes(Charset.forName("UTF-8")));
            } else {
                socketOutput.write(header.getBytes(StandardCharsets.UTF_8));
            }
            socketOutput.flush();
            // Commands queued before the request header was written are dropped, so only commands
            // added from here on reach the caster.
            client.pendingCommands.clear();
            // Set by the caster's 200 reply; later chunks are all data.
            boolean accepted = false;
            // Polls available() without sleeping. The loop ends only when running turns false or
            // an IOException is thrown.
            while (true) {
                if (!client.running) {
                    break;
                }
                if (client.pendingCommands.size() > 0) {
                    //发送待发数据
                    String cmd = client.pendingCommands.remove(0);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        socketOutput.write((cmd + "\r\n").getBytes(Charset.forName("UTF-8")));
                    } else {
                        socketOutput.write((cmd + "\r\n").getBytes(StandardCharsets.UTF_8));
                    }
                    socketOutput.flush();
                }
                int available = socketInput.available();
                // 运行中且无数据时继续等待；停止后仍处理本次读取
                if (client.running && available == 0) {
                    continue;
                }
                // When running turns false after the top-of-loop check and available is 0, this
                // creates an empty buffer. The read then returns 0 and the chunk goes to the data
                // branch as an empty string.
                byte[] buffer = new byte[available];
                int len = socketInput.read(buffer, 0, buffer.length);
                if (len == -1) {
                    continue;
                }
                String socketData = new String(buffer);
                // These are substring checks on the decoded chunk; before the 200 reply, any chunk
                // containing "401" or "200" is logged, not forwarded.
                if (!accepted && socketData.contains("401")) {
                    //需要帐号密码
                    if (client.listener != null) {
                        client.listener.onError(new Exception("连接失败，错误码:401"));
                    }
                    NtripDebug.log("socketData:" + socketData);
                } else if (!accepted && socketData.contains("200")) {
                    //帐号密码正确
                    accepted = true;
                    NtripDebug.log("socketData:OK");
                } else {
                    if (client.listener != null) {
                        OnDataChangeListener listener = client.listener;
                        StringBuilder stringBuilder = new StringBuilder();
                        for (int i = 0; i < available; i++) {
                            byte b = buffer[i];
                            // The mask is needed because byte is signed. For 0xA5 (-91), b >> 4 is
                            // -6, and -6 & 0x0f gives index 10, while b & 0x0f gives index 5.
                            stringBuilder.append(HexDigits.digits[(b >> 4) & 0x0f]).append(HexDigits.digits[b & 0x0f]);
                        }
                        listener.onDataChange(stringBuilder.toString()); //差分数据
                    }
                }
            }
        } catch (IOException ioException) {
            String message = "socketException:" + ioException.getMessage();
            // The warning is logged under the "whand" tag only when NtripDebug.debugEnabled is
            // set.
            if (NtripDebug.debugEnabled && !TextUtils.isEmpty(message)) {
                Log.w("whand", message);
            }
            // Connect failures, timeouts and stream errors all reach the listener here, and then
            // the thread ends.
            OnDataChangeListener listener = client.listener;
            if (listener != null) {
                listener.onError(ioException);
            }
            ioException.printStackTrace();
        }

    }
}
