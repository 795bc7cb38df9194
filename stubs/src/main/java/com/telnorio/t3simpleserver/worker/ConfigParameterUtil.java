// Stand-in for the maker's server framework: reads a worker's parameters.
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3platform.adaptor.PlatformAdaptorAbstract;

import java.util.Map;

public class ConfigParameterUtil {
	public static final String INFORMATION_CONTAINER = "informationContainer";
	public static final String SERVER_ADAPTER = "serverAdapter";

	public static SingleInformationContainer getInformationContainer(Map<String, ?> params) {
		return (SingleInformationContainer) params.get(INFORMATION_CONTAINER);
	}

	public static PlatformAdaptorAbstract getServerAdapter(Map<String, ?> params) {
		SingleInformationContainer container = getInformationContainer(params);
		return container == null ? null : (PlatformAdaptorAbstract) container.getInformation(SERVER_ADAPTER);
	}
}
