/*
 * Checks the AuthServer services over TCP through the shared test bus: login and the fields it
 * returns, validation of user sessions and of server names, session info, logout, password change,
 * stored users and the session limit. Tests that change users first make their own with time-based
 * ids, so runs do not clash in the shared user database. The limit test starts a second bus of its
 * own and stops it at the end.
 */
package com.telnorio.t3platform.authserver;

import static com.telnorio.t3platform.TestBus.contents;
import static com.telnorio.t3platform.TestBus.login;
import static com.telnorio.t3platform.TestBus.map;
import static com.telnorio.t3platform.TestBus.result;
import static com.telnorio.t3platform.TestBus.send;
import static com.telnorio.t3platform.TestBus.success;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnorio.t3platform.TestBus;
import com.telnorio.t3platform.common.ApplicationConstants;
import com.telnorio.t3platform.servicebus.ServiceBus;
import com.telnorio.t3series.util.SecurityUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AuthServerTest {

	private static Map<String, Object> auth(String service, String session, Object... contents) throws Exception {
		return send("AuthServer", service, session, map(contents));
	}

	/** Stores two new users, with the passwords pa and pw; gives their ids. */
	private static String[] newUsers() throws Exception {
		// nanoTime makes the ids unique per call, and the suffixes a and b tell the two users
		// apart.
		String id = "u" + System.nanoTime();
		// SetUsers needs a session, so a fresh admin login is passed. Neither user gives an email,
		// and only the second gives a name.
		Map<String, Object> answer = auth("SetUsers", login(), "users",
				List.of(map("USER_ID", id + "a", "PASSWORD", "pa"), map("USER_ID", id + "b", "PASSWORD", "pw", "USER_NAME", "Bee")));
		assertTrue(success(answer), String.valueOf(result(answer)));
		return new String[] { id + "a", id + "b" };
	}

	@SuppressWarnings("unchecked")
	private static String session(Map<String, Object> loginAnswer) {
		return (String) ((Map<String, Object>) contents(loginAnswer).get("loginResult")).get("sessionId");
	}

	@Test
	@SuppressWarnings("unchecked")
	void loginGivesSessionAndFieldsWithoutPassword() throws Exception {
		Map<String, Object> answer = auth("Login", null, "userId", "admin", "password", "admin");
		Map<String, Object> user = (Map<String, Object>) contents(answer).get("loginResult");
		assertNotNull(user.get("sessionId"));
		assertEquals("admin", user.get("user.USER_ID"));
		// No key may contain PASSWORD in any letter case.
		assertTrue(user.keySet().stream().noneMatch(key -> key.toUpperCase().contains("PASSWORD")), user.toString());
		assertFalse(success(auth("Login", null, "userId", "admin", "password", "wrong")));
		assertFalse(success(auth("Login", null, "userId", "nobody", "password", "admin")));
	}

	@Test
	@SuppressWarnings("unchecked")
	void validateGivesUserOfSessionOrIdOfServer() throws Exception {
		String session = login();
		Map<String, Object> valid = contents(auth("AuthValidate", null, "sessionId", session));
		assertEquals("admin", ((Map<String, Object>) valid.get("authResult")).get("userId"));
		assertFalse(success(auth("AuthValidate", null, "sessionId", "YWRtaW4.madeup")));
		// The serverName path is the one the core uses for InternalConnectChannel callers;
		// NoServer is refused.
		Map<String, Object> server = contents(auth("AuthValidate", null, "serverName", "BillingServer"));
		assertEquals("BillingServer", ((Map<String, Object>) server.get("authResult")).get("serverId"));
		assertFalse(success(auth("AuthValidate", null, "serverName", "NoServer")));
	}

	@Test
	void infoGivesUserAndLoginTimeOfSession() throws Exception {
		String session = login();
		// The session is sent twice: as identity for the bus's gate and as the content being asked
		// about.
		Map<String, Object> info = contents(auth("AuthInfo", session, "sessionId", session));
		assertEquals("admin", info.get("userId"));
		assertTrue(info.get("loginDate") instanceof Date);
		// An empty session id and an unknown one both fail.
		assertFalse(success(auth("AuthInfo", session, "sessionId", "")));
		assertFalse(success(auth("AuthInfo", session, "sessionId", "YWRtaW4.unknown")));
	}

	@Test
	void logoutEndsSessionAndGateRefusesItAfterwards() throws Exception {
		String[] users = newUsers();
		String replaced = session(auth("Login", null, "userId", users[0], "password", "pa"));
		String session = session(auth("Login", null, "userId", users[0], "password", "pa"));
		// A second login of the same user replaces the first session, so logging out the replaced
		// session fails while the new one stays valid.
		assertFalse(success(auth("Logout", session, "sessionId", replaced)), "only the user's current session logs out");
		assertTrue(success(auth("AuthValidate", null, "sessionId", session)));
		assertTrue(success(auth("Logout", session, "sessionId", session)));
		assertFalse(success(auth("AuthValidate", null, "sessionId", session)));
		// After logout, the bus's own gate refuses the session before AuthInfo runs, giving the
		// core's reason "not authorized for AuthServer".
		assertTrue(((String) result(auth("AuthInfo", session, "sessionId", session)).get("resultMessage")).contains("not authorized"));
	}

	@Test
	void changePasswordChecksCurrentAndConfirmation() throws Exception {
		String id = newUsers()[1];
		String session = session(auth("Login", null, "userId", id, "password", "pw"));
		// In turn: a wrong current password fails, a confirmation that differs fails, a matching
		// one succeeds, and then only the new password logs in.
		assertFalse(success(auth("ChangePassword", session, "userId", id, "password", "bad", "newPassword", "new", "confirmPassword", "new")));
		assertFalse(success(auth("ChangePassword", session, "userId", id, "password", "pw", "newPassword", "new", "confirmPassword", "other")));
		assertTrue(success(auth("ChangePassword", session, "userId", id, "password", "pw", "newPassword", "new", "confirmPassword", "new")));
		assertFalse(success(auth("Login", null, "userId", id, "password", "pw")));
		assertTrue(success(auth("Login", null, "userId", id, "password", "new")));
	}

	@Test
	void setUsersStoresHashedPasswordsAndRefusesUsersWithout() throws Exception {
		String[] users = newUsers();
		assertTrue(success(auth("Login", null, "userId", users[0], "password", "pa")));
		assertTrue(success(auth("Login", null, "userId", users[1], "password", "pw")));
		// Opens the H2 user database under the config path directly to see what SetUsers stored.
		try (Connection db = DriverManager.getConnection("jdbc:h2:" + ApplicationConstants.getConfigPath() + "auth/db/users");
				PreparedStatement query = db.prepareStatement("SELECT PASSWORD, EMAIL FROM USERS WHERE USER_ID = ?")) {
			query.setString(1, users[0]);
			ResultSet row = query.executeQuery();
			assertTrue(row.next());
			assertNotEquals("pa", row.getString(1));
			// The stored value differs from the plain password yet SecurityUtil.checkPassword
			// accepts it, so a hash is stored; a missing email is stored as an empty string.
			assertTrue(SecurityUtil.checkPassword("pa", row.getString(1)));
			assertEquals("", row.getString(2));
		}
		assertFalse(success(auth("SetUsers", login(), "users", List.of())));
		String id = "u" + System.nanoTime();
		// An empty user list and a user without a password are both refused, and that user cannot
		// log in afterwards.
		assertFalse(success(auth("SetUsers", login(), "users", List.of(map("USER_ID", id)))));
		assertFalse(success(auth("Login", null, "userId", id, "password", id)));
	}

	@Test
	void sessionLimitRefusesSecondConcurrentUser() throws Exception {
		String[] users = newUsers();
		// The auth target points at LimitAuthServer, so this bus's auth checks go to it. Its
		// config is auth, as for the shipped server, and users made through the shared bus are
		// expected to log in here.
		ServiceBus limited = TestBus.start("<servicebus><port>0</port><targets><target name=\"auth\">LimitAuthServer</target></targets>"
				+ "<server name=\"LimitAuthServer\" factory=\"com.telnorio.t3platform.authserver.AuthServerFactory\" identity=\"limit\">"
				+ "<config>auth</config><sessionLimit>1</sessionLimit></server></servicebus>");
		try {
			assertTrue(success(send(limited.getPort(), "LimitAuthServer", "Login", null, map("userId", users[0], "password", "pa"))));
			Map<String, Object> second = send(limited.getPort(), "LimitAuthServer", "Login", null, map("userId", users[1], "password", "pw"));
			assertFalse(success(second));
			// With the first user's session still live, a second user is refused with
			// LIMIT_EXCEEDED.
			assertEquals("LIMIT_EXCEEDED", result(second).get("resultMessage"));
		} finally {
			// Stopped in finally so its port and threads are released even when an assertion
			// fails.
			limited.stop();
		}
	}
}
