/*
 * Logs a user in against a user table already placed in the entity. work takes the user id and
 * password from the login map and checks them against the first row of that table. On a match, it
 * derives an identity value through the shared interpreter and registers a session with the shared
 * SessionManager. On success, the row becomes a prefixed field map that also carries the identity
 * value, stored in the entity under resultKey; each failure sets success to false along with a
 * result code and message. The container holding both shared objects comes from configure, which
 * must run before work.
 */
package com.telnorio.t3platform.authserver.worker;

import com.telnorio.t3platform.authserver.SessionManager;
import com.telnorio.t3platform.authserver.UserIdentityValueInterpreter;
import com.telnorio.t3series.framework.ConfigurationException;
import com.telnorio.t3series.util.SecurityUtil;
import com.telnorio.t3simpleserver.worker.AbstractWorker;
import com.telnorio.t3simpleserver.worker.ConfigParameterUtil;
import com.telnorio.t3simpleserver.worker.SingleInformationContainer;
import com.telnorio.t3simpleserver.worker.WorkerFactoryInterface;
import com.telnorio.t3simpleserver.worker.WorkerInterface;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthLoginWorker extends AbstractWorker implements WorkerFactoryInterface {
	/**
	 * Set only in configure and null until then.
	 */
	private SingleInformationContainer container;
	private static final String queryId;
	private static final String resultKey;
	/**
	 * Prepended unchanged to each field name in the map built by arrangeUserData.
	 */
	public static final String PREFIX_USER_INFO;
	private static final String[] strings;

	@Override
	public WorkerInterface createWorker() {
		return new AuthLoginWorker();
	}

	@Override
	public void configure(final Map<String, ? extends Object> param) throws ConfigurationException {
		container = ConfigParameterUtil.getInformationContainer(param);
	}

	@Override
	public Map<String, Object> work(final Map<String, Object> entity) {

		// If the login map is missing, the next get throws NullPointerException.
		final Map<String, String> loginInfo = (Map<String, String>) entity.get(AuthLoginWorker.strings[11]);

		final String userId = loginInfo.get(AuthLoginWorker.strings[5]);
		final String password = loginInfo.get(AuthLoginWorker.strings[9]);

		final Object tableObj = entity.get(AuthLoginWorker.strings[10]);
		final Object metaObj = entity.get(AuthLoginWorker.strings[6]);

		// Both the table and its metadata must be present before any row is read; if either is
		// missing, the call ends with a warning.
		if (tableObj == null || metaObj == null) {
			setSuccess(false);
			setResultCode(AuthLoginWorker.strings[1]);
			final String msg = AuthLoginWorker.strings[12];
			setResultMessage(msg);
			logger.warning(msg);
			return entity;
		}

		final List<List<Object>> userDataTable = (List<List<Object>>) tableObj;
		final List<Object> userMeta = (List<Object>) metaObj;

		// An empty table means no matching user; it is logged at info level, not as a warning.
		if (userDataTable.size() < 1) {
			setSuccess(false);
			setResultCode(AuthLoginWorker.strings[1]);
			final String msg = AuthLoginWorker.strings[7];
			setResultMessage(msg);
			logger.info(msg);
			return entity;
		}

		// Only the first row counts: column 0 is compared with the requested user id, and column 1
		// is passed with the password to SecurityUtil.checkPassword.
		final List<Object> userData = userDataTable.get(0);
		final String resultUserId = (String) userData.get(0);
		final String resultPassword = (String) userData.get(1);

		// The comparison is case-sensitive and runs first, so an id mismatch never reaches
		// checkPassword.
		if (!userId.equals(resultUserId)) {
			setSuccess(false);
			setResultCode(AuthLoginWorker.strings[1]);
			final String msg = AuthLoginWorker.strings[4] + userId;
			setResultMessage(msg);
			logger.info(msg);
		} else if (!SecurityUtil.checkPassword(password, resultPassword)) {
			setSuccess(false);
			setResultCode(AuthLoginWorker.strings[1]);
			final String msg = AuthLoginWorker.strings[8] + userId;
			setResultMessage(msg);
			logger.info(msg);
		} else {
			final SessionManager sessionManager = (SessionManager) container.getInformation(AuthLoginWorker.strings[3]);
			final UserIdentityValueInterpreter interpreter = (UserIdentityValueInterpreter) container
			  .getInformation(AuthLoginWorker.strings[0]);
			// The identity value is built from the whole first row, kept in the session and also
			// returned to the caller.
			final String identityValue = interpreter.makeIdentityValue(userData);
			// The session is added under the user id and carries the id, the identity value and
			// the login time.
			final SessionManager.SessionResult sessionResult = sessionManager.addSession(userId, new Object[] {userId,
				identityValue, new Date() });
			// Only SUCCESS produces a result entity. On that path no result code is set here, and
			// the message is the enum's text.
			if (sessionResult == SessionManager.SessionResult.SUCCESS) {
				setSuccess(true);
				setResultMessage(sessionResult.toString());
				final Map<String, Object> resultEntity = arrangeUserData(userMeta, userDataTable);

				resultEntity.put(AuthLoginWorker.strings[2], identityValue);
				entity.put(AuthLoginWorker.resultKey, resultEntity);
			} else {
				setSuccess(false);
				setResultCode(AuthLoginWorker.strings[1]);
				setResultMessage(sessionResult.toString());
			}

		}

		return entity;
	}

	/**
	 * Pairs metadata field names with values from the first table row by position, stopping at the
	 * shorter of the two. For example, names [A, B, C] with row [x, null] loop over indexes 0 and
	 * 1: A is kept with x under PREFIX_USER_INFO + A, and B is skipped because its value is null.
	 * Names whose upper-cased form contains a constant are also skipped, and null or empty input
	 * returns an empty map.
	 */
	private Map<String, Object> arrangeUserData(final List<Object> userInfo,
	  final List<List<Object>> tableUserInfo) {
		final Map<String, Object> result = new HashMap<String, Object>();
		if (userInfo == null || tableUserInfo == null || tableUserInfo.size() < 1) {
			return result;
		}

		for (int index = 0, keySize = userInfo.size(), valSize = tableUserInfo.get(0).size(); index
		  < keySize && index < valSize; index++) {
			final Object fieldName = userInfo.get(index);
			final Object value = tableUserInfo.get(0).get(index);

			if (fieldName == null || value == null) {
				continue;
			}

			final String fieldNameStr = fieldName.toString().toUpperCase();
			if (fieldNameStr.contains(AuthLoginWorker.strings[13])) {
				continue;
			}
			// The key uses the field name as given, not its upper-cased form.
			result.put(new StringBuilder(AuthLoginWorker.PREFIX_USER_INFO).append(fieldName.toString()).toString(),
			  value);
		}

		return result;
	}

	// Restores an XOR-masked string constant
	private static String decode(final char[] arr) {
		// Same index-modulo-5 XOR as in the other classes, here with keys 107, 61, 8, 58 and 31.
		for (int i = 0, l = arr.length, len = l; i < len; i++) {
			len = l;
			int keyChar = 0;
			switch (i % 5) {
			case 0:
				keyChar = 107;
				break;
			case 1:
				keyChar = 61;
				break;
			case 2:
				keyChar = 8;
				break;
			case 3:
				keyChar = 58;
				break;
			 default :
				keyChar = 31;
				break;
			}
			arr[i] = (char) (arr[i] ^ keyChar);
		}
		return new String(arr).intern();
	}

	private static char[] toChars(final String str) {
		final char[] arr = str.toCharArray();
		// A one-character string gets an extra XOR with 31 first; an empty string throws
		// ArrayIndexOutOfBoundsException.
		if (arr.length < 2) {
			arr[0] = (char) (arr[0] ^ 31);
		}
		return arr;
	}

	static {
		queryId = decode(toChars("\030Xd_|\037h{_m"));
		PREFIX_USER_INFO = decode(toChars("\036NmH1"));
		resultKey = decode(toChars("\007RoSq9X{Os\037"));
		strings = new String[14];
		AuthLoginWorker.strings[0] = decode(toChars("\002YmTk\002Iqsq\037XzJm\016ImH"));
		AuthLoginWorker.strings[1] = decode(toChars("\007RoSq-\\aVz\017"));
		AuthLoginWorker.strings[2] = decode(toChars("\030X{Iv\004SA^"));
		AuthLoginWorker.strings[3] = decode(toChars("\030X{Iv\004SE[q\012ZmH"));
		AuthLoginWorker.strings[4] = decode(toChars("'RoSqK[iSs\016Y(\\p\031\035"));
		AuthLoginWorker.strings[5] = decode(toChars("\036NmHV\017"));
		AuthLoginWorker.strings[6] = decode(toChars("\010RdOr\005N"));
		AuthLoginWorker.strings[7] = decode(toChars("'RoSqK[iSs\016Y"));
		AuthLoginWorker.strings[8] = decode(toChars("'RoSqK[iSs\016Y(\\p\031\035"));
		AuthLoginWorker.strings[9] = decode(toChars("\033\\{Ih\004Ol"));
		AuthLoginWorker.strings[10] = decode(toChars("\017\\|["));
		AuthLoginWorker.strings[11] = decode(toChars("\010RfNz\005I{"));
		AuthLoginWorker.strings[12] = decode(toChars("%R(Ol\016O(^~\037\\"));
		AuthLoginWorker.strings[13] = decode(toChars(";|[iH$oL"));
	}
}
