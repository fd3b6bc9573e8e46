/*
 * Sends one-line requests over a local TCP socket to AdbShellServer and returns the one-line
 * reply. execShell wraps a command with ShellCmd.make, sends it through sendRaw and unpacks the
 * data field of the JSON reply. sendAsCmd parses the reply to any raw request as a ShellCmd.
 * sendHeart only checks that a connection opens and a newline can be written. Every call opens a
 * new socket to AdbShellServer.IP on the port chosen by getPort, so no connection state is kept
 * between calls.
 */
package com.jalvalin.graybox.safe;

import android.provider.Settings;

import com.jalvalin.graybox.application.Dbg;
import com.jalvalin.graybox.common.GlobalManager;
import com.jalvalin.graybox.common.ShellCmd;
import com.jalvalin.graybox.utils.GsonUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class AdbShellClient {

    private static AdbShellClient instance;

    public static AdbShellClient getInstance() {
        synchronized (AdbShellClient.class) {
            if (instance == null)
                instance = new AdbShellClient();
        }
        return instance;
    }

    /**
     * Returns the data field of the server's JSON reply, or null when sendRaw got no reply in time
     * or the reply parses to null.
     */
    public String execShell(String command) {
        String resultJson = sendRaw(ShellCmd.make(command));
        ShellCmd result = GsonUtils.gsonToBean(resultJson, ShellCmd.class);
        return result == null ? null : result.data;
    }

    /**
     * Uses the port stored in the global setting only when it lies in [AdbShellServer.PORT,
     * 65535). A missing setting makes getInt throw, and that falls back to AdbShellServer.PORT, as
     * does an out-of-range value such as one below PORT.
     */
    private static int getPort() {
        try {
            int port = Settings.Global.getInt(GlobalManager.getContentResolver(), "graybox_server_port");
            if (port >= AdbShellServer.PORT && port < 65535) {
                return port;
            }
        } catch (Throwable ignored) {}
        return AdbShellServer.PORT;
    }

    public String sendRaw(final String cmd) {
        if (cmd == null) return null;
        Dbg.print("send", cmd);
        final String[] result = {null};
        // The socket work runs on a worker thread, so callers never do network I/O on their own
        // thread. result[0] stays null unless a reply line is read.
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                Socket socket = null;
                OutputStream os = null;
                BufferedReader reader = null;
                try {
                    Dbg.print("正在连接服务端");
                    socket = new Socket();
                    // Connect and read each time out after 1000 ms, so the worker normally ends
                    // within the 2000 ms join below.
                    socket.setSoTimeout(1000);
                    socket.connect(new InetSocketAddress(AdbShellServer.IP, getPort()), 1000);
                    Dbg.print("连接服务端成功");
                    os = socket.getOutputStream();
                    os.write((cmd + "\n").getBytes());
                    os.flush();
                    reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    String msg = reader.readLine();
                    Dbg.print("from server msg=", msg);
                    // A server that closes without sending a line gives an empty string, which
                    // keeps it apart from a failed connection, which leaves null.
                    result[0] = msg == null ? "" : msg;
                } catch (Throwable e) {
                    e.printStackTrace();
                    Dbg.error("连接服务端失败", e);
                } finally {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (Throwable ignored) {}
                    }
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Throwable ignored) {}
                    }
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (Throwable ignored) {}
                    }
                }
            }
        };
        thread.start();
        try {
            // Waits at most 2000 ms, then returns whatever result holds: null if the worker has
            // not stored a reply yet.
            thread.join(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result[0] == null ? null : result[0].trim();
    }

    public ShellCmd sendAsCmd(String cmd) {
        String res = sendRaw(cmd);
        if (res == null) return null;
        return GsonUtils.gsonToBean(res, ShellCmd.class);
    }

    /**
     * Returns true as soon as a connection is made and a single newline is written. No reply is
     * read, so this only shows that something listens on the port.
     */
    public boolean sendHeart() {
        Socket socket = null;
        OutputStream os = null;
        try {
            socket = new Socket();
            socket.setSoTimeout(1000);
            socket.connect(new InetSocketAddress(AdbShellServer.IP, getPort()), 1000);
            os = socket.getOutputStream();
            os.write("\n".getBytes());
            Dbg.print("发送心跳成功");
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            Dbg.error("发送心跳失败", e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Throwable ignored) {}
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (Throwable ignored) {}
            }
        }
        return false;
    }
}
