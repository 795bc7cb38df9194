/*
 * Ends a session. work reads a session id from the logout map and derives a user id from it
 * through the shared interpreter. It removes that user's session only when the derived id equals
 * the one the SessionManager holds for the session. configure supplies the container with both
 * shared objects and must run before work; each createWorker call returns an unconfigured
 * instance.
 */
package com.telnorio.t3platform.authserver.worker;

import com.telnorio.t3platform.authserver.SessionManager;
import com.telnorio.t3platform.authserver.UserIdentityValueInterpreter;
import com.telnorio.t3series.framework.ConfigurationException;
import com.telnorio.t3simpleserver.worker.AbstractWorker;
import com.telnorio.t3simpleserver.worker.ConfigParameterUtil;
import com.telnorio.t3simpleserver.worker.SingleInformationContainer;
import com.telnorio.t3simpleserver.worker.WorkerFactoryInterface;
import com.telnorio.t3simpleserver.worker.WorkerInterface;

import java.util.Map;

public class AuthLogoutWorker extends AbstractWorker implements WorkerFactoryInterface {
	/**
	 * Set only in configure and null until then.
	 */
	private SingleInformationContainer container;
	private static final String[] strings;

	@Override
	public WorkerInterface createWorker() {
		return new AuthLogoutWorker();
	}

	@Override
	public void configure(final Map<String, ? extends Object> param) throws ConfigurationException {
		container = ConfigParameterUtil.getInformationContainer(param);
	}

	@Override
	public Map<String, Object> work(final Map<String, Object> info) {

		// If the logout map is missing, the next get throws NullPointerException.
		final Map<String, String> logoutInfo = (Map<String, String>) info.get(AuthLogoutWorker.strings[4]);
		final String sessionId = logoutInfo.get(AuthLogoutWorker.strings[0]);

		// Blank ids, including ones made only of spaces, fail before any lookup, and this path
		// sets no result code.
		if (sessionId == null || "".equals(sessionId.trim())) {
			setSuccess(false);
			final String msg = AuthLogoutWorker.strings[5];
			setResultMessage(msg);
			logger.warning(msg);
			return info;
		}

		final UserIdentityValueInterpreter interpreter = (UserIdentityValueInterpreter) container.getInformation(AuthLogoutWorker.strings[6]);
		// The user id is derived from the session id itself, so the next check ties it to the
		// SessionManager's record.
		final String userId = interpreter.getID(sessionId);

		final SessionManager sessionManager = (SessionManager) container.getInformation(AuthLogoutWorker.strings[1]);
		// Both sources must agree. A null derived id, an unknown session or a different stored
		// user all fail with the same message as a blank id.
		if (userId == null || !userId.equals(sessionManager.getUserId(sessionId))) {
			setSuccess(false);
			setResultCode(AuthLogoutWorker.strings[3]);
			final String msg = AuthLogoutWorker.strings[5];
			setResultMessage(msg);
			logger.warning(msg);
			return info;
		}

		// Removal is requested by user id rather than by session id.
		final SessionManager.SessionResult result = sessionManager.removeSession(userId);

		// Any result other than SUCCESS is reported, with its text as the message, and logged as a
		// warning.
		if (result != SessionManager.SessionResult.SUCCESS) {
			setSuccess(false);
			setResultCode(AuthLogoutWorker.strings[3]);
			setResultMessage(result.toString());
			logger.warning(result.toString());
		} else {
			setSuccess(true);
			setResultCode(AuthLogoutWorker.strings[2]);
		}

		return info;
	}

	// Restores an XOR-masked string constant
	private static String decode(final char[] arr) {
		// Same index-modulo-5 XOR as in the other classes, here with keys 27, 67, 14, 62 and 42.
		for (int i = 0, l = arr.length, len = l; i < len; i++) {
			len = l;
			int keyChar = 0;
			switch (i % 5) {
			case 0:
				keyChar = 27;
				break;
			case 1:
				keyChar = 67;
				break;
			case 2:
				keyChar = 14;
				break;
			case 3:
				keyChar = 62;
				break;
			 default :
				keyChar = 42;
				break;
			}
			arr[i] = (char) (arr[i] ^ keyChar);
		}
		return new String(arr).intern();
	}

	private static char[] toChars(final String str) {
		final char[] arr = str.toCharArray();
		// A one-character string gets an extra XOR with 42 first; an empty string throws
		// ArrayIndexOutOfBoundsException.
		if (arr.length < 2) {
			arr[0] = (char) (arr[0] ^ 42);
		}
		return arr;
	}

	static {
		strings = new String[7];
		AuthLogoutWorker.strings[0] = decode(toChars("h&}MCt-GZ"));
		AuthLogoutWorker.strings[1] = decode(toChars("h&}MCt-C_Dz$kL"));
		AuthLogoutWorker.strings[2] = decode(toChars("w,iYO\177\014{J"));
		AuthLogoutWorker.strings[3] = decode(toChars("w,iQ_o\005oWF~'"));
		AuthLogoutWorker.strings[4] = decode(toChars("x,`JOu7}"));
		AuthLogoutWorker.strings[5] = decode(toChars("R-x_Fr'.MOh0gQD"));
		AuthLogoutWorker.strings[6] = decode(toChars("r'kP^r7wwDo&|NX~7kL"));
	}
}
