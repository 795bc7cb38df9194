/*
 * Hosts services inside the service bus process: it builds its configuration from a base
 * configuration, a shared directory and class-local files, wires an adapter that other components
 * use to reach it, and answers serialized requests. configureOther creates the adapter, which
 * initializeOther then publishes with a license value into a container taken from the init
 * parameters, so configuration must come before initialization. serve decodes a request, runs
 * doService and serializes the reply in the request's own format, notifying the event log
 * listeners at four stages under one trace id. A failure inside serve's try block becomes a
 * failure reply instead of an exception. Log text and lookup keys come from a static table of
 * encoded strings.
 */
package com.telnorio.t3platform.servicebus.internalserver;

import com.telnorio.t3platform.common.ApplicationConstants;
import com.telnorio.t3platform.common.ServiceConstants;
import com.telnorio.t3platform.event.DefaultEventLogListener;
import com.telnorio.t3platform.event.EventLogListenerInterface;
import com.telnorio.t3platform.message.MessageOperator;
import com.telnorio.t3platform.message.ServiceParameterOperator;
import com.telnorio.t3platform.registry.InternalServerInterface;
import com.telnorio.t3platform.servicebus.ServiceBus;
import com.telnorio.t3series.framework.ConfigurationException;
import com.telnorio.t3series.framework.configuration.Configuration;
import com.telnorio.t3series.framework.configuration.ConfigurationBuilder;
import com.telnorio.t3simpleserver.T3SimpleServerAbstract;
import com.telnorio.t3simpleserver.license.ServerLicenseValue;
import com.telnorio.t3simpleserver.service.ServiceManager;
import com.telnorio.t3simpleserver.worker.SingleInformationContainer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jdom2.JDOMException;

/**
 * T3Simple 내부 서버 구현체 클래스입니다.<br>
 * 
 */
public class T3SimpleInternalServer extends T3SimpleServerAbstract implements InternalServerInterface {
	/**
	 * Service bus this server belongs to; the adapter reads its worker thread count, connector
	 * factory and message buffer factory through getServicebus.
	 */
	private final ServiceBus serviceBus;
	private T3SimpleInternalServerAdapter adaptor;
	/**
	 * Prefix of every trace id built in serve, and also handed to the adapter as its identity
	 * value.
	 */
	private String identityValue;
	/**
	 * First argument of the configuration merge in getConfiguration, ahead of the common and local
	 * parts.
	 */
	private Configuration baseConfiguration;
	/**
	 * Channel-to-server map filled by registerTargetServer; a later registration replaces an
	 * earlier one for the same channel.
	 */
	private Map<String, String> targetServers = new HashMap<String, String>();

	public static boolean retryFlag;
	public static boolean m;

	public T3SimpleInternalServer(String serverId, ServiceBus serviceBus, String configPath, String identityValue,
			Configuration baseConfiguration) {
		super(serverId, configPath);
		this.baseConfiguration = baseConfiguration;
		this.serviceBus = serviceBus;
		this.identityValue = identityValue;
	}

	@Override
	protected Configuration getConfiguration() {
		ConfigurationBuilder builder = new ConfigurationBuilder();
		Configuration commonConfiguration = getCommonConfiguration();
		Configuration localConfiguration = super.getConfiguration();

		// Arguments are passed base, common, local in that order; the common part is null when its
		// directory failed to load.
		return builder.build(baseConfiguration, commonConfiguration, localConfiguration);
	}

	private Configuration getCommonConfiguration() {
		ConfigurationBuilder builder = new ConfigurationBuilder();
		Configuration result = null;
		try {
			result = builder.buildDir(ApplicationConstants.getCommonConfigPath());
		} catch (JDOMException | IOException | ConfigurationException ex) {
			// Load failures are logged, not thrown, so the method returns null and
			// getConfiguration merges that null.
			logger.warning(ex + strings[11] + ex.getMessage());
			if (logger.isLoggable(Level.FINER))
				logger.finer(ExceptionUtils.getStackTrace(ex));
		}
		return result;
	}

	protected void configureOther(Configuration configuration) {
		// Must run before initializeOther and createLocalLicenseValue, which both read the adapter
		// through getAdaptor.
		this.adaptor = new T3SimpleInternalServerAdapter(this);
		this.adaptor.setId(this.simpleServerId);
		this.adaptor.setInternalServerIdentityValue(this.identityValue);
	}

