/*
 * Checks a password change request and, when every check passes, replaces the new password in the
 * input map with its encrypted form. work reads the login ID, the current password, the new
 * password and its confirmation from the input map. It also reads a query result already placed in
 * the service map, whose first row holds the stored password hash at column IDX_PWD. The checks
 * run in a fixed order, and while the shared flag in AuthValidationResultProvider is 0 the first
 * failing check sets success to false with its message and returns.
 */
package com.telnorio.t3platform.authserver.worker;

import com.telnorio.t3platform.servicebus.internalserver.T3SimpleInternalServer;
import com.telnorio.t3series.util.SecurityUtil;
import com.telnorio.t3simpleserver.worker.AbstractWorker;
import com.telnorio.t3simpleserver.worker.WorkerFactoryInterface;
import com.telnorio.t3simpleserver.worker.WorkerInterface;

import java.util.List;
import java.util.Map;

/** 
 * 변경 패스워드를 입력받아 패스워드 검증을 수행하는 서비스
 */
public class ChangePasswordWorker extends AbstractWorker implements WorkerFactoryInterface {
	private static final String queryId;
	static final String IDENTIFIER_NEW_PWD, IDENTIFIER_RE_NEW_PWD;

	/**
	 * Column of the stored password hash within a row of the query result.
	 */
	private static final int IDX_PWD = 1;

	private static final String[] strings;

	static {
		// Fourteen slots are filled out of order, and all are set before strings is assigned; slot
		// 10 is the key of the query result.
		String[] buf = new String[14];

		buf[10] = decrypt(decrypt("i4\000+"));
		IDENTIFIER_RE_NEW_PWD = decrypt(decrypt("n:\032,V\1778$+L~\"\0338["));
		queryId = decrypt(decrypt("~0\030/\\y\000\007/M"));
		IDENTIFIER_NEW_PWD = decrypt(decrypt("c0\003\032^~&\003%Mi"));
		buf[0] = decrypt(decrypt("Z'\033$X-%\0259Lz:\006."));
		buf[1] = decrypt(decrypt("n=\025$Xh\023\025#Sh1"));
		buf[2] = decrypt(decrypt("x&\0218vi"));
		buf[3] = decrypt(decrypt("n=\025$Xh1"));
		buf[4] = decrypt(decrypt("n:\032>Zc!\007"));
		buf[5] = decrypt(decrypt("C:T:^~&\003%Mi"));
		buf[6] = decrypt(decrypt("]4\0079Hb'\0209\037i<\022,Z\177"));
		buf[7] = decrypt(decrypt("C:T?Lh'T.^y4"));
		buf[8] = decrypt(decrypt("}4\0079Hb'\020"));
		buf[9] = decrypt(decrypt("C:T?Lh'T#["));
		buf[11] = decrypt(decrypt("H;\0278F}!\035%Q-3\025#Sh1"));
		buf[12] = decrypt(decrypt("C:T9Jn=T?Lh'Nj"));
		buf[13] = decrypt(decrypt("C:T:^~&\003%Miu\027\"Zn>"));

		strings = buf;
	}

	@Override
	public WorkerInterface createWorker() {
		return new ChangePasswordWorker();
	}

