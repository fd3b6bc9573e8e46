package com.jalvalin.graybox.safe;

import com.google.gson.Gson;
import com.jalvalin.graybox.common.ShellCmd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Shell server of ADB mode. start.sh runs it through app_process (AppShellEntry) with the shell
 * uid, so the commands it receives run with adb shell's rights. It needs no Context.
 * <p>
 * One line per connection: an empty line is a heartbeat (no reply); otherwise the JSON of a
 * ShellCmd: status 201 is answered by {"status":202}, status 200 runs data in sh and answers
 * {"status":200,"data":output} on one line.
 */
public class AdbShellServer {
    public static final String IP = "127.0.0.1";
    public static final int PORT = 16868;

    private final Gson mGson = new Gson();

    /**
     * Blocks. When PORT is taken the next free port is used; the port in use is published in
     * Settings.Global graybox_server_port, where AdbShellClient looks first.
     */
    public void start() {
        ServerSocket server = null;
        for (int port = PORT; server == null && port < 65535; port++) {
            try {
                server = new ServerSocket(port, 50, InetAddress.getByName(IP));
            } catch (IOException ignored) {
            }
        }
        if (server == null) {
            return;
        }
        exec("settings put global graybox_server_port " + server.getLocalPort());
        while (true) {
            try {
                final Socket socket = server.accept();
                new Thread() {
                    @Override
                    public void run() {
                        handle(socket);
                    }
                }.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void handle(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line = reader.readLine();
            // 心跳
            if (line == null || line.trim().isEmpty()) {
                return;
            }
            ShellCmd cmd = mGson.fromJson(line, ShellCmd.class);
            ShellCmd result = new ShellCmd();
            if (cmd.status == 201) {
                result.status = 202;
            } else if (cmd.status == 200) {
                result.data = exec(cmd.data);
            } else {
                return;
            }
            OutputStream os = socket.getOutputStream();
            os.write((mGson.toJson(result) + "\n").getBytes(StandardCharsets.UTF_8));
            os.flush();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Runs the command in sh and returns its stdout without the last newline, as UserService.exec
     * does; null on failure.
     */
    private static String exec(String command) {
        StringBuilder sb = new StringBuilder();
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"sh", "-c", command});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            process.waitFor();
            return sb.toString();
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}