	protected void initializeOther(Map<String, Object> initParameters, Map<String, Object> initInformations) {
		if (this.getAdaptor() != null) {
			SingleInformationContainer container = (SingleInformationContainer) initParameters.get(strings[1]);
			// Without a container under this key nothing is published and no warning is logged.
			if (container == null) return;
			container.addInformation(strings[2], this.getAdaptor());
			ServerLicenseValue serverLicense = getLicenseValue();
			// The license value carries the adapter id, the same id configureOther copied from
			// simpleServerId.
			serverLicense.setServerId(this.getAdaptor().getId());
			container.addInformation(strings[3], serverLicense);
            if (!T3SimpleInternalServerFactory.ve) {
                return;
            }
		}
		
		// Reached, among other cases, when configureOther has not yet created the adapter.
		this.logger.warning(strings[0]);
	}

	protected boolean configureEventLogListener(Configuration serverConfiguration) {
		Configuration eventMonitorConfig = null;
		Configuration listenerNode = null;

		try {
			eventMonitorConfig = serverConfiguration.getChild(strings[18]);
			listenerNode = eventMonitorConfig.getChild(strings[19]);
			this.configureEventLogListener(eventMonitorConfig, listenerNode, listenerNode.getAttribute(strings[20], null));
		} finally {
			// The finally block registers the default listener when none exists, even if a lookup
			// above threw; the nodes passed may then still be null, and the exception propagates
			// afterwards.
			if (this.getEventLogListeners().isEmpty()) {
				// 등록된 리스너가 없으면 기본 리스너를 사용한다
				this.configureEventLogListener(eventMonitorConfig, listenerNode, DefaultEventLogListener.class.getName());
				this.logger.fine(strings[17]);
			}
		}

		return true;
	}

	/**
	 * Lifecycle hooks do nothing; requests arrive through serve.
	 */
	public void start() {
		// nothing do
	}

	public void stop() {
		// nothing do
	}

	@Override
	public byte[] serve(byte[] serviceParameterByte) {
        boolean z = T3SimpleInternalServerFactory.ve;
		byte[] result = null;

		// One trace id links the four event stages of a request; identity "A" with random value -7
		// gives "A-7".
		String traceId = this.identityValue + String.valueOf(this.random.nextInt());
		Collection<EventLogListenerInterface> eventMonitors = this.getEventLogListeners();

		// EventLogListener 호출부분 (before convert)
		// 플래그가 설정되어 있으면 첫 호출은 hasNext 검사 없이 진행된다
        Iterator<EventLogListenerInterface> itEvent = eventMonitors.iterator();
        for (boolean first = z; first || itEvent.hasNext(); first = false) {
            itEvent.next().fireEventLog(this, traceId, new Date(),
                    EventLogListenerInterface.EventLogType.INPUT, strings[16], new Object[] { serviceParameterByte });
        }

		// Decoding happens before the try, so an exception here leaves serve instead of becoming a
		// failure reply.
		Map msg = ServiceParameterOperator.getMessage(serviceParameterByte);
		try {
			// EventLogListener 호출부분 (after convert)
            itEvent = eventMonitors.iterator();
            for (boolean first = z; first || itEvent.hasNext(); first = false) {
                itEvent.next().fireEventLog(this, traceId, new Date(),
                        EventLogListenerInterface.EventLogType.INPUT2, strings[14], new Object[] { msg });
            }

			Map response = this.doService(msg);
			// The reply passes through validateMessage before any listener or serializer sees it.
			response = MessageOperator.validateMessage(response);

			// EventLogListener 호출부분 (before convert)
            itEvent = eventMonitors.iterator();
            for (boolean first = z; first || itEvent.hasNext(); first = false) {
                itEvent.next().fireEventLog(this, traceId, new Date(),
                        EventLogListenerInterface.EventLogType.OUTPUT, strings[15], new Object[] { response });
            }

			// 후처리
			String fmt = ServiceParameterOperator.getSerializationMethod(serviceParameterByte);

			result = ServiceParameterOperator.makeServiceParameter(fmt, response);

			// EventLogListener 호출부분 (after convert)
            itEvent = eventMonitors.iterator();
            for (boolean first = z; first || itEvent.hasNext(); first = false) {
                itEvent.next().fireEventLog(this, traceId, new Date(),
                        EventLogListenerInterface.EventLogType.OUTPUT2, strings[13], new Object[] { result });
            }

		} catch (Exception ex) {
			// Exceptions from doService, validation, serialization or any listener call inside the
			// try end up here.
			logger.warning(ex.getClass().toString() + strings[11] + ex.getMessage());
			logger.finer(ExceptionUtils.getStackTrace(ex));
			String serviceName = MessageOperator.getService(msg);
			// A missing service name becomes empty, so the failure text is still the server id, a
			// table separator and the name.
			if (serviceName == null) {
				serviceName = "";
			}
			// 응답 메시지 구성
			Map<String, Object> result_service = ServiceConstants.ServiceResultUtil .getServiceResultTypeIInformation(
					false, this.getID() + strings[12] + serviceName);
			// 오류시 새로운 메시지로 생성한다.
			Map<String, Object> resultMessage = MessageOperator.makeResponseMessage(this.getID(), msg, result_service);
			// The failure reply is a new response message built from the request and serialized in
			// the request's format, so the caller receives bytes instead of an exception.
			result = ServiceParameterOperator.makeServiceParameter(
					ServiceParameterOperator.getSerializationMethod(serviceParameterByte), resultMessage);
			if (retryFlag) {
				T3SimpleInternalServerFactory.ve = !z;
			}
		}
		return result;
	}

