/*
 * Internal server variant that turns off per-service auth and license checks and adds hidden
 * license services when the service bus names a license server target. With no target, nothing is
 * registered. Otherwise, an evaluation service with one LicenseWorker is registered, plus an
 * initialisation service running a LicenseInitializerWorker and then a LicenseWorker, each name
 * mapped to a worker factory. organizeHiddenServices runs this on the server's own ServiceManager.
 * The service name and target key come from char literals through toChars and decode.
 */
package com.telnorio.t3platform.servicebus.internalserver;

import com.telnorio.t3platform.servicebus.ServiceBus;
import com.telnorio.t3series.framework.configuration.Configuration;
import com.telnorio.t3simpleserver.T3SimpleServer;
import com.telnorio.t3simpleserver.T3SimpleServerAbstract;
import com.telnorio.t3simpleserver.license.ServerLicenseStatus;
import com.telnorio.t3simpleserver.service.ServiceManager;
import com.telnorio.t3simpleserver.worker.LicenseWorker;
import com.telnorio.t3simpleserver.worker.WorkerFactoryInterface;
import com.telnorio.t3simpleserver.worker.WorkerInterface;

import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

public abstract class ServiceBusEmbededInternalServer extends T3SimpleInternalServer {

	public ServiceBusEmbededInternalServer(String id, ServiceBus servicebus, String configPath, String attributeId, Configuration config) {
		super(id, servicebus, configPath, attributeId, config);
	}

	@Override
	public boolean needAuthCheck(String s) {
		return false;
	}

	@Override
	public boolean needLicenseCheck(String s) {
		return false;
	}

	/**
	 * The no-argument overload answers true, while the per-service overload answers false.
	 */
	@Override
	public boolean needLicenseCheck() {
		return true;
	}

	public void organizeHiddenServices() {
		registerHiddenServices(getServiceManager());
	}

	@Override
	protected void registerHiddenServices(ServiceManager sm) {
		// The anonymous factory captures this local, so every LicenseWorker it builds gets the
		// same target.
		final String licenseServer = getServicebus().getTargetServerBy(LICENSE_SERVER_TARGET);
		if(licenseServer == null) {
			return;
		}
		String evaluateservice = SERVICE_EVALUATE_LICENSE;
		// A TreeMap sorts its keys, so ServiceComponentEntry must be comparable or put throws
		// ClassCastException.
		SortedMap components = new TreeMap();
		components.put(new ServiceManager.ServiceComponentEntry(com.telnorio.t3simpleserver.worker.LicenseWorker.class.getSimpleName(), 1), Collections.emptyMap());
		sm.registerService(evaluateservice, null, null, components, null);
		// Each createWorker call builds a new LicenseWorker rather than sharing one.
		WorkerFactoryInterface workerfactory = new WorkerFactoryInterface() {

			@Override
			public WorkerInterface createWorker() {
				return new LicenseWorker(licenseServer);
			}
		};
		// Factories are registered under the same simple class names used in the component
		// entries, so the strings match.
		sm.registerWorkerFactory(com.telnorio.t3simpleserver.worker.LicenseWorker.class.getSimpleName(), workerfactory);
		String initService = T3SimpleServer.ReservedService.InitializeLicense.toString();
		// A fresh map is used because the first one was already passed to registerService.
		components = new TreeMap();
		components.put(new ServiceManager.ServiceComponentEntry(com.telnorio.t3simpleserver.T3SimpleServerAbstract.LicenseInitializerWorker.class.getSimpleName(), 1), Collections.emptyMap());
		components.put(new ServiceManager.ServiceComponentEntry(com.telnorio.t3simpleserver.worker.LicenseWorker.class.getSimpleName(), 2), Collections.emptyMap());
		sm.registerService(initService, null, null, components, null);
		// The LicenseInitializerWorker instance, built with this server, is passed directly as the
		// factory.
		sm.registerWorkerFactory(com.telnorio.t3simpleserver.T3SimpleServerAbstract.LicenseInitializerWorker.class.getSimpleName(), new T3SimpleServerAbstract.LicenseInitializerWorker(this));
		// Registers the same factory under the same name a second time.
		sm.registerWorkerFactory(com.telnorio.t3simpleserver.worker.LicenseWorker.class.getSimpleName(), workerfactory);
	}

	public static final String SERVICE_EVALUATE_LICENSE;
	private static final String LICENSE_SERVER_TARGET = decode(toChars("G\020)r'X\034"));
	protected ServerLicenseStatus serverLicenseStatus;

	/**
	 * Follows the same scheme as ServiceParameterHolderOperator, but a one-char literal is XORed
	 * with 0x49 and decode uses its own masks.
	 */
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x49;
		}
		return chars;
	}

	// Reverses the XOR string obfuscation with a five-key cycle
	private static String decode(char[] chars) {
		// Overwrites the given array, XORing each char with a mask chosen by index modulo 5, and
		// returns the interned string.
		int length = chars.length;
		char[] result = chars;
		for (int i = 0; (length = length) > i; i++) {
			char[] work = result;
			int index = i;
			char c = work[index];
			int mask;
			switch(i % 5) {
				case 0:
					mask = 43;
					break;
				case 1:
					mask = 121;
					break;
				case 2:
					mask = 74;
					break;
				case 3:
					mask = 23;
					break;
				default:
					mask = 73;
					break;
			}
			work[index] = (char) (c ^= mask);
		}
		return new String(result).intern();
	}

	static {
		// The blank final constant gets its value here during class initialisation, before any
		// instance exists.
		SERVICE_EVALUATE_LICENSE = decode(toChars("n\017+{<J\015/[ H\034$d,"));
	}
}
