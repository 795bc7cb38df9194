// Stand-in for the maker's server framework: a server configured from XML, serving its services through workers.
package com.telnorio.t3simpleserver;

import com.telnorio.t3platform.event.EventLogListenerInterface;
import com.telnorio.t3platform.message.MessageOperator;
import com.telnorio.t3series.framework.ConfigurationException;
import com.telnorio.t3series.framework.configuration.Configuration;
import com.telnorio.t3series.framework.configuration.ConfigurationBuilder;
import com.telnorio.t3simpleserver.license.ServerLicenseStatus;
import com.telnorio.t3simpleserver.license.ServerLicenseValue;
import com.telnorio.t3simpleserver.service.ServiceManager;
import com.telnorio.t3simpleserver.worker.AbstractWorker;
import com.telnorio.t3simpleserver.worker.ConfigParameterUtil;
import com.telnorio.t3simpleserver.worker.QueryWorker;
import com.telnorio.t3simpleserver.worker.SingleInformationContainer;
import com.telnorio.t3simpleserver.worker.WorkerFactoryInterface;
import com.telnorio.t3simpleserver.worker.WorkerInterface;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.jdom2.JDOMException;

public abstract class T3SimpleServerAbstract implements T3SimpleServer {
	public static final String SERVER_LICENSE_VALUE = "serverLicenseValue";
	public static final String SERVER_LICENSE_STATUS = "serverLicenseStatus";
	protected final Logger logger = Logger.getLogger(getClass().getName());
	protected final Random random = new Random();
	protected String simpleServerId;
	private final String configPath;
	private final SingleInformationContainer container = new SingleInformationContainer();
	private final ServiceManager serviceManager;
	private final List<EventLogListenerInterface> eventLogListeners = new CopyOnWriteArrayList<EventLogListenerInterface>();
	private ServerLicenseValue licenseValue;

	public T3SimpleServerAbstract(String serverId, String configPath) {
		this.simpleServerId = serverId;
		this.configPath = configPath;
		this.serviceManager = new ServiceManager(serverId, container);
	}

	public String getID() {
		return simpleServerId;
	}

	/** Every XML file of the server's configuration folder, where it has one. */
	protected Configuration getConfiguration() {
		if (!new File(configPath).isDirectory()) {
			return new ConfigurationBuilder().build();
		}
		try {
			return new ConfigurationBuilder().buildDir(configPath);
		} catch (JDOMException | IOException | ConfigurationException e) {
			logger.warning(simpleServerId + ": no configuration in " + configPath + ": " + e.getMessage());
			return new ConfigurationBuilder().build();
		}
	}

	public ServiceManager getServiceManager() {
		return serviceManager;
	}

	/** Reads the configuration: the event log listeners, the datasource, the workers and the services. */
	public void configure() {
		Configuration config = getConfiguration();
		configureOther(config);
		configureEventLogListener(config);
		String url = config.getChild("datasource").getAttribute("url");
		if (url != null) {
			container.addInformation(QueryWorker.DATASOURCE, url.replace("${config}", new File(configPath).getAbsolutePath()));
		}
		for (Configuration worker : config.getChildren("worker")) {
			String className = worker.getAttribute("class");
			try {
				WorkerFactoryInterface factory = (WorkerFactoryInterface) Class.forName(className).getDeclaredConstructor()
						.newInstance();
				serviceManager.registerWorkerFactory(worker.getAttribute("name"), factory, params(worker));
			} catch (ReflectiveOperationException | ClassCastException | NullPointerException e) {
				throw new ConfigurationException(simpleServerId + ": bad worker class " + className, e);
			}
		}
		for (Configuration service : config.getChildren("service")) {
			serviceManager.registerService(service.getAttribute("name"), service.getAttribute("output"),
					service.getAttribute("description"), components(service, "worker"), components(service, "provider"));
		}
		SortedMap<ServiceManager.ServiceComponentEntry, Map<String, String>> eventLog = new TreeMap<ServiceManager.ServiceComponentEntry, Map<String, String>>();
		String getEventLog = ReservedService.GetEventLog.toString();
		eventLog.put(new ServiceManager.ServiceComponentEntry(getEventLog, 1), Collections.<String, String>emptyMap());
		serviceManager.registerService(getEventLog, "columns,data", null, eventLog, null);
		serviceManager.registerWorkerFactory(getEventLog, new EventLogWorker());
		registerHiddenServices(serviceManager);
	}