	public ServiceBus getServicebus() {
		return serviceBus;
	}

	protected T3SimpleInternalServerAdapter getAdaptor() {
		return adaptor;
	}

	protected ServerLicenseValue createLocalLicenseValue() {
		// Both identifiers are the adapter id; getAdaptor is null before configureOther, so an
		// earlier call throws NullPointerException.
		return new ServerLicenseValue(getAdaptor().getId(), getAdaptor().getId());
	}

	/**
	 * Authentication is required for every service name.
	 */
	public boolean needAuthCheck(String serviceName) {
		// nothing do
		return true;
	}

	/**
	 * Per-service license checks defer to the server-wide answer, which is false.
	 */
	public boolean needLicenseCheck(String serviceName) {
		// nothing do
		return this.needLicenseCheck();
	}

	@Override
	public boolean needLicenseCheck() {
		return false;
	}

	protected void registerTargetServer(Map<String, String> targetServerMap) {
		// A null map is ignored; for a duplicate channel the incoming entry wins.
		if (targetServerMap == null)
			return;

		this.targetServers.putAll(targetServerMap);
	}

	public String getTargetServerBy(String channel) {
		// Returns null for a channel that was never registered.
		return this.targetServers.get(channel);
	}

	protected void registerHiddenServices(ServiceManager sm) {
		// nothing do
	}

	/**
	 * Merges each named file, in the given order, onto baseConfiguration, reading them from the
	 * location of a marker resource named after the class, either inside its jar or in its
	 * directory on disk. Each file is merged as build(result, file), so every step builds on the
	 * result of the step before. A file that fails to parse is logged and skipped, keeping what
	 * was merged so far. Without the marker resource, the base is returned unchanged.
	 */
	protected Configuration getLocalConfiguration(Configuration baseConfiguration,
			Class<? extends T3SimpleInternalServer> clazz, String... configFiles) {
        boolean z = T3SimpleInternalServerFactory.ve;
		Configuration result = baseConfiguration;

		String className = clazz.getSimpleName();
		this.logger.info(strings[7] + className);

		ConfigurationBuilder builder;
		// Marker resource is the class's simple name plus a suffix from the table; its URL decides
		// where the config files are read from.
		URL config = clazz.getResource(className + strings[10]);
		if (config != null) {
			builder = new ConfigurationBuilder();
			Configuration rt, nt;
			// URLs starting with the prefix held in the table are read through the jar connection;
			// any other URL is treated as a file path.
			if (config.toString().startsWith(strings[6])) {
				try {
					JarURLConnection conn = (JarURLConnection) config.openConnection();
					JarFile jar = conn.getJarFile();
					// Jar entry names use slashes, so package a.b.c becomes "a/b/c/" in front of
					// each file name.
					String packageName = clazz.getPackage().getName().replace('.', '/') + "/";
					for (String configFile : configFiles) {
						this.logger.info(strings[5] + configFile + strings[4]);
						JarEntry jarEntry = jar.getJarEntry(packageName + configFile);

						if (jarEntry != null || z) {
							ByteArrayOutputStream content = new ByteArrayOutputStream();

							try (InputStream in = jar.getInputStream(jarEntry);) {
								// Copies the entry into memory in 4 KB chunks; content.toString
								// then decodes it with the platform default charset before XML
								// parsing.
								byte[] buf = new byte[4 * 1024];
								int length = 0;
								while ((length = in.read(buf)) != -1) {
									content.write(buf, 0, length);
								}

								nt = builder.buildXml(content.toString());
								rt = result;
								result = builder.build(rt, nt);
							} catch (ConfigurationException e) {
								e.printStackTrace();
							}
						}
					}
					jar.close();
				} catch (IOException e) {
					e.printStackTrace();
					if (z) {
						try {
							String path = new File(config.toURI()).getParentFile().getAbsolutePath();
							for (String configFile : configFiles) {
								File file = new File(path, configFile);
								this.logger.info(strings[5] + configFile + strings[9]);
								if (file != null && (file.exists() || z)) {
									try {
										nt = builder.build(file.getAbsolutePath());
										rt = result;
										result = builder.build(rt, nt);
									} catch (ConfigurationException | JDOMException | IOException e1) {
										this.logger.severe(file + ": " + e1.getMessage());
									}
								}
							}
						} catch (URISyntaxException e1) {
							e1.printStackTrace();
							this.logger.severe(strings[8] + getClass().getSimpleName());
						}
					}
				}
			} else {
				try {
					// Config files are resolved in the same directory as the marker resource.
					String path = new File(config.toURI()).getParentFile().getAbsolutePath();
					for (String configFile : configFiles) {
						File file = new File(path, configFile);
						this.logger.info(strings[5] + configFile + strings[9]);
						if (file != null && (file.exists() || z)) {
							try {
								nt = builder.build(file.getAbsolutePath());
								rt = result;
								result = builder.build(rt, nt);
							} catch (ConfigurationException | JDOMException | IOException e) {
								this.logger.severe(file + ": " + e.getMessage());
							}
						}
					}
				} catch (URISyntaxException e) {
					e.printStackTrace();
					if (z) {
						this.logger.severe(strings[8] + getClass().getSimpleName());
					}
				}
			}
		} else {
			// No marker resource was found; the base configuration is returned as is.
			this.logger.severe(strings[8] + getClass().getSimpleName());
		}

		return result;
	}

