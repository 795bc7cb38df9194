// Stand-in for the maker's server framework: makes a service's answer contents where it applies.
package com.telnorio.t3simpleserver.resultprovider;

import com.telnorio.t3series.framework.ConfigurationException;

import java.util.Map;

public interface ServiceResultProviderInterface {
	void configure(Map<String, ? extends Object> configMap) throws ConfigurationException;

	boolean appliable(Map<String, Object> serviceMap, boolean resultSuccess);

	Map<String, Object> getServiceResult(Map<String, Object> resultData, boolean resultSuccess, String resultCode,
			String resultMessage);
}
