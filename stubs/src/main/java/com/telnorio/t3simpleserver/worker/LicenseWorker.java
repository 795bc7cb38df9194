// Stand-in for the maker's server framework: asks the licence server whether the server's licence is valid.
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3platform.adaptor.PlatformAdaptorAbstract;
import com.telnorio.t3platform.common.ServiceConstants;
import com.telnorio.t3platform.message.MessageOperator;
import com.telnorio.t3series.framework.ConfigurationException;
import com.telnorio.t3series.license.LicenseItem;
import com.telnorio.t3simpleserver.T3SimpleServerAbstract;
import com.telnorio.t3simpleserver.license.ServerLicenseStatus;
import com.telnorio.t3simpleserver.license.ServerLicenseValue;

import java.util.HashMap;
import java.util.Map;

public class LicenseWorker extends AbstractWorker {
	private final String licenseServer;
	private PlatformAdaptorAbstract adapter;
	private ServerLicenseValue licenseValue;
	private ServerLicenseStatus licenseStatus;

	public LicenseWorker(String licenseServer) {
		this.licenseServer = licenseServer;
	}

	@Override
	public void configure(Map<String, ? extends Object> params) throws ConfigurationException {
		SingleInformationContainer container = ConfigParameterUtil.getInformationContainer(params);
		adapter = ConfigParameterUtil.getServerAdapter(params);
		licenseValue = (ServerLicenseValue) container.getInformation(T3SimpleServerAbstract.SERVER_LICENSE_VALUE);
		licenseStatus = (ServerLicenseStatus) container.getInformation(T3SimpleServerAbstract.SERVER_LICENSE_STATUS);
	}

	@Override
	public Map<String, Object> work(Map<String, Object> entity) {
		Map<String, Object> contents = new HashMap<String, Object>();
		for (LicenseItem item : licenseValue.getExpectedValues()) {
			contents.put(item.getKey(), item.getValue());
		}
		Map<String, Object> answer = adapter.doSyncService(MessageOperator.makeMessage(MessageOperator.MessageType.request.toString(),
				adapter.getId(), licenseServer, ServiceConstants.LicenseServerReservedService.ValidateLicense.toString(), "",
				contents));
		boolean valid = ServiceConstants.ServiceResultUtil.isSuccess(answer);
		licenseStatus.setValidateState(valid ? ServerLicenseStatus.ValidateState.VALID : ServerLicenseStatus.ValidateState.INVALID);
		setSuccess(valid);
		setResultMessage(valid ? "licence valid" : "licence refused by " + licenseServer);
		logger.info(adapter.getId() + ": " + getResultMessage());
		return entity;
	}
}
