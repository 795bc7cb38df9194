/*
 * Builds the authentication internal server. The constructor reads an optional session limit from
 * the configuration. initializeOther publishes a SessionManager built with that limit, plus a
 * UserIdentityValueInterpreter, into the shared information container, where workers can look them
 * up. registerHiddenServices wires the AuthValidate service to its worker and result provider.
 * needAuthCheck exempts only the Login and AuthValidate services from the auth check, and
 * needLicenseCheck always returns false. The static block fills in every string constant,
 * including the container keys, when the class loads, before any instance exists.
 */
package com.telnorio.t3platform.authserver;

import com.telnorio.t3platform.authserver.worker.AuthValidateWorker;
import com.telnorio.t3platform.authserver.worker.AuthValidationResultProvider;
import com.telnorio.t3platform.common.ServiceConstants;
import com.telnorio.t3platform.servicebus.ServiceBus;
import com.telnorio.t3platform.servicebus.internalserver.T3SimpleInternalServer;
import com.telnorio.t3series.framework.configuration.Configuration;
import com.telnorio.t3simpleserver.service.ServiceManager;
import com.telnorio.t3simpleserver.worker.SingleInformationContainer;

import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class AuthServer extends T3SimpleInternalServer {
	/**
	 * Key under which initializeOther stores the SessionManager; it is public, so other classes
	 * can read the same key.
	 */
	public static final String SESSION_MANAGER;
	public static final String SEED_INTERPRETER;
	/**
	 * Handed to the SessionManager. It is -1 when there is no configuration or no matching child
	 * entry, and otherwise it is whatever getValueAsInteger returns with -1 as its default.
	 */
	private final int sessionLimit;
	private static final String[] strings;

	public AuthServer(final String id, final ServiceBus serviceBus, final String configPath,
			final String attributeId, final Configuration configuration) {
		super(id, serviceBus, configPath, attributeId, configuration);

		if (configuration == null) {
			sessionLimit = -1;
		} else {
			final Configuration sessionLimitConfiguration = configuration.getChild(AuthServer.strings[0]);
			if (sessionLimitConfiguration != null) {
				// A child that exists but yields the default also gives -1; the resulting value is
				// logged either way.
				sessionLimit = sessionLimitConfiguration.getValueAsInteger(-1);
				logger.info(new StringBuilder(AuthServer.strings[1]).append(sessionLimit).append(AuthServer.strings[2])
						.toString());
			} else {
				sessionLimit = -1;
			}
		}
	}

	@Override
	protected Configuration getConfiguration() {
		return super.getLocalConfiguration(super.getConfiguration(), AuthServer.class, AuthServer.strings[6],
				AuthServer.strings[5], AuthServer.strings[4]);
	}

	@Override
	protected void initializeOther(final Map<String, Object> container,
	  final Map<String, Object> configuration) {
		super.initializeOther(container, configuration);
		// The cast assumes the entry is a SingleInformationContainer; if the entry is missing, the
		// addInformation calls below throw NullPointerException.
		final SingleInformationContainer informationContainer = (SingleInformationContainer) container
		  .get(AuthServer.strings[3]);
		// Each initialization creates one SessionManager, so workers that read it from the
		// container share a single session state.
		final SessionManager sessionManager = new SessionManager(sessionLimit);
		informationContainer.addInformation(SESSION_MANAGER, sessionManager);
		informationContainer.addInformation(SEED_INTERPRETER, new UserIdentityValueInterpreter());
	}

	@Override
	public boolean needAuthCheck(final String serviceName) {
		// Null or empty names fall through to requiring a check, as does every name other than the
		// two reserved ones; for example, Login returns false and any other service returns true.
		if (serviceName == null || "".equals(serviceName)) {
			return true;
		}

		if (!ServiceConstants.AuthServerReservedService.Login.toString().equals(serviceName)
		  && !ServiceConstants.AuthServerReservedService.AuthValidate.toString().equals(serviceName)) {
			return true;
		}

		return false;
	}

	@Override
	public boolean needLicenseCheck() {
		return false;
	}

	@Override
	protected void registerHiddenServices(final ServiceManager serviceManager) {
		// Registers the internal AuthValidate service with its worker and result provider
		final SortedMap<ServiceManager.ServiceComponentEntry, Map<String, String>> workerEntry = new TreeMap<ServiceManager.ServiceComponentEntry, Map<String, String>>();
		final String service = ServiceConstants.AuthServerReservedService.AuthValidate.toString();
		// Each TreeMap holds one entry with number 1 and no parameters. The worker entry is keyed
		// by the service name and the provider entry by the provider class's simple name, which
		// are the same strings the two factories are registered under below.
		workerEntry.put(new ServiceManager.ServiceComponentEntry(service, 1), Collections.emptyMap());

		final SortedMap<ServiceManager.ServiceComponentEntry, Map<String, String>> providerEntry = new TreeMap<ServiceManager.ServiceComponentEntry, Map<String, String>>();
		final String providerName = AuthValidationResultProvider.class.getSimpleName();
		providerEntry.put(new ServiceManager.ServiceComponentEntry(providerName, 1), Collections.emptyMap());

		serviceManager.registerService(service, null, null, workerEntry, providerEntry);
		serviceManager.registerWorkerFactory(service, new AuthValidateWorker());
		serviceManager.registerServiceResultProviderFactory(providerName, new AuthValidationResultProvider());

	}

	// Restores an XOR-masked string constant
	private static String decode(final char[] arr) {
		// Each char is XORed with a key chosen by its index modulo 5, so indexes 0 and 5 use 41,
		// indexes 1 and 6 use 29, and so on. Because XOR undoes itself, the array is restored in
		// place, and the interned string is returned.
		for (int i = 0, l = arr.length, len = l; i < len; i++) {
			len = l;
			int keyChar = 0;
			switch (i % 5) {
			case 0:
				keyChar = 41;
				break;
			case 1:
				keyChar = 29;
				break;
			case 2:
				keyChar = 88;
				break;
			case 3:
				keyChar = 116;
				break;
			 default :
				keyChar = 11;
				break;
			}
			arr[i] = (char) (arr[i] ^ keyChar);
		}
		return new String(arr).intern();
	}

	/**
	 * For a one-character string, the first char gets an extra XOR with 11 before decode runs; an
	 * empty string throws ArrayIndexOutOfBoundsException at arr[0].
	 */
	private static char[] toChars(final String str) {
		final char[] arr = str.toCharArray();
		if (arr.length < 2) {
			arr[0] = (char) (arr[0] ^ 11);
		}
		return arr;
	}

	static {
		// Runs once at class load, before any constructor, so the strings and public keys are
		// ready for the constructor and initializeOther.
		strings = new String[7];
		SESSION_MANAGER = decode(toChars("Zx+\007bFs\025\025eHz=\006"));
		SEED_INTERPRETER = decode(toChars("@y=\032\177@i!=e]x*\004yLi=\006"));
		AuthServer.strings[0] = decode(toChars("Zx+\007bFs\024\035f@i"));
		AuthServer.strings[1] = decode(toChars("zx+\007bFsx\030bDt,N+"));
		AuthServer.strings[2] = decode(toChars("\011h+\021yZ"));
		AuthServer.strings[3] = decode(toChars("@s>\033yD|,\035dG^7\032\177Ht6\021y"));
		AuthServer.strings[4] = decode(toChars("\\n=\006x\007e5\030"));
		AuthServer.strings[5] = decode(toChars("Y|+\007|Fo<ZsDq"));
		AuthServer.strings[6] = decode(toChars("Zx+\007bFsv\014fE"));
	}
}
