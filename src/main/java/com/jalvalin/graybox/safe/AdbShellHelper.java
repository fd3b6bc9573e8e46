/*
 * Runs local commands through Runtime.exec and returns their output as one string, with lines
 * joined by "\n" and the final newline removed. exec(cmd) and execMulti read only standard output.
 * exec(cmd, workdir) reads standard error on the calling thread while readLines drains standard
 * output on a second thread, and it returns the error text instead of the output when that text is
 * not blank. Each method returns null when starting, reading or waiting throws, and destroys the
 * process before it returns.
 */
package com.jalvalin.graybox.safe;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class AdbShellHelper {
    /**
     * 执行命令
     * @param cmd 要执行的命令
     * @return 命令行输出的内容
     */
    public static String exec(String cmd) {
        Process process = null;
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            process = Runtime.getRuntime().exec(cmd);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            // Removes only the newline added after the last line. For example, lines "a" and "b"
            // build "a\nb\n", which is returned as "a\nb". No output stays an empty string.
            if (sb.toString().endsWith("\n")) {
                sb.deleteCharAt(sb.length() - 1);
            }
            // Waits for exit only after stdout has ended. The exit code is never checked, so a
            // failing command still returns its output.
            process.waitFor();
        } catch (Throwable ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
            if (process != null) {
                try {
                    process.destroy();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * 执行命令
     * @param cmd 要执行的命令
     * @param workdir 要切换的工作目录
     * @return 命令行的输出
     */
    public static String exec(String cmd, String workdir) {
        Process process = null;
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            // A null or empty workdir keeps the current working directory. Otherwise the child
            // process starts in that directory.
            process = workdir == null || workdir.isEmpty() ? Runtime.getRuntime().exec(cmd) : Runtime.getRuntime().exec(cmd, null, new File(workdir));
            // stdout is read on its own thread while stderr is read here, so a full pipe cannot block the command
            final Throwable[] outError = new Throwable[1];
            Thread outReader = readLines(process.getInputStream(), sb, outError);
            reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String line;
            StringBuilder err = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                err.append(line).append("\n");
            }
            // Joining before any use of sb ensures the reader thread has finished appending and
            // has set outError if its read failed.
            outReader.join();
            if (err.toString().endsWith("\n")) {
                err.deleteCharAt(err.length() - 1);
            }
            // Non-blank stderr always wins: it is returned with one trailing newline removed, and
            // any standard output the command also printed is discarded.
            if (err.toString().trim().length() > 0) {
                return err.toString();
            }
            if (outError[0] != null) {
                // A failure while reading stdout is rethrown so that the catch below turns it into
                // a null result.
                throw outError[0];
            }
            if (sb.toString().endsWith("\n")) {
                sb.deleteCharAt(sb.length() - 1);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            return null;
        } finally {
            // This finally block also runs on the early stderr return, so the process is waited
            // for and destroyed on every path.
            if (process != null) {
                try {
                    process.waitFor();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
            if (process != null) {
                try {
                    process.destroy();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    public static String execMulti(List<String> cmds) {
        Process process = null;
        if (cmds == null || cmds.size() == 0) return null;
        String[] strCmds = new String[cmds.size()];
        cmds.toArray(strCmds);
        StringBuilder sb = new StringBuilder();
        try {
            // The list becomes the argument vector of a single process. The first element is the
            // program and the rest are its arguments, not separate commands.
            process = Runtime.getRuntime().exec(strCmds);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            if (sb.toString().endsWith("\n")) {
                sb.deleteCharAt(sb.length() - 1);
            }
            process.waitFor();
        } catch (Throwable ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (process != null) {
                try {
                    process.destroy();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * Reads the stream to its end on a thread of its own, each line and a "\n" into sb; a read
     * error is left in error[0]. The caller joins the returned thread.
     */
    static Thread readLines(InputStream in, final StringBuilder sb, final Throwable[] error) {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                } catch (Throwable ex) {
                    // The error is only stored. The caller must join the thread before it reads
                    // error[0] or sb.
                    error[0] = ex;
                }
            }
        };
        thread.start();
        return thread;
    }
}
