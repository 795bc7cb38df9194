// Stand-in for the maker's server framework: a worker's result; success unless the worker says otherwise.
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3series.framework.ConfigurationException;

import java.util.Map;
import java.util.logging.Logger;

public abstract class AbstractWorker implements WorkerInterface {
	protected final Logger logger = Logger.getLogger(getClass().getName());
	private boolean success = true;
	private String resultCode = "";
	private String resultMessage = "";

	@Override
	public void configure(Map<String, ? extends Object> params) throws ConfigurationException {
	}

	public boolean isSuccess() {
		return success;
	}

	protected void setSuccess(boolean success) {
		this.success = success;
	}

	public String getResultCode() {
		return resultCode;
	}

	protected void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public String getResultMessage() {
		return resultMessage;
	}

	protected void setResultMessage(String resultMessage) {
		this.resultMessage = resultMessage;
	}
}