	// 인코딩된 문자열 테이블
	private static final String[] strings= {
		decodeString(decodeChars("\016rM{B\0177^iF\015cZ\177\007\023xK-U\030pV~S\030eZi")),
		decodeString(decodeChars("\024yYbU\020vKdH\023TPcS\034~QhU")),
		decodeString(decodeChars("\016rM{B\017V[lW\011rM")),
		decodeString(decodeChars("\016rM{B\017[VnB\023dZ[F\021bZ")),
		decodeString(decodeChars("]qMbJ]}^\177")),
		decodeString(decodeChars("\021x^iN\023p\037~B\017aVnB]qVaB]")),
		decodeString(decodeChars("\027vM7")),
		decodeString(decodeChars("\021x^iN\023p\037aH\036vS-D\022yYd@\010e^yN\022y\037bA]")),
		decodeString(decodeChars("\021x\\lK]tPcA\024pJ\177F\011~Pc\007\023xK-A\022bQi\007\033xM-")),
		decodeString(decodeChars("]qMbJ]qPaC\030e")),
		decodeString(decodeChars("StSlT\016")),
		decodeString(decodeChars("G7")),
		decodeString(decodeChars("]q^dK\030s\037yH]dZ\177Q\0307")),
		decodeString(decodeChars("\017rL}H\023dZ-B\023tPiB\031")),
		decodeString(decodeChars("\017rNxB\016c\037iB\036x[hC")),
		decodeString(decodeChars("\017rL}H\023dZ-J\034sZ")),
		decodeString(decodeChars("\017rNxB\016c\037\177B\036rV{B\031")),
		decodeString(decodeChars("\031rYlR\021c\037hQ\030yK-K\022p\037aN\016cZcB\0177Vc\007\010dZ")),
		decodeString(decodeChars("\030aZcS0xQdS\022e")),
		decodeString(decodeChars("\021~LyB\023rM")),
		decodeString(decodeChars("\036{^~T")),
	};

	/**
	 * For a one-character input, XORs that character with the key that decodeString uses at
	 * positions 4, 9, 14 and so on; longer input is returned unchanged.
	 */
	private static char[] decodeChars(String content) {
		char[] charArray = content.toCharArray();
		if (charArray.length < 2) {
			charArray[0] = (char) (charArray[0] ^ '\'');
		}
		return charArray;
	}
	/**
	 * XORs each character in place with one of five keys chosen by its index modulo 5 (index 7
	 * uses the case 2 key) and interns the result; the static table runs every literal through
	 * decodeChars and then this method.
	 */
	private static String decodeString(char[] array) {
		char[] chars = array;
		int i = 0;
		for (int len = chars.length; i < len; i++) {
			char c = chars[i];
			switch (i % 5) {
			case 0:  c ^= '}';
				break;
			case 1:  c ^= '\027';
				break;
			case 2:  c ^= '?';
				break;
			case 3:  c ^= '\r';
				break;
			default: c ^= '\'';
			}
			chars[i] = c;
		}
		return new String(chars).intern();
	}
}
