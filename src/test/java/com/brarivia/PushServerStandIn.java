/*
 * Wraps a child JVM running a server script. A daemon thread copies each line of the child's
 * merged output into a queue; expect consumes that queue, command writes a line to the child's
 * input, and stop ends the process. Because expect discards lines that do not match, tests must
 * expect lines in the order the server prints them. storeHost prepares the SQLite config the agent
 * reads.
 */
package com.brarivia;

import static org.junit.Assert.fail;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Runs stubs/PushServer.java on 127.0.0.1 at the agent's port and reads what it prints. */
class PushServerStandIn {
	private final Process process;
	private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();

	PushServerStandIn() throws Exception {
		// Uses the running JVM's own java launcher, and merges stderr so that error lines also
		// reach the queue.
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PushServer.java", "1885")
				.redirectErrorStream(true).start();
		Thread reader = new Thread() {
			@Override
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
					for (String line = in.readLine(); line != null; line = in.readLine())
						lines.add(line);
				} catch (Exception e) {
				}
			}
		};
		// A daemon thread, so it never keeps the test JVM alive; its loop ends when the process's
		// output closes.
		reader.setDaemon(true);
		reader.start();
		// Blocks until the server prints that it is listening, so no agent connects before it can
		// accept.
		expect("listening 1885");
	}

	/** Waits up to 20 s for the line, skipping others. */
	void expect(String line) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		for (long left; (left = end - System.currentTimeMillis()) > 0;) {
			// poll waits at most the remaining time and yields null on timeout, which never equals
			// line; the loop then runs out.
			String next = lines.poll(left, TimeUnit.MILLISECONDS);
			if (line.equals(next))
				return;
		}
		fail("stand-in did not print: " + line);
	}

	void command(String line) throws Exception {
		OutputStream out = process.getOutputStream();
		out.write((line + "\n").getBytes("UTF-8"));
		// Flushing sends the line at once instead of leaving it in a buffer.
		out.flush();
	}

	void stop() throws Exception {
		process.destroy();
		process.waitFor();
	}

	/** Stores the server address the agent reads, so it never looks up the address its code names. */
	static void storeHost(Context context, String host) {
		SQLiteDatabase db = context.openOrCreateDatabase("apns_config.db", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS config (name VARCHAR, val VARCHAR)");
		// Each call appends a row; earlier rows are not removed.
		db.execSQL("INSERT INTO config (name, val) VALUES (?, ?)", new Object[] { "serv_ip", host });
		db.close();
	}
}
