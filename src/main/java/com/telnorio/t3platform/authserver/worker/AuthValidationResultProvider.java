/*
 * Result provider that, after a successful service run whose map holds a given key, returns one
 * status entry from the standard type-I result information together with every entry of
 * resultData. The public static flag is shared state read by the workers in this package, which
 * change their control flow when it is nonzero.
 */
package com.telnorio.t3platform.authserver.worker;

import com.telnorio.t3platform.common.ServiceConstants;
import com.telnorio.t3series.framework.ConfigurationException;
import com.telnorio.t3simpleserver.resultprovider.ServiceResultProviderFactoryInterface;
import com.telnorio.t3simpleserver.resultprovider.ServiceResultProviderInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * 인증 처리의 결과가 성공이고 결과 맵에 해당 키가 있을 때 적용되어,
 * 결과 정보와 resultData를 합친 결과값을 반환한다.
 */
public class AuthValidationResultProvider implements ServiceResultProviderInterface, ServiceResultProviderFactoryInterface {

	/**
	 * Starts at 0; because it is public and not final, any class can write it, and every worker
	 * here reads it at the start of each call.
	 */
	public static int flag = 0;

	private static final String[] strings = new String[] { decrypt(decrypt("'{k\004\0037{K\027\031!rm")), decrypt(decrypt("5km\03281ml\036\036")) };

	@Override
	public ServiceResultProviderInterface createServiceResultProvider() {
		return new AuthValidationResultProvider();
	}

	@Override
	public void configure(final Map<String, ? extends Object> configMap) throws ConfigurationException {
		
	}

	@Override
	public boolean appliable(Map<String, Object> serviceMap, boolean resultSuccess) {
		// Failed runs and null or empty service maps never use this provider.
		if (!resultSuccess || serviceMap == null || serviceMap.isEmpty()) {
			return false;
		}

		return serviceMap.containsKey(strings[1]);
	}

	@Override
	public Map<String, Object> getServiceResult(Map<String, Object> resultData, boolean resultSuccess, String resultCode, String resultMessage) {
		final Map<String, Object> resultMap = new HashMap<String, Object>();

		final Map<String, Object> map = ServiceConstants.ServiceResultUtil.getServiceResultTypeIInformation(resultSuccess, resultCode, resultMessage);
		// Only the strings[0] entry of the standard result information is kept. resultData is
		// copied after it, so a resultData entry under the same key replaces it, and a null
		// resultData throws NullPointerException in putAll.
		resultMap.put(strings[0], map.get(strings[0]));
		resultMap.putAll(resultData);

		return resultMap;
	}

	private static char[] decrypt(String input) {
		char[] buf = input.toCharArray();

		if (buf.length < 2)
			buf[0] ^= 106;

		return buf;
	}

	/**
	 * Same scheme as the other workers, with the cycle of keys 84, 30, 25, 114 and 106 chosen by
	 * index modulo 5.
	 */
	private static String decrypt(char[] data) {
		int i = 0;
		for (int len = data.length; i < len; i++) {
			data[i] ^= i % 5 == 0 ? 84 : i % 5 == 1 ? 30 : i % 5 == 2 ? 25 : i % 5 == 3 ? 114 : 106;
		}

		return new String(data).intern();
	}
}
