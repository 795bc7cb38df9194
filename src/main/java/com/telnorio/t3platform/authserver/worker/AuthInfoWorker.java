/*
 * Answers a session lookup. work reads a session id from the request map in the incoming info and
 * asks the shared SessionManager for its user. On success, it writes the user id and that user's
 * registration date back into the same map. The container holding the SessionManager arrives
 * through configure, so configure must run on a worker before work. createWorker returns a fresh,
 * unconfigured instance each time.
 */
package com.telnorio.t3platform.authserver.worker;

import com.telnorio.t3platform.authserver.SessionManager;
import com.telnorio.t3series.framework.ConfigurationException;
import com.telnorio.t3simpleserver.worker.AbstractWorker;
import com.telnorio.t3simpleserver.worker.ConfigParameterUtil;
import com.telnorio.t3simpleserver.worker.SingleInformationContainer;
import com.telnorio.t3simpleserver.worker.WorkerFactoryInterface;
import com.telnorio.t3simpleserver.worker.WorkerInterface;

import java.util.Date;
import java.util.Map;

public class AuthInfoWorker extends AbstractWorker implements WorkerFactoryInterface {
	/**
	 * Set only in configure and null until then.
	 */
	private SingleInformationContainer container;
	private static final String[] strings;

	@Override
	public void configure(final Map<String, ? extends Object> param) throws ConfigurationException {
		super.configure(param);
		container = ConfigParameterUtil.getInformationContainer(param);
	}

	@Override
	public Map<String, Object> work(final Map<String, Object> info) {

		// The request entry must be present and be a Map of strings; otherwise the cast or the
		// next get throws.
		final Map<String, String> request = (Map<String, String>) info.get(AuthInfoWorker.strings[4]);
		final String sessionId = request.get(AuthInfoWorker.strings[5]);
		// A missing or empty id fails at once without touching the SessionManager. The message
		// appends the id, so a null id shows up as the text null.
		if (sessionId == null || "".equals(sessionId)) {
			setSuccess(false);
			setResultCode(AuthInfoWorker.strings[3]);
			final String msg = AuthInfoWorker.strings[7] + sessionId;
			setResultMessage(msg);
			logger.warning(msg);
		} else {
			final SessionManager sessionManager = (SessionManager) container.getInformation(AuthInfoWorker.strings[8]);
			// A null user id from the SessionManager is treated as an unknown session and reported
			// with its own message.
			final String userId = sessionManager.getUserId(sessionId);

			if (userId == null) {
				setSuccess(false);
				setResultCode(AuthInfoWorker.strings[3]);
				final String msg = AuthInfoWorker.strings[1] + sessionId;
				setResultMessage(msg);
				logger.warning(msg);
			} else {
				// The registration date is looked up by user id, not by session id.
				final Date sessionTime = sessionManager.getRegisterDate(userId);
				setSuccess(true);
				setResultCode(AuthInfoWorker.strings[6]);
				// Results go into the caller's own info map, which is returned as it is.
				info.put(AuthInfoWorker.strings[2], userId);
				info.put(AuthInfoWorker.strings[0], sessionTime);
			}
		}

		return info;
	}

	@Override
	public WorkerInterface createWorker() {
		return new AuthInfoWorker();
	}

	// Restores an XOR-masked string constant
	private static String decode(final char[] arr) {
		for (int i = 0, l = arr.length, len = l; i < len; i++) {
			len = l;
			int keyChar = 0;
			switch (i % 5) {
			case 0:
				keyChar = 88;
				break;
			case 1:
				keyChar = 98;
				break;
			case 2:
				keyChar = 46;
				break;
			case 3:
				keyChar = 21;
				break;
			 default :
				keyChar = 15;
				break;
			}
			arr[i] = (char) (arr[i] ^ keyChar);
		}
		return new String(arr).intern();
	}

	private static char[] toChars(final String str) {
		final char[] arr = str.toCharArray();
		if (arr.length < 2) {
			arr[0] = (char) (arr[0] ^ 15);
		}
		return arr;
	}

	static {
		strings = new String[9];
		AuthInfoWorker.strings[0] = decode(toChars("4\015I|a\034\003Zp"));
		AuthInfoWorker.strings[1] = decode(toChars("\026\015\016fj+\021GzabB"));
		AuthInfoWorker.strings[2] = decode(toChars("-\021KgF<"));
		AuthInfoWorker.strings[3] = decode(toChars("1\014Xtc1\006}p|+\013A{"));
		AuthInfoWorker.strings[4] = decode(toChars(";\015@aj6\026]"));
		AuthInfoWorker.strings[5] = decode(toChars("+\007]ff7\014gq"));
		AuthInfoWorker.strings[6] = decode(toChars("7\011"));
		AuthInfoWorker.strings[7] = decode(toChars("\026\015\016fj+\021Gzax\013J//"));
		AuthInfoWorker.strings[8] = decode(toChars("+\007]ff7\014cta9\005Kg"));
	}
}