	private static Map<String, String> params(Configuration component) {
		Map<String, String> params = new HashMap<String, String>();
		for (Configuration param : component.getChildren("param")) {
			params.put(param.getAttribute("name"), param.getAttribute("value"));
		}
		return params;
	}

	private static SortedMap<ServiceManager.ServiceComponentEntry, Map<String, String>> components(Configuration service,
			String kind) {
		SortedMap<ServiceManager.ServiceComponentEntry, Map<String, String>> components = new TreeMap<ServiceManager.ServiceComponentEntry, Map<String, String>>();
		for (Configuration component : service.getChildren(kind)) {
			components.put(new ServiceManager.ServiceComponentEntry(component.getAttribute("name"),
					Integer.parseInt(component.getAttribute("order", "0"))), params(component));
		}
		return components;
	}

	protected void configureOther(Configuration configuration) {
	}

	protected boolean configureEventLogListener(Configuration serverConfiguration) {
		return false;
	}

	/** Adds a listener of the named class, where one is named. */
	protected void configureEventLogListener(Configuration eventMonitorConfig, Configuration listenerConfig, String className) {
		if (className == null) {
			return;
		}
		try {
			eventLogListeners.add((EventLogListenerInterface) Class.forName(className).getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException | ClassCastException e) {
			logger.warning(simpleServerId + ": no event log listener " + className);
		}
	}

	public Collection<EventLogListenerInterface> getEventLogListeners() {
		return eventLogListeners;
	}

	protected void registerHiddenServices(ServiceManager sm) {
	}

	/** Makes the licence status and the shared information, then checks the licence where the server needs it. */
	public void initialize() {
		container.addInformation(SERVER_LICENSE_STATUS, new ServerLicenseStatus());
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(ConfigParameterUtil.INFORMATION_CONTAINER, container);
		initializeOther(params, new HashMap<String, Object>());
		if (needLicenseCheck()) {
			doService(MessageOperator.makeMessage(MessageOperator.MessageType.request.toString(), simpleServerId,
					simpleServerId, ReservedService.InitializeLicense.toString(), "", null));
		}
	}

	protected void initializeOther(Map<String, Object> initParameters, Map<String, Object> initInformations) {
	}

	public abstract boolean needLicenseCheck();

	protected abstract ServerLicenseValue createLocalLicenseValue();

	public ServerLicenseValue getLicenseValue() {
		if (licenseValue == null) {
			licenseValue = createLocalLicenseValue();
		}
		return licenseValue;
	}

	public void setLicenseValue(ServerLicenseValue licenseValue) {
		this.licenseValue = licenseValue;
	}

	public Map<String, Object> doService(Map<String, Object> request) {
		return serviceManager.doService(request);
	}

	/** Answers what the server's event log listeners recorded. */
	private class EventLogWorker extends AbstractWorker implements WorkerFactoryInterface {
		@Override
		public WorkerInterface createWorker() {
			return new EventLogWorker();
		}

		@Override
		public Map<String, Object> work(Map<String, Object> entity) {
			List<String> columns = new ArrayList<String>();
			List<List<Object>> data = new ArrayList<List<Object>>();
			for (EventLogListenerInterface listener : eventLogListeners) {
				columns = listener.getColumns();
				data.addAll(listener.getEventLogs());
			}
			entity.put("columns", columns);
			entity.put("data", data);
			return entity;
		}
	}

	/** Marks the server's licence as not checked yet, before the licence worker asks the licence server. */
	public static class LicenseInitializerWorker extends AbstractWorker implements WorkerFactoryInterface {
		private final T3SimpleServerAbstract server;

		public LicenseInitializerWorker(T3SimpleServerAbstract server) {
			this.server = server;
		}

		@Override
		public WorkerInterface createWorker() {
			return new LicenseInitializerWorker(server);
		}

		@Override
		public Map<String, Object> work(Map<String, Object> entity) {
			ServerLicenseStatus status = (ServerLicenseStatus) server.container.getInformation(SERVER_LICENSE_STATUS);
			status.setValidateState(ServerLicenseStatus.ValidateState.NOT_CHECKED);
			return entity;
		}
	}
}
