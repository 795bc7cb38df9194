// Stand-in for the maker's server framework: the services of a server and the chain of workers each runs.
package com.telnorio.t3simpleserver.service;

import com.telnorio.t3platform.common.ServiceConstants.ServiceResultUtil;
import com.telnorio.t3platform.message.MessageOperator;
import com.telnorio.t3simpleserver.resultprovider.ServiceResultProviderFactoryInterface;
import com.telnorio.t3simpleserver.resultprovider.ServiceResultProviderInterface;
import com.telnorio.t3simpleserver.worker.ConfigParameterUtil;
import com.telnorio.t3simpleserver.worker.SingleInformationContainer;
import com.telnorio.t3simpleserver.worker.WorkerFactoryInterface;
import com.telnorio.t3simpleserver.worker.WorkerInterface;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceManager {

	/** A worker or result provider of a service, in the order the service runs them. */
	public static class ServiceComponentEntry implements Comparable<ServiceComponentEntry> {
		private final String name;
		private final int order;

		public ServiceComponentEntry(String name, int order) {
			this.name = name;
			this.order = order;
		}

		public String getName() {
			return name;
		}

		@Override
		public int compareTo(ServiceComponentEntry other) {
			return order != other.order ? Integer.compare(order, other.order) : name.compareTo(other.name);
		}
	}

	private static class Service {
		List<String> output;
		SortedMap<ServiceComponentEntry, Map<String, String>> workers;
		SortedMap<ServiceComponentEntry, Map<String, String>> providers;
	}

	private final Map<String, Service> services = new ConcurrentHashMap<String, Service>();
	private final Map<String, WorkerFactoryInterface> workerFactories = new ConcurrentHashMap<String, WorkerFactoryInterface>();
	private final Map<String, Map<String, String>> workerParams = new ConcurrentHashMap<String, Map<String, String>>();
	private final Map<String, ServiceResultProviderFactoryInterface> providerFactories = new ConcurrentHashMap<String, ServiceResultProviderFactoryInterface>();
	private final SingleInformationContainer container;
	private final String serverId;

	public ServiceManager(String serverId, SingleInformationContainer container) {
		this.serverId = serverId;
		this.container = container;
	}

	/** @param output the entity keys the answer carries, comma-separated; null for every key the workers add */
	public void registerService(String name, String output, String description,
			SortedMap<ServiceComponentEntry, Map<String, String>> workers,
			SortedMap<ServiceComponentEntry, Map<String, String>> providers) {
		Service service = new Service();
		service.output = output == null ? null : Arrays.asList(output.trim().split("\\s*,\\s*"));
		service.workers = workers == null ? new TreeMap<ServiceComponentEntry, Map<String, String>>() : workers;
		service.providers = providers == null ? new TreeMap<ServiceComponentEntry, Map<String, String>>() : providers;
		services.put(name, service);
	}

	public void registerWorkerFactory(String name, WorkerFactoryInterface factory) {
		workerFactories.put(name, factory);
	}

	public void registerWorkerFactory(String name, WorkerFactoryInterface factory, Map<String, String> params) {
		registerWorkerFactory(name, factory);
		workerParams.put(name, params);
	}

	public void registerServiceResultProviderFactory(String name, ServiceResultProviderFactoryInterface factory) {
		providerFactories.put(name, factory);
	}

	private Map<String, Object> params(Map.Entry<ServiceComponentEntry, Map<String, String>> component) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.putAll(workerParams.getOrDefault(component.getKey().getName(), Collections.<String, String>emptyMap()));
		if (component.getValue() != null) {
			params.putAll(component.getValue());
		}
		params.put(ConfigParameterUtil.INFORMATION_CONTAINER, container);
		return params;
	}

	/** Runs the service that the request names and gives the answer message. */
	@SuppressWarnings("unchecked")
	public Map<String, Object> doService(Map<String, Object> request) {
		String name = MessageOperator.getService(request);
		Service service = name == null ? null : services.get(name);
		if (service == null) {
			return MessageOperator.makeResponseMessage(serverId, request,
					ServiceResultUtil.getServiceResultTypeIInformation(false, "unknown service " + name + " on " + serverId));
		}
		Map<String, Object> entity = new HashMap<String, Object>(request);
		Object contents = request.get(MessageOperator.CONTENTS);
		entity.put(MessageOperator.CONTENTS, contents instanceof Map ? new HashMap<String, Object>((Map<String, Object>) contents)
				: new HashMap<String, Object>());
		Set<String> requestKeys = new HashSet<String>(entity.keySet());
		boolean success = true;
		String code = "", message = "";
		for (Map.Entry<ServiceComponentEntry, Map<String, String>> component : service.workers.entrySet()) {
			WorkerFactoryInterface factory = workerFactories.get(component.getKey().getName());
			if (factory == null) {
				success = false;
				message = "no worker " + component.getKey().getName();
				break;
			}
			WorkerInterface worker = factory.createWorker();
			worker.configure(params(component));
			Map<String, Object> result = worker.work(entity);
			entity = result == null ? entity : result;
			success = worker.isSuccess();
			code = worker.getResultCode();
			message = worker.getResultMessage();
			if (!success) {
				break;
			}
		}
		Map<String, Object> outputs = new HashMap<String, Object>();
		for (Map.Entry<String, Object> entry : entity.entrySet()) {
			if (service.output == null ? !requestKeys.contains(entry.getKey())
					: service.output.contains(entry.getKey())) {
				outputs.put(entry.getKey(), entry.getValue());
			}
		}
		Map<String, Object> answer = ServiceResultUtil.getServiceResultTypeIInformation(success, code, message);
		answer.putAll(outputs);
		for (Map.Entry<ServiceComponentEntry, Map<String, String>> component : service.providers.entrySet()) {
			ServiceResultProviderFactoryInterface factory = providerFactories.get(component.getKey().getName());
			if (factory == null) {
				continue;
			}
			ServiceResultProviderInterface provider = factory.createServiceResultProvider();
			provider.configure(params(component));
			if (provider.appliable(entity, success)) {
				answer = provider.getServiceResult(outputs, success, code, message);
				break;
			}
		}
		return MessageOperator.makeResponseMessage(serverId, request, answer);
	}
}
