/*
 * Reserved service names, plus helpers for the serviceResult map carried inside an answer's
 * contents.
 */
package com.telnorio.t3platform.common;

import java.util.HashMap;
import java.util.Map;

public class ServiceConstants {

	public enum AuthServerReservedService {
		Login, AuthValidate
	}

	public enum LicenseServerReservedService {
		ValidateLicense
	}

	/**
	 * The {@code serviceResult} part of an answer's contents.
	 */
	public static class ServiceResultUtil {
		public static final String SERVICE_RESULT = "serviceResult";
		public static final String SUCCESS = "success";
		public static final String RESULT_CODE = "resultCode";
		public static final String RESULT_MESSAGE = "resultMessage";

		public static Map<String, Object> getServiceResultTypeIInformation(boolean success, String message) {
			return getServiceResultTypeIInformation(success, "", message);
		}

		/**
		 * Returns a contents map, not a whole message: {serviceResult: {success, resultCode,
		 * resultMessage}}; the two-argument form uses an empty code.
		 */
		public static Map<String, Object> getServiceResultTypeIInformation(boolean success, String code, String message) {
			Map<String, Object> result = new HashMap<String, Object>();
			result.put(SUCCESS, success);
			result.put(RESULT_CODE, code);
			result.put(RESULT_MESSAGE, message);
			Map<String, Object> contents = new HashMap<String, Object>();
			contents.put(SERVICE_RESULT, result);
			return contents;
		}

		/** Whether an answer message reports success. */
		@SuppressWarnings("rawtypes")
		public static boolean isSuccess(Map<String, Object> message) {
			// Reads the contents key directly; any missing or wrongly typed level gives false, and
			// success must be Boolean.TRUE, so the string true counts as failure.
			Object contents = message == null ? null : message.get("contents");
			Object result = contents instanceof Map ? ((Map) contents).get(SERVICE_RESULT) : null;
			return result instanceof Map && Boolean.TRUE.equals(((Map) result).get(SUCCESS));
		}
	}
}
