/*
 * Encrypts password values anywhere inside the request body. work takes the body map under mapKey,
 * and modify walks it. Each entry whose upper-cased key contains IDENTIFIER_PWD1 or
 * IDENTIFIER_PWD2 and holds a String has its value replaced by SecurityUtil.encryptPassword. Any
 * other value goes to treat, which recurses into nested maps and collections. Values change in
 * place through Map.Entry.setValue, so the caller's own maps are modified.
 */
package com.telnorio.t3platform.authserver.worker;

import com.telnorio.t3series.util.SecurityUtil;
import com.telnorio.t3simpleserver.worker.AbstractWorker;
import com.telnorio.t3simpleserver.worker.WorkerFactoryInterface;
import com.telnorio.t3simpleserver.worker.WorkerInterface;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * 본 서비스는 패스워드만을 암호화하는 서비스이다. <br/>
 */
public class PasswordEncryptWorker extends AbstractWorker implements WorkerFactoryInterface {
	static final String IDENTIFIER_PWD1 = decrypt(decrypt("VYQ6\035IJF"));
	static final String IDENTIFIER_PWD2 = decrypt(decrypt("VOF"));

	private static final String mapKey;

	@Override
	public WorkerInterface createWorker() {
		return new PasswordEncryptWorker();
	}

	/**
	 * 입력한 패스워드 변수를 암호화하여 다시 맵에 담는다.
	 * 하위 맵과 컬렉션에 들어 있는 패스워드 변수도 함께 암호화한다.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Map<String, Object> work(final Map<String, Object> serviceMap) {
		// The body must be a map; a null here makes modify throw NullPointerException at entrySet.
		Map<String, Object> subBody = (Map<String, Object>) serviceMap.get(mapKey);

		modify(subBody);

		return serviceMap;
	}

	@SuppressWarnings("unchecked")
	private void modify(Map<String, Object> mapObj) {
		final int flag = AuthValidationResultProvider.flag;
		Iterator<Map.Entry<String, Object>> iter = mapObj.entrySet().iterator();

		// The loop alternates a hasNext check with a step that takes the next entry. With flag 0
		// it starts on the check, so an empty map ends at once, while a nonzero flag starts by
		// taking an entry.
		for (boolean loop = flag != 0;; loop = !loop) {
			if (!loop) {
				if (!iter.hasNext()) {
					break;
				}
			} else {
				Map.Entry<String, Object> entry = iter.next();
				Object value = null;

				if (entry != null) {
					String key = entry.getKey();

					if (key != null || flag != 0) {
						// Matching upper-cases the key and looks for either identifier as a
						// substring.
						if (loop && (key.toUpperCase().contains(IDENTIFIER_PWD1) || key.toUpperCase().contains(IDENTIFIER_PWD2))) {
							value = entry.getValue();

							if (value instanceof String) {
								entry.setValue(SecurityUtil.encryptPassword(value.toString()));
								continue;
							}
						}

						// A matching key whose value is not a String, such as a nested map, is
						// still passed on to treat.
						if (value == null) {
							value = entry.getValue();
						}

						treat(value);

						continue;
					}
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void modify(Collection<Object> collectionObj) {
		int flag = AuthValidationResultProvider.flag;
		Iterator<Object> iter = collectionObj.iterator();

		// Same alternation as the map version; continue still runs the toggle, so the next pass is
		// a hasNext check.
		for (boolean loop = flag != 0;; loop = !loop) {
			if (!loop) {
				if (!iter.hasNext()) {
					break;
				}
				continue;
			}
			// Plain strings inside a collection are never encrypted; only maps within it are
			// searched for password keys.
			treat(iter.next());
		}
	}

	private void treat(Object subObject) {
		if (subObject == null) {
			return;
		}

		if (subObject instanceof Collection) {
			modify((Collection<Object>) subObject);

			// With flag 0 a collection is not also tested as a map.
			if (AuthValidationResultProvider.flag == 0)
				return;
		}

		if (subObject instanceof Map) {
			modify((Map<String, Object>) subObject);
		}
	}

	private static char[] decrypt(String input) {
		char[] buf = input.toCharArray();

		if (buf.length < 2)
			buf[0] ^= 74;

		return buf;
	}

	private static String decrypt(char[] data) {
		int i = 0;
		for (int len = data.length; i < len; i++) {
			// Key cycle of 6, 24, 2, 101 and 74, chosen by index modulo 5.
			data[i] ^= i % 5 == 0 ? 6 : i % 5 == 1 ? 24 : i % 5 == 2 ? 2 : i % 5 == 3 ? 101 : 74;
		}

		return new String(data).intern();
	}

	static {
		mapKey = decrypt(decrypt("ewl\021/hlq"));
	}
}
