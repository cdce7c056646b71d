/*
 * Drives the push agent and its service against a separate server process. Each test stores the
 * server address the agent reads and connects. It then alternates between expecting lines the
 * server prints and sending it commands. Robolectric supplies the Application, its recorded
 * broadcasts and the service lifecycle, and a fresh server process is started before every test
 * and stopped after it.
 */
package com.brarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class APNSAgentTest {
	private PushServerStandIn server;
	private Application app;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new PushServerStandIn();
	}

	@After
	public void stopServer() throws Exception {
		// Stopping the process after every test frees the port for the next test's server.
		server.stop();
	}

	@Test
	public void agentAnswersJoinPingAndNotification() throws Exception {
		PushServerStandIn.storeHost(app, "127.0.0.1");
		APNSAgent agent = new APNSAgent(app, "CH1", "dev1");
		// doConnect is called directly; the expected join line shows the agent sent its channel
		// and device id.
		agent.doConnect();
		server.expect("join CH1 dev1");
		assertTrue(agent.connected());
		server.command("ping");
		server.expect("pong");
		server.command("notify hello");
		server.expect("ack");
		// Only the last broadcast is checked, as the one the notify command produced.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent notification = sent.get(sent.size() - 1);
		assertEquals("com.apnsd.APNService.NOTIFICATION", notification.getAction());
		assertEquals("hello", notification.getStringExtra("data"));
		agent.shutdown();
		// The server reports the closed link, so shutdown must close the connection.
		server.expect("disconnected");
	}

	@Test
	public void redirectStoresTheAddressAndReconnects() throws Exception {
		PushServerStandIn.storeHost(app, "localhost");
		APNSAgent agent = new APNSAgent(app, "CH1", "dev1");
		agent.doConnect();
		server.expect("join CH1 dev1");
		// localhost is stored first so that the redirected address can be told apart in serv_ip.
		server.command("redirect 127.0.0.1");
		// The new link may join before the stand-in notices the old one closing.
		server.expect("join CH1 dev1");
		// The redirect must have been written to the config store that read_config reads.
		assertEquals("127.0.0.1", agent.read_config("serv_ip"));
		assertTrue(agent.connected());
		agent.shutdown();
	}

	@Test
	public void startedServiceConnectsAndRegistersUntilStopped() throws Exception {
		PushServerStandIn.storeHost(app, "127.0.0.1");
		Intent start = new Intent("com.brarivia.APNService.START").putExtra("ch", "CH600620").putExtra("devId", "d9");
		// startCommand(0, 1) delivers the START intent with its ch and devId extras, which the
		// join line must echo.
		ServiceController<APNService> service = Robolectric.buildService(APNService.class, start).create().startCommand(0, 1);
		server.expect("join CH600620 d9");
		// Destroying the service must end the connection, which the server reports as
		// disconnected.
		service.destroy();
		server.expect("disconnected");
	}
}
