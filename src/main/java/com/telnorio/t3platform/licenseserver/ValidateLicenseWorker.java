/*
 * Answers a licence check: turns the request contents into string pairs, passes them to
 * LicenseManager.validate, records the outcome and returns the request entity as the answer.
 */
package com.telnorio.t3platform.licenseserver;

import com.telnorio.t3series.framework.ConfigurationException;
import com.telnorio.t3simpleserver.worker.AbstractWorker;
import com.telnorio.t3simpleserver.worker.ConfigParameterUtil;
import com.telnorio.t3simpleserver.worker.WorkerFactoryInterface;
import com.telnorio.t3simpleserver.worker.WorkerInterface;
import com.telnorio.t3simpleserver.worker.WorkerParameterUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves ValidateLicense: whether the licence grants the expected values of the request.
 */
public class ValidateLicenseWorker extends AbstractWorker implements WorkerFactoryInterface {
	private LicenseManager licenseManager;

	@Override
	public WorkerInterface createWorker() {
		// Each createWorker call gives a fresh, unconfigured worker; configure must run on it
		// before work.
		return new ValidateLicenseWorker();
	}

	@Override
	public void configure(Map<String, ? extends Object> params) throws ConfigurationException {
		// The manager must already be in the shared container under the key licenseManager, or
		// work will fail on a null manager.
		licenseManager = (LicenseManager) ConfigParameterUtil.getInformationContainer(params).getInformation("licenseManager");
	}

	@Override
	public Map<String, Object> work(Map<String, Object> entity) {
		Map<String, String> expected = new HashMap<String, String>();
		for (Map.Entry<String, Object> entry : WorkerParameterUtil.getMessageContentsToMap(entity).entrySet()) {
			// String.valueOf turns every value into text, so a null value becomes the string null.
			expected.put(entry.getKey(), String.valueOf(entry.getValue()));
		}
		boolean valid = licenseManager.validate(expected);
		setSuccess(valid);
		setResultMessage(valid ? "licence valid" : "licence refused");
		return entity;
	}
}
