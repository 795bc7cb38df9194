/*
 * Joins the URL-safe, unpadded Base64 of the user id and of a SecureRandom token with a dot. getID
 * checks only the shape and Base64 validity, not whether the token was ever issued.
 */
package com.telnorio.t3platform.authserver;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;

/**
 * Makes the session id of a user and reads the user id back from it.
 * A session id is the user id (Base64, URL alphabet) and a random token, joined by a dot.
 */
public class UserIdentityValueInterpreter {
	private static final char SEPARATOR = '.';
	private static final int TOKEN_BYTES = 24;
	/**
	 * 24 bytes is a multiple of 3, so unpadded Base64 gives exactly 24 / 3 * 4 = 32 characters.
	 */
	private static final int TOKEN_LENGTH = TOKEN_BYTES / 3 * 4;

	private final SecureRandom random = new SecureRandom();

	/**
	 * @param userRow the user's row, the user id first
	 * @return a new session id for the user
	 */
	public String makeIdentityValue(final List<Object> userRow) {
		if (userRow == null || userRow.isEmpty() || userRow.get(0) == null) {
			throw new IllegalArgumentException("no user id");
		}

		final String userId = userRow.get(0).toString();
		if (userId.isEmpty()) {
			throw new IllegalArgumentException("no user id");
		}

		final byte[] token = new byte[TOKEN_BYTES];
		random.nextBytes(token);

		final Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
		// The URL-safe alphabet has no dot, so the separator is the only dot in the result.
		return new StringBuilder(encoder.encodeToString(userId.getBytes(StandardCharsets.UTF_8))).append(SEPARATOR)
		  .append(encoder.encodeToString(token)).toString();
	}

	/**
	 * @param sessionId a session id made by makeIdentityValue
	 * @return the user id in the session id, null for null or a malformed one
	 */
	public String getID(final String sessionId) {
		if (sessionId == null) {
			return null;
		}

		final int index = sessionId.indexOf(SEPARATOR);
		// An index below 1 rejects a missing dot (-1) and an empty user part (0); for user bob the
		// id is Ym9i, a dot and exactly 32 token characters.
		if (index < 1 || sessionId.length() - index - 1 != TOKEN_LENGTH) {
			return null;
		}

		try {
			final Base64.Decoder decoder = Base64.getUrlDecoder();
			// Decoded only to reject an invalid token part; the result is discarded.
			decoder.decode(sessionId.substring(index + 1));
			final String userId = new String(decoder.decode(sessionId.substring(0, index)), StandardCharsets.UTF_8);
			return userId.isEmpty() ? null : userId;
		} catch (final IllegalArgumentException ex) {
			return null;
		}
	}
}
