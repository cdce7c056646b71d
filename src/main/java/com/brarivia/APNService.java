/*
 * Runs one worker thread that builds the agent, checks it every CHECK_MS and reconnects when it is
 * down or silent, then shuts it down once interrupted.
 */
package com.brarivia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps an APNSAgent connected to the push server. START (extras "ch" and "devId") makes the
 * agent on a worker thread, since finding the host may do a DNS lookup; a sticky restart without
 * an intent uses the stored channel and device id. stopService (STOP) shuts the agent down.
 */
public class APNService extends Service implements Runnable {
	/** How often the link is checked, and how long without a message (the server pings) counts as dead. */
	private static final long CHECK_MS = 10000;
	private static final long SILENCE_MS = 300000;

	private Thread _worker;
	private Intent _intent;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only the first start spawns the worker; the extras of later starts are ignored.
		if (_worker == null) {
			_intent = intent;
			_worker = new Thread(this, "apns-service");
			_worker.start();
		}
		return START_STICKY;
	}

	@Override
	public void run() {
		APNSAgent agent = _intent == null ? new APNSAgent(this)
				: new APNSAgent(this, _intent.getStringExtra("ch"), _intent.getStringExtra("devId"));
		// Time of the last doConnect. The silence check uses the later of this and the agent's ts,
		// so a fresh link gets the full SILENCE_MS.
		long connectedAt = 0;
		try {
			while (!Thread.interrupted()) {
				long now = System.currentTimeMillis();
				// Example: with ts 0 and a connect at time t, the agent is reconnected at the
				// first check after t + 300000.
				if (!agent.connected() || now - Math.max(agent.ts(), connectedAt) > SILENCE_MS) {
					agent.doConnect();
					connectedAt = now;
				}
				Thread.sleep(CHECK_MS);
			}
		} catch (InterruptedException e) {
		}
		agent.shutdown();
	}

	@Override
	public void onDestroy() {
		if (_worker != null) {
			// The interrupt wakes the worker's sleep, so the agent shuts down within one check.
			_worker.interrupt();
		}
		super.onDestroy();
	}
}
