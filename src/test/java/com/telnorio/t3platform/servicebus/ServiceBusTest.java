/*
 * Runs end-to-end tests of the service bus over TCP. Most tests use the shared bus from TestBus;
 * others start extra buses from the MINIMAL configuration, each holding one auth server under a
 * chosen name, and stop them again. The tests cover start and stop, failure answers for unknown
 * targets and services, forwarding to servers saved in the registry database, the session gate,
 * worker failures and the event log. Tests that count event rows compare against a count taken
 * first, because the shared bus keeps the rows of every test.
 */
package com.telnorio.t3platform.servicebus;

import static com.telnorio.t3platform.TestBus.bus;
import static com.telnorio.t3platform.TestBus.contents;
import static com.telnorio.t3platform.TestBus.eventRows;
import static com.telnorio.t3platform.TestBus.login;
import static com.telnorio.t3platform.TestBus.map;
import static com.telnorio.t3platform.TestBus.result;
import static com.telnorio.t3platform.TestBus.send;
import static com.telnorio.t3platform.TestBus.success;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnorio.t3platform.TestBus;
import com.telnorio.t3platform.message.MessageOperator;
import com.telnorio.t3platform.servicebus.internalserver.registryserver.RegistryServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ServiceBusTest {
	/**
	 * %1$s appears twice, so String.format(MINIMAL, "StopAuthServer") names both the server and
	 * the target of "auth" StopAuthServer. Port 0 gives each extra bus its own free port, which
	 * the tests read back through getPort.
	 */
	private static final String MINIMAL = "<servicebus><port>0</port><targets><target name=\"auth\">%1$s</target></targets>"
			+ "<server name=\"%1$s\" factory=\"com.telnorio.t3platform.authserver.AuthServerFactory\" identity=\"far\">"
			+ "<config>auth</config></server></servicebus>";

	@Test
	void startsWithEveryServerAndStopsCleanly() throws Exception {
		// The shared bus lists its registered server ids in name order.
		assertEquals("[AuthServer, BillingServer, LicenseServer, RegistryServer, UIProxyServer]",
				bus().getRegisteredServerIds().toString());
		ServiceBus other = TestBus.start(String.format(MINIMAL, "StopAuthServer"));
		int port = other.getPort();
		// A successful connection proves the extra bus listens. After stop, the same port must
		// refuse, which shows as an IOException.
		new Socket("localhost", port).close();
		other.stop();
		assertThrows(IOException.class, () -> new Socket("localhost", port).close());
	}

	@Test
	void routesOverTcpAndAnswersFailuresForUnknownTargets() throws Exception {
		assertTrue(success(send("AuthServer", "Login", null, map("userId", "admin", "password", "admin"))));
		// A target that no bus knows gets a failure answer rather than an exception, and its
		// message names the missing target.
		Map<String, Object> unknownServer = send("NoServer", "Login", null, map());
		assertFalse(success(unknownServer));
		assertTrue(((String) result(unknownServer).get("resultMessage")).contains("NoServer"));
		String session = login();
		Map<String, Object> unknownService = send("AuthServer", "NoService", session, map());
		assertFalse(success(unknownService));
		// An unknown service on a known server is answered by that server, as the FROM field
		// shows.
		assertEquals("AuthServer", unknownService.get(MessageOperator.FROM));
		assertTrue(success(send("AuthServer", "AuthInfo", session, map("sessionId", session))));
	}

	@Test
	void forwardsToRegisteredServersAndDropsUnreachableOnes() throws Exception {
		ServiceBus far = TestBus.start(String.format(MINIMAL, "FarAuthServer"));
		int deadPort;
		// Opening and at once closing a socket on port 0 yields a port that nothing listens on,
		// for a registry entry that cannot be reached.
		try (ServerSocket closed = new ServerSocket(0)) {
			deadPort = closed.getLocalPort();
		}
		try {
			assertTrue(RegistryServer.RegistryDatabaseWorker.save("FarAuthServer", "far", "localhost", far.getPort()));
			assertTrue(RegistryServer.RegistryDatabaseWorker.save("DeadServer", "dead", "localhost", deadPort));
			ServiceBus near = TestBus.start(String.format(MINIMAL, "NearAuthServer"));
			// The near bus starts after both entries are saved: it knows the reachable far server
			// but not the dead one.
			assertEquals("FarAuthServer", near.getServerID("FarAuthServer"));
			assertNull(near.getServerID("DeadServer"));
			Map<String, Object> answer = send(near.getPort(), "FarAuthServer", "Login", null,
					map("userId", "admin", "password", "admin"));
			assertTrue(success(answer));
			// FROM names the far server, so the request sent to the near bus's port was forwarded
			// to the far bus.
			assertEquals("FarAuthServer", answer.get(MessageOperator.FROM));
			far.stop();
			Map<String, Object> unreachable = send(near.getPort(), "FarAuthServer", "Login", null,
					map("userId", "admin", "password", "admin"));
			assertFalse(success(unreachable));
			// Once the far bus stops, the forwarded request fails, yet the answer still carries
			// the far server's name.
			assertEquals("FarAuthServer", unreachable.get(MessageOperator.FROM));
			near.stop();
			// Listening on the dead port makes DeadServer reachable again. A null here therefore
			// means its entry was removed from the database, not that it is still unreachable.
			try (ServerSocket alive = new ServerSocket(deadPort)) {
				ServiceBus again = TestBus.start(String.format(MINIMAL, "AgainAuthServer"));
				assertNull(again.getServerID("DeadServer"), "the unreachable entry was dropped from the database");
				again.stop();
			}
		} finally {
			// Removing both entries in finally keeps them out of buses that later tests start.
			// DeadServer is removed even where the bus has already dropped it.
			RegistryServer.RegistryDatabaseWorker.remove("FarAuthServer");
			RegistryServer.RegistryDatabaseWorker.remove("DeadServer");
		}
	}

	@Test
	void gateRefusesWithoutSessionAndServesWithOne() throws Exception {
		// A made-up session id with no session is refused, and the failure message says "not
		// authorized".
		Map<String, Object> refused = send("AuthServer", "AuthInfo", null, map("sessionId", "made.up"));
		assertFalse(success(refused));
		assertTrue(((String) result(refused).get("resultMessage")).contains("not authorized"));
		String session = login();
		assertTrue(success(send("AuthServer", "AuthInfo", session, map("sessionId", session))));
	}

	@Test
	void workerFailureNamesServerAndService() throws Exception {
		// Passing a string where SetUsers takes a list makes its worker fail, and the failure text
		// must name both the server and the service.
		Map<String, Object> answer = send("AuthServer", "SetUsers", login(), map("users", "not a list"));
		assertFalse(success(answer));
		String message = (String) result(answer).get("resultMessage");
		assertTrue(message.contains("AuthServer") && message.contains("SetUsers"), message);
	}

	@Test
	void eventLogListsOneRowPerCall() throws Exception {
		String session = login();
		int before = eventRows("LicenseServer", "ValidateLicense", session).size();
		// Calls sent without a session are still logged, one row each, so two calls add exactly
		// two rows.
		send("LicenseServer", "ValidateLicense", null, map());
		send("LicenseServer", "ValidateLicense", null, map());
		List<List<Object>> rows = eventRows("LicenseServer", "ValidateLicense", session);
		assertEquals(before + 2, rows.size());
		// GetEventLog answers the column names in this order, and the row indexes below follow it:
		// 0 is the server, 2 and 3 the start and end dates, 4 and 5 the input and output sizes.
		assertEquals(List.of("SERVER_ID", "SERVICE_ID", "START_DATE", "END_DATE", "INPUT_SIZE", "OUTPUT_SIZE"),
				contents(send("LicenseServer", "GetEventLog", session, map())).get("columns"));
		List<Object> row = rows.get(rows.size() - 1);
		assertEquals("LicenseServer", row.get(0));
		// A row's end date is never earlier than its start date, and both sizes are above zero.
		assertFalse(((Date) row.get(3)).before((Date) row.get(2)));
		assertTrue((Integer) row.get(4) > 0 && (Integer) row.get(5) > 0);
	}
}
