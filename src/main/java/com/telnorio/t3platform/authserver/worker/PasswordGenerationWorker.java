/*
 * Copies a source entry to a target key wherever the target is absent, through the body map and
 * its nested maps and collections. work takes the body under strings[3]. gen on a map first does
 * the copy and logs the copied value. Then, unless a copy has just happened while the shared flag
 * is 0, it hands each value to treat, which sends nested collections and maps back to the matching
 * gen overload.
 */
package com.telnorio.t3platform.authserver.worker;

import com.telnorio.t3simpleserver.worker.AbstractWorker;
import com.telnorio.t3simpleserver.worker.WorkerFactoryInterface;
import com.telnorio.t3simpleserver.worker.WorkerInterface;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * 원본 키의 값이 있고 대상 키가 없으면 원본 값을 대상 키에 복사한다.
 * 하위 맵과 컬렉션도 같은 방식으로 처리한다. <br/>
 */
public class PasswordGenerationWorker extends AbstractWorker implements WorkerFactoryInterface {
	private static final String[] strings = new String[] { decrypt(decrypt("30bP \033!$A4\004&s^'\023ub^'W")), decrypt(decrypt("\"\006Ac\012>\021")), decrypt(decrypt("'\024Wb\0028\007@")), decrypt(decrypt("\024:jE0\031!w")) };

	@Override
	public WorkerInterface createWorker() {
		return new PasswordGenerationWorker();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> work(final Map<String, Object> serviceMap) {
		Map<String, Object> subBody = (Map<String, Object>) serviceMap.get(strings[3]);

		gen(subBody);

		return serviceMap;
	}

	@SuppressWarnings("unchecked")
	private void gen(Map<String, Object> mapObj) {
		int flag = AuthValidationResultProvider.flag;

		// A target key that is already present, even one mapped to null, is left unchanged; a
		// source mapped to null copies null.
		if (mapObj.containsKey(strings[1]) && !mapObj.containsKey(strings[2])) {
			Object value = mapObj.get(strings[1]);

			// The log line is strings[0] followed by the text of the copied value.
			logger.info(new StringBuilder(strings[0]).append(value).toString());

			mapObj.put(strings[2], value);

			// With flag 0 a map that received a copy is not searched further, so maps nested below
			// it keep their missing targets.
			if (flag == 0) {
				return;
			}
		}

		Iterator<Map.Entry<String, Object>> iter = mapObj.entrySet().iterator();

		// The loop alternates a hasNext check with a step that treats the next value; flag 0
		// starts on the check, so an empty map ends at once.
		for (boolean loop = flag != 0;; loop = !loop) {
			if (!loop) {
				if (!iter.hasNext()) {
					break;
				}
			} else {
				treat(iter.next().getValue());
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void gen(Collection<Object> collectionObj) {
		int flag = AuthValidationResultProvider.flag;
		Iterator<Object> iter = collectionObj.iterator();

		for (boolean loop = flag != 0;; loop = !loop) {
			if (!loop) {
				if (!iter.hasNext()) {
					break;
				}
			} else {
				treat(iter.next());
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void treat(Object subObject) {
		if (subObject == null) {
			return;
		}

		if (subObject instanceof Collection) {
			gen((Collection<Object>) subObject);

			// With flag 0 a collection returns after being walked and is not also tested as a map.
			if (AuthValidationResultProvider.flag == 0)
				return;
		}

		if (subObject instanceof Map) {
			gen((Map<String, Object>) subObject);
		}
	}

	private static char[] decrypt(String input) {
		char[] buf = input.toCharArray();

		if (buf.length < 2)
			buf[0] ^= 85;

		return buf;
	}

	private static String decrypt(char[] data) {
		int i = 0;
		for (int len = data.length; i < len; i++) {
			// Key cycle of 119, 85, 4, 49 and 85, chosen by index modulo 5, with the result
			// interned.
			data[i] ^= i % 5 == 0 ? 119 : i % 5 == 1 ? 85 : i % 5 == 2 ? 4 : i % 5 == 3 ? 49 : 85;
		}

		return new String(data).intern();
	}
}
