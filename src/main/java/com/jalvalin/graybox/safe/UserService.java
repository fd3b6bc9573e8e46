/*
 * Implements the IUserService binder calls that ShizukuManager binds to, running each command with
 * Runtime.exec and returning its text output. exec returns stdout only, while execDir also reads
 * stderr and prefers it. Both return null when the command cannot be started or read, and both
 * wait for and destroy the process before returning. destroy and exit end the whole process.
 */
package com.jalvalin.graybox.safe;

import android.os.RemoteException;

import com.jalvalin.graybox.IUserService;
import com.jalvalin.graybox.application.Dbg;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class UserService extends IUserService.Stub {

	@Override
	public void destroy() throws RemoteException {
		// System.exit ends the whole service process, not just this binder object.
		System.exit(0);
	}

	@Override
	public void exit() throws RemoteException {
		destroy();
	}

	@Override
	public String exec(String command) throws RemoteException {
		StringBuilder builder = new StringBuilder();
		Process process = null;
		try {
			// Runtime.exec splits the string on whitespace and starts no shell, so quotes, pipes
			// and redirects pass through as plain text.
			process = Runtime.getRuntime().exec(command);
			InputStreamReader inputStreamReader = new InputStreamReader(process.getInputStream());
			BufferedReader read = new BufferedReader(inputStreamReader);
			String line;
			// Only stdout is read; lines are joined with "\n" and the last one is trimmed below,
			// so output "a\nb\n" comes back as "a\nb".
			while ((line = read.readLine()) != null) {
				builder.append(line).append("\n");
			}
			if (builder.toString().endsWith("\n")) {
				builder.deleteCharAt(builder.length() - 1);
			}
			return builder.toString();
		} catch (Throwable e) {
			e.printStackTrace();
			Dbg.error("exec", e.toString());
		} finally {
			if (process != null) {
				try {
					process.waitFor();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			if (process != null) {
				try {
					process.destroy();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * A null or empty dir uses the default working directory. Stdout is returned only when stderr
	 * is blank, with the same newline trimming as exec.
	 */
	@Override
	public String execDir(String command, String dir) throws RemoteException {
		StringBuilder builder = new StringBuilder();
		Process process = null;
		try {
			if (dir == null || dir.isEmpty()) {
				process = Runtime.getRuntime().exec(command);
			} else {
				process = Runtime.getRuntime().exec(command, null, new File(dir));
			}
			// stdout is read on its own thread while stderr is read here, so a full pipe cannot block the command
			final Throwable[] outputError = new Throwable[1];
			Thread readOutput = AdbShellHelper.readLines(process.getInputStream(), builder, outputError);
			BufferedReader readError = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			StringBuilder errorBuilder = new StringBuilder();
			String line;
			while ((line = readError.readLine()) != null) {
				errorBuilder.append(line).append("\n");
			}
			readOutput.join();
			if (errorBuilder.toString().endsWith("\n")) {
				errorBuilder.deleteCharAt(errorBuilder.length() - 1);
			}
			// any stderr output takes precedence over stdout
			if (errorBuilder.toString().trim().length() > 0) {
				return errorBuilder.toString();
			}
			if (outputError[0] != null) {
				// A read failure on the stdout thread shows up only here, once stderr was blank,
				// and ends in a null result through the catch below.
				throw outputError[0];
			}
			if (builder.toString().endsWith("\n")) {
				builder.deleteCharAt(builder.length() - 1);
			}
			return builder.toString();
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (process != null) {
				try {
					process.waitFor();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			if (process != null) {
				try {
					process.destroy();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}


}
