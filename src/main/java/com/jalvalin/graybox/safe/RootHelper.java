/*
 * Runs commands through the su binary. isRoot starts su and writes exit; init and getRootState run
 * that check on a new thread, with init storing the answer in rootType and getRootState posting it
 * to the UI thread. execMulti sends a batch to one su shell and judges success by its exit code.
 * exec sends a single command and returns its output text, or null on error, and its listener
 * variant delivers the text on the UI thread.
 */
package com.jalvalin.graybox.safe;

import com.jalvalin.graybox.application.Dbg;
import com.jalvalin.graybox.application.MainApp;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.List;

public class RootHelper {
    public static void init() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // 1 means su started, 2 means it did not; rootType stays 0 until the thread
                // finishes.
                rootType = isRoot() ? 1 : 2;
                Dbg.print("rootType", rootType);
            }
        }.start();
    }

    /**
     * Counts as root when su starts and the exit line can be written; su's exit code is not read.
     * The finally block destroys the process in every case.
     */
    public static boolean isRoot() {
        Process process = null;
        DataOutputStream os = null;
        try {
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.write("exit\n".getBytes());
            os.flush();
        } catch (Throwable e) {
            // 任何错误都认为未获得Root
            return false;
        } finally {
            try {
                if (os != null)
                    os.close();
            } catch (Exception e) {
            }
            try {
                if (process != null)
                    process.destroy();
            } catch (Throwable e) {
            }
        }
        return true;
    }

    public static void getRootState(final OnRootStateListener listener) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                final boolean root = isRoot();
                MainApp.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onRootState(root);
                        }
                    }
                });
            }
        }.start();
    }

    // 执行多条命令
    public static boolean execMulti(List<String> cmds) {
        // Null or empty lists return false, while the array overload returns true for no commands.
        if (cmds == null || cmds.size() == 0)
            return false;
        String[] array = new String[cmds.size()];
        cmds.toArray(array);
        return execMulti(array);
    }

    // 执行多条命令
    public static boolean execMulti(String... cmds) {
        // true表示执行成功
        boolean success = true;
        if (cmds == null || cmds.length == 0)
            return success;

        Process process = null;
        PrintWriter writer = null;
        try {
            // 执行命令
            process = new ProcessBuilder("su").redirectErrorStream(true).start();
            writer = new PrintWriter(process.getOutputStream());
            for (String line : cmds) {
                Dbg.print(line);
                writer.println(line);
            }
            // The closing exit ends the shell after the last command so waitFor returns; the exit
            // status then follows the last command run, and any nonzero status marks failure.
            writer.println("exit");
            writer.flush();
            // The output is read to its end, so a full pipe cannot block the shell before exit.
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while (reader.readLine() != null) {
            }
            // 等待执行结束
            int retval = process.waitFor();
            if (retval != 0)
                success = false;
        } catch (Throwable e) {
            e.printStackTrace();
            success = false;
        } finally {
            try {
                if (writer != null)
                    writer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (process != null)
                    process.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Runs exec on a new thread and posts to the UI thread; the flag is passed as true, so failure
     * shows only as a null result.
     */
    public static void exec(final String command, final OnExecuteListener listener) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                final String result = exec(command);
                MainApp.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onExecute(true, result);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Writes the command and then exit to su's stdin, and reads stdout until it closes, ending
     * each line with "\n"; stderr is not read. Output lines "a" and "b" give "a\nb\n". Any
     * exception returns null.
     */
    public static String exec(String command) {
        Dbg.print("root开始");
        StringBuffer resultBuffer = new StringBuffer();
        Process process = null;
        DataOutputStream output = null;
        DataInputStream input = null;
        try {
            process = Runtime.getRuntime().exec("su");
            output = new DataOutputStream(process.getOutputStream());
            input = new DataInputStream(process.getInputStream());
            output.writeBytes(command + "\n");
            output.writeBytes("exit\n");
            output.flush();

            InputStreamReader isr = new InputStreamReader(input, "UTF-8");
            BufferedReader reader = new BufferedReader(isr);
            String line = null;
            while ((line = reader.readLine()) != null) {
                resultBuffer.append(line);
                resultBuffer.append("\n");
            }
            reader.close();
            isr.close();
            int exitValue = process.waitFor();
            Dbg.print("root结束", exitValue);
            return resultBuffer.toString();
        } catch (Exception e) {
            Dbg.error("Root错误", command, e.toString());
            return null;
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    public static List<String> parseUserIds(String responseText) {
        if(responseText != null && responseText.length() > 0) {

        }
        return null;
    }

    public interface OnExecuteListener {
        /************
         * @param result  执行结果
         */
        void onExecute(boolean success, String result);
    }

    public interface OnRootStateListener {
        void onRootState(boolean root);
    }

    public static int rootType = 0;
}
