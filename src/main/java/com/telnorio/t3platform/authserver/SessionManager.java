/*
 * Tracks one session per user in two maps kept in step: the session record by user, and the user
 * by session id. Every method is synchronized on the instance, so the two maps always change
 * together and lookups in either direction agree.
 */
package com.telnorio.t3platform.authserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the sessions of the logged-in users: one session per user, at most sessionLimit users at a time.
 * A session is {userId, identityValue (the session id), register date}.
 */
public class SessionManager {
	public enum SessionResult {
		SUCCESS, LIMIT_EXCEEDED, INVALID_SESSION, NOT_FOUND
	}

	private static final int IDX_USER_ID = 0;
	private static final int IDX_IDENTITY_VALUE = 1;
	private static final int IDX_REGISTER_DATE = 2;

	private final int sessionLimit;
	/**
	 * Invariant: each record's identity value maps back to the same user in usersBySession, and
	 * usersBySession holds no other keys.
	 */
	private final Map<String, Object[]> sessionsByUser = new HashMap<String, Object[]>();
	private final Map<String, String> usersBySession = new HashMap<String, String>();

	/**
	 * @param sessionLimit the most users logged in at a time; zero or less means no limit
	 */
	public SessionManager(final int sessionLimit) {
		this.sessionLimit = sessionLimit;
	}

	/**
	 * Registers the session of a user. A user who logs in again replaces the own session; a new user beyond the limit
	 * is refused.
	 */
	public synchronized SessionResult addSession(final String userId, final Object[] sessionInfo) {
		// Rejects records that are too short, name another user or hold wrong types; slot 2 must
		// exist, so three elements is the minimum.
		if (userId == null || sessionInfo == null || sessionInfo.length <= IDX_REGISTER_DATE
		  || !userId.equals(sessionInfo[IDX_USER_ID]) || !(sessionInfo[IDX_IDENTITY_VALUE] instanceof String)
		  || !(sessionInfo[IDX_REGISTER_DATE] instanceof Date)) {
			return SessionResult.INVALID_SESSION;
		}

		final String identityValue = (String) sessionInfo[IDX_IDENTITY_VALUE];
		final String owner = usersBySession.get(identityValue);
		// A session id already held by another user is refused, so one id never resolves to two
		// users.
		if (owner != null && !owner.equals(userId)) {
			return SessionResult.INVALID_SESSION;
		}

		final Object[] previous = sessionsByUser.get(userId);
		// The limit counts users, not logins: with a limit of 2 and users A and B present, A
		// logging in again succeeds while C gets LIMIT_EXCEEDED.
		if (previous == null && sessionLimit > 0 && sessionsByUser.size() >= sessionLimit) {
			return SessionResult.LIMIT_EXCEEDED;
		}
		if (previous != null) {
			// Drops the replaced session id so getUserId no longer resolves it.
			usersBySession.remove(previous[IDX_IDENTITY_VALUE]);
		}

		// Stores a copy so later changes to the caller's Date do not alter the record;
		// getRegisterDate copies again on the way out.
		final Date registerDate = new Date(((Date) sessionInfo[IDX_REGISTER_DATE]).getTime());
		sessionsByUser.put(userId, new Object[] { userId, identityValue, registerDate });
		usersBySession.put(identityValue, userId);
		return SessionResult.SUCCESS;
	}

	/**
	 * Checks that the session id is the current session of the user.
	 */
	public synchronized SessionResult validate(final String userId, final String sessionId) {
		if (userId == null || sessionId == null) {
			return SessionResult.INVALID_SESSION;
		}

		final Object[] session = sessionsByUser.get(userId);
		if (session == null) {
			return SessionResult.NOT_FOUND;
		}

		final byte[] expected = ((String) session[IDX_IDENTITY_VALUE]).getBytes(StandardCharsets.UTF_8);
		// MessageDigest.isEqual takes time that does not depend on where the bytes first differ,
		// unlike String.equals.
		if (!MessageDigest.isEqual(expected, sessionId.getBytes(StandardCharsets.UTF_8))) {
			return SessionResult.INVALID_SESSION;
		}
		return SessionResult.SUCCESS;
	}

	/**
	 * @return the user of the session, null if there is none
	 */
	public synchronized String getUserId(final String sessionId) {
		if (sessionId == null) {
			return null;
		}
		return usersBySession.get(sessionId);
	}

	/**
	 * @return when the user's session was registered, null if the user has none
	 */
	public synchronized Date getRegisterDate(final String userId) {
		if (userId == null) {
			return null;
		}

		final Object[] session = sessionsByUser.get(userId);
		if (session == null) {
			return null;
		}
		return new Date(((Date) session[IDX_REGISTER_DATE]).getTime());
	}

	/**
	 * Removes the session of the user.
	 */
	public synchronized SessionResult removeSession(final String userId) {
		if (userId == null) {
			return SessionResult.NOT_FOUND;
		}

		final Object[] session = sessionsByUser.remove(userId);
		if (session == null) {
			return SessionResult.NOT_FOUND;
		}
		usersBySession.remove(session[IDX_IDENTITY_VALUE]);
		return SessionResult.SUCCESS;
	}
}
