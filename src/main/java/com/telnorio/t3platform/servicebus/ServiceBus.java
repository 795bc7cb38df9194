/*
 * Runs the bus. The constructor reads the worker thread count and the map from target roles to
 * server ids. start builds each configured server through the factory class its element names,
 * then adds the embedded registry and UI proxy servers, and last opens the TCP listener. Every
 * server lives in one map keyed by id: request handling reads it through getInternalServer, and
 * stop walks it to shut each server down. start must run before getPort, since the listener exists
 * only afterwards.
 */
package com.telnorio.t3platform.servicebus;

import com.telnorio.t3platform.MessageBufferFactoryInterface;
import com.telnorio.t3platform.common.ApplicationConstants;
import com.telnorio.t3platform.registry.InternalServerInterface;
import com.telnorio.t3platform.registry.Registry;
import com.telnorio.t3platform.servicebus.internalserver.InternalServerMessageBuffer;
import com.telnorio.t3platform.servicebus.internalserver.ServiceBusEmbededInternalServer;
import com.telnorio.t3platform.servicebus.internalserver.T3SimpleInternalServerFactory;
import com.telnorio.t3platform.servicebus.internalserver.registryserver.RegistryServer;
import com.telnorio.t3platform.servicebus.internalserver.uiproxyserver.UIProxyServer;
import com.telnorio.t3series.framework.configuration.Configuration;
import com.telnorio.t3series.framework.configuration.ConfigurationBuilder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

/**
 * The service bus: builds the servers that conf/servicebus.xml names, then the embedded registry and UI proxy
 * servers, and serves requests on its port.
 */
public class ServiceBus {
	public static final String SERVICE_BUS = "ServiceBus";
	private static final Logger logger = Logger.getLogger(ServiceBus.class.getName());
	private final Configuration configuration;
	/**
	 * Each get and put is synchronized, since connection threads look servers up. Insertion order
	 * is kept, so stop reaches the configured servers before the registry and UI proxy servers.
	 */
	private final Map<String, InternalServerInterface> servers = Collections
			.synchronizedMap(new LinkedHashMap<String, InternalServerInterface>());
	/**
	 * Maps a role name to a server id. The constructor fills it once and it is handed to every
	 * factory; ServiceBusServerCore asks it for the auth role.
	 */
	private final Map<String, String> targets = new LinkedHashMap<String, String>();
	private final ConnectorFactoryInterface connectorFactory = new TcpConnector.Factory();
	/**
	 * Every buffer is a new InternalServerMessageBuffer, and the requested size is ignored.
	 */
	private final MessageBufferFactoryInterface messageBufferFactory = size -> new InternalServerMessageBuffer();
	private final int workerThreadCount;
	private final ExecutorService executor;
	private RegistryServer registryServer;
	private TcpServiceBusServer server;

	public ServiceBus(Configuration configuration) {
		this.configuration = configuration;
		this.workerThreadCount = configuration.getChild("workerThreads").getValueAsInteger(0);
		// A setting of 0 or less gives a pool of 32, while workerThreadCount keeps the raw value:
		// with 0 configured, the pool has 32 threads and getWorkerThreadCount returns 0.
		this.executor = Executors.newFixedThreadPool(workerThreadCount > 0 ? workerThreadCount : 32);
		for (Configuration target : configuration.getChild("targets").getChildren("target")) {
			targets.put(target.getAttribute("name"), target.getValue(null));
		}
	}

	public static void main(String[] args) throws Exception {
		String file = args.length > 0 ? args[0] : ApplicationConstants.getConfigPath() + "servicebus.xml";
		final ServiceBus bus = new ServiceBus(new ConfigurationBuilder().build(file));
		Runtime.getRuntime().addShutdownHook(new Thread(bus::stop));
		bus.start();
		// Joining the current thread never returns, so main stays blocked until the process is
		// terminated, and then the shutdown hook runs stop.
		Thread.currentThread().join();
	}

	/** Builds every server, then listens on the configured port (0: any free port). */
	public void start() throws ReflectiveOperationException {
		for (Configuration element : configuration.getChildren("server")) {
			String name = element.getAttribute("name");
			// The factory class needs an accessible no-argument constructor and must be a
			// T3SimpleInternalServerFactory, or start throws. Servers built before such a failure
			// stay in the map, and the listener is never opened.
			T3SimpleInternalServerFactory factory = (T3SimpleInternalServerFactory) Class
					.forName(element.getAttribute("factory")).getDeclaredConstructor().newInstance();
			servers.put(name, factory.create(name, element, this, targets));
			logger.info("server " + name + " started");
		}
		Configuration none = new ConfigurationBuilder().build();
		String config = com.telnorio.t3simpleserver.common.ApplicationConstants.PATH_CONFIG;
		registryServer = new RegistryServer(RegistryServer.class.getSimpleName(), this, config + "registry",
				RegistryServer.class.getSimpleName(), none);
		startEmbedded(registryServer);
		startEmbedded(new UIProxyServer(UIProxyServer.class.getSimpleName(), this, config + "uiproxy",
				UIProxyServer.class.getSimpleName(), none));
		server = (TcpServiceBusServer) new TcpServiceBusServer.Factory().create(this,
				configuration.getChild("port").getValueAsInteger(0));
		server.serverStart();
	}

	/**
	 * Runs configure, organizeHiddenServices and initialize in that order, and registers the
	 * server under getID only afterwards, so a server that throws is never reachable by id.
	 */
	private void startEmbedded(ServiceBusEmbededInternalServer embedded) {
		embedded.configure();
		embedded.organizeHiddenServices();
		embedded.initialize();
		servers.put(embedded.getID(), embedded);
		logger.info("server " + embedded.getID() + " started");
	}

	/**
	 * Closes the listener first so no new connection is accepted while servers stop, then stops
	 * every server and interrupts executor tasks. If start never ran, only the executor is
	 * affected.
	 */
	public void stop() {
		if (server != null) {
			server.serverStop();
		}
		for (InternalServerInterface internal : servers.values()) {
			internal.stop();
		}
		executor.shutdownNow();
	}

	/**
	 * Valid only after start, since server is set there. It reports the port actually bound, such
	 * as the free one chosen when 0 is configured.
	 */
	public int getPort() {
		return server.getLocalPort();
	}

	public InternalServerInterface getInternalServer(String id) {
		return id == null ? null : servers.get(id);
	}

	Registry.Entry getRegistryEntry(String id) {
		return registryServer == null ? null : registryServer.getRegistry().get(id);
	}

	/** Every server the bus can reach: its own and those of the registry. */
	public Set<String> getRegisteredServerIds() {
		// Makes a fresh sorted copy on each call, so an id known both locally and to the registry
		// appears once.
		Set<String> ids = new TreeSet<String>(servers.keySet());
		if (registryServer != null) {
			ids.addAll(registryServer.getRegistry().getIds());
		}
		return ids;
	}

	/** The id of a server the bus can reach, or null. */
	public String getServerID(String serverName) {
		return serverName != null && getRegisteredServerIds().contains(serverName) ? serverName : null;
	}

	public String getTargetServerBy(String target) {
		return targets.get(target);
	}

	public int getWorkerThreadCount() {
		return workerThreadCount;
	}

	ExecutorService getExecutor() {
		return executor;
	}

	public ConnectorFactoryInterface getConnectorFactory() {
		return connectorFactory;
	}

	public MessageBufferFactoryInterface getMessageBufferFactory() {
		return messageBufferFactory;
	}
}