	/**
	 * 1)사용자가 입력한 현재 패스워드가 조회된 데이터베이스의 패스워드와 일치하는지 확인한다.
	 * 2)패스워드 확인 값과 새 비밀번호 값이 일치하면 암호화된 새 비밀번호를 입력 맵에 설정한다.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Map<String, Object> work(Map<String, Object> serviceMap) {
		int flag = AuthValidationResultProvider.flag;
		
		final Map<String, Object> inputParamMap = (Map<String, Object>) serviceMap.get(strings[4]);

		// 입력한 패스워드
		final String loginId = (String) inputParamMap.get(strings[2]);
		final String password = (String) inputParamMap.get(strings[8]);
		final String newPassword = (String) inputParamMap.get(IDENTIFIER_NEW_PWD);
		final String newPasswordVerify = (String) inputParamMap.get(IDENTIFIER_RE_NEW_PWD);
		// The new password is encrypted before any check runs, so the hash exists even for
		// requests that fail; whether it is empty is tested later.
		final String encryptedPassword = SecurityUtil.encryptPassword(newPassword);

		Object queryResult = serviceMap.get(strings[10]);

		// A missing or empty query result fails with result code strings[1]; the later checks set
		// only a message and leave the result code untouched.
		if (queryResult == null) {
			setSuccess(false);
			setResultCode(strings[1]);
			String resultMessage = strings[7];

			setResultMessage(resultMessage);
			logger.warning(resultMessage);
			return serviceMap;
		}

		List queryResultList = (List) queryResult;
		if (queryResultList.size() < 1) {
			this.setSuccess(false);
			this.setResultCode(strings[1]);
			// The message for an empty result is strings[12] with the login ID appended.
			String resultMessage = new StringBuilder(strings[12]).append(loginId).toString();

			this.setResultMessage(resultMessage);
			logger.warning(resultMessage);
			return serviceMap;
		}

		// Only the first row is read, and any further rows are ignored.
		List oneRecord = (List) queryResultList.get(0);

		if (loginId == null || loginId.isEmpty()) {
			setSuccess(false);
			setResultMessage(strings[9]);
			logger.warning(strings[9]);

			// With flag 0 each failed check returns at this point. With a nonzero flag the run
			// goes on to the next check, and this first check also flips T3SimpleInternalServer.m.
			if (flag == 0)
				return serviceMap;
			T3SimpleInternalServer.m = !T3SimpleInternalServer.m;
		}

		if (password == null || password.isEmpty()) {
			setSuccess(false);
			setResultMessage(strings[5]);
			logger.warning(strings[5]);

			if (flag == 0)
				return serviceMap;
		}

		// The current password is compared against the stored hash through
		// SecurityUtil.checkPassword rather than by string equality.
		if (!SecurityUtil.checkPassword(password, (String) oneRecord.get(IDX_PWD))) {
			setSuccess(false);
			setResultMessage(strings[0]);
			logger.warning(strings[0]);

			if (flag == 0)
				return serviceMap;
		}

		if (encryptedPassword == null || encryptedPassword.isEmpty()) {
			setSuccess(false);
			setResultMessage(strings[11]);
			logger.warning(strings[11]);

			if (flag == 0)
				return serviceMap;
		}

		if (newPasswordVerify == null || newPasswordVerify.isEmpty()) {
			setSuccess(false);
			setResultMessage(strings[13]);
			logger.warning(strings[13]);

			if (flag == 0)
				return serviceMap;
		}

		// The confirmation is checked against the hash of the new password rather than against the
		// plain new password.
		if (!SecurityUtil.checkPassword(newPasswordVerify, encryptedPassword)) {
			setSuccess(false);
			setResultMessage(strings[6]);
			logger.warning(strings[6]);

			if (flag == 0)
				return serviceMap;
		}

		// Later stages read the hash from the input map under the same key that held the plain new
		// password.
		inputParamMap.put(IDENTIFIER_NEW_PWD, encryptedPassword);
		setSuccess(true);
		setResultCode(strings[3]);

		return serviceMap;
	}

	private static char[] decrypt(String input) {
		char[] buf = input.toCharArray();

		if (buf.length < 2)
			buf[0] ^= 63;

		return buf;
	}

	/**
	 * XORs each character with 13, 85, 116, 74 or 63, chosen by index modulo 5, then interns the
	 * result.
	 */
	private static String decrypt(char[] data) {
		int i = 0;
		for (int len = data.length; i < len; i++) {
			data[i] ^= i % 5 == 0 ? 13 : i % 5 == 1 ? 85 : i % 5 == 2 ? 116 : i % 5 == 3 ? 74 : 63;
		}

		return new String(data).intern();
	}

}
