// Stand-in for the maker's server framework: one step of a service.
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3series.framework.ConfigurationException;

import java.util.Map;

public interface WorkerInterface {
	void configure(Map<String, ? extends Object> params) throws ConfigurationException;

	Map<String, Object> work(Map<String, Object> entity);

	boolean isSuccess();

	String getResultCode();

	String getResultMessage();
}
