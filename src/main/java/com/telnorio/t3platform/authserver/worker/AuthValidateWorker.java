/*
 * Validates a session for a caller and reports the caller's server ID and user ID. configure takes
 * an information container and, when the adapter is the internal server adapter, keeps that
 * adapter so checkRegisteredServer can ask its service bus for the ID of a named server. work then
 * follows one of three paths. A named but unknown server fails at once. A known server with no
 * session succeeds with an empty user ID. Otherwise the user ID that UserIdentityValueInterpreter
 * reads from the session is validated by SessionManager, and the result body goes back into the
 * same service map that was passed in.
 */
package com.telnorio.t3platform.authserver.worker;

import com.telnorio.t3platform.adaptor.PlatformAdaptorAbstract;
import com.telnorio.t3platform.authserver.SessionManager;
import com.telnorio.t3platform.authserver.UserIdentityValueInterpreter;
import com.telnorio.t3platform.servicebus.ServiceBus;
import com.telnorio.t3platform.servicebus.internalserver.T3SimpleInternalServerAdapter;
import com.telnorio.t3series.framework.ConfigurationException;
import com.telnorio.t3simpleserver.worker.AbstractWorker;
import com.telnorio.t3simpleserver.worker.ConfigParameterUtil;
import com.telnorio.t3simpleserver.worker.SingleInformationContainer;
import com.telnorio.t3simpleserver.worker.WorkerFactoryInterface;
import com.telnorio.t3simpleserver.worker.WorkerInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * 유효한 세션을 검증하는 서비스를 구현합니다.
 * 등록된 서버의 요청이고 세션 값이 없으면 서버 ID만 반환하고, 세션 값이 전달되면
 * UserIdentityValueInterpreter로 UserID를 추출하여 SessionManager로 세션을 검증한 결과를 반환한다.
 */
public class AuthValidateWorker extends AbstractWorker implements WorkerFactoryInterface {
	private SingleInformationContainer informationContainer;
	private T3SimpleInternalServerAdapter internalServerAdapter;
	
	/**
	 * Fixed keys, codes and messages, each built by running decrypt(String) and then
	 * decrypt(char[]) over a literal; every strings index used below refers to this array.
	 */
	private static final String[] strings = new String[] { decrypt(decrypt("\013\030SAe\011\030kJx\010\023J")), decrypt(decrypt("\015\023JYo\014?\\")), decrypt(decrypt("\015\023K\\c\021\030qK")), decrypt(decrypt("\035\031V[o\020\002K")), decrypt(decrypt(",\023_Fy\012\023JJn^\005]]|\033\004")), decrypt(decrypt("\027\022]A~\027\002Afd\012\023J_x\033\002]]")), decrypt(decrypt("\027\030NNf\027\022kJy\015\037WA")), decrypt(decrypt("\037\003LGX\033\005MC~")), decrypt(decrypt("\013\005]]C\032")), decrypt(decrypt("+\030SAe\011\030\030\\o\014\000]]")), decrypt(decrypt("\015\023K\\c\021\030uNd\037\021]]")), decrypt(decrypt("\015\023JYo\0148YBo")), decrypt(decrypt("0\031\030\\o\014\000]]*\037\022Y_~\033\004")), decrypt(decrypt("0\031\030\\o\014\000QLo^\024M\\")) };

	@Override
	public WorkerInterface createWorker() {
		return new AuthValidateWorker();
	}

	@Override
	public void configure(Map<String, ? extends Object> configMap) throws ConfigurationException {
		informationContainer = ConfigParameterUtil.getInformationContainer(configMap);
		
		// Any other adapter type leaves internalServerAdapter null, so every request that names a
		// server then fails the registration check in work.
		final PlatformAdaptorAbstract adapter = ConfigParameterUtil.getServerAdapter(configMap);
		if (adapter instanceof T3SimpleInternalServerAdapter) {
			this.internalServerAdapter = (T3SimpleInternalServerAdapter) adapter;
		}
	}

	@Override
	public Map<String, Object> work(Map<String, Object> serviceMap) {
		final Map<String, Object> bodyMap = (Map<String, Object>) serviceMap.get(strings[3]);
		final String connectedServerNm = (String) bodyMap.get(strings[11]);
		final String connectedServerID = checkRegisteredServer(connectedServerNm);
		// A named server without an ID fails with no result body added; a request with no server
		// name goes on to the session path instead.
		if (connectedServerNm != null && connectedServerID == null) {
			this.setSuccess(false);
			this.setResultCode(strings[0]);
			this.setResultMessage(strings[9]);
			return serviceMap;
		}
		final Map<String, Object> resultBodyMap = new HashMap<String, Object>();
		final String sessionId = (String) bodyMap.get(strings[2]);
		// A registered server calling without a session gets success with an empty user ID and its
		// own server ID, and no session lookup is made.
		if (connectedServerID != null && sessionId == null) {
			resultBodyMap.put(strings[8], "");
			resultBodyMap.put(strings[1], connectedServerID);
			this.setSuccess(true);
			this.setResultMessage(strings[4]);
			serviceMap.put(strings[7], resultBodyMap);
			return serviceMap;
		}

		// Both helpers come from the container set by configure, so configure must have run on
		// this instance before any request reaches this point.
		final SessionManager sessionManager = (SessionManager) informationContainer.getInformation(strings[10]);
		final UserIdentityValueInterpreter idInterpreter = (UserIdentityValueInterpreter) informationContainer.getInformation(strings[5]);

		final String userId = idInterpreter.getID(sessionId);
		SessionManager.SessionResult result = sessionManager.validate(userId, sessionId);

		if (SessionManager.SessionResult.SUCCESS == result) {
			resultBodyMap.put(strings[8], userId);
			resultBodyMap.put(strings[1], connectedServerID);

			this.setSuccess(true);
			// A nonzero shared flag turns a valid session into a failure, although the user and
			// server IDs already put in the body stay there.
			if (AuthValidationResultProvider.flag != 0) {
				this.setSuccess(false);
				this.setResultCode(strings[6]);
				logger.warning(strings[6]);
			}
		} else {
			this.setSuccess(false);
			this.setResultCode(strings[6]);
			logger.warning(strings[6]);
		}

		// From here the session result's text is the message on every path, and the body map is
		// stored even when a failed validation left it empty.
		this.setResultMessage(result.toString());
		serviceMap.put(strings[7], resultBodyMap);
		return serviceMap;
	}

	/**
	 * 입력된 serverName이 유효한 서버가 등록된 서버인지 체크한다.
	 * 
	 * @param serverName 서버 이름
	 * @return 등록된 서버의 ID, 확인할 수 없으면 null
	 */
	private String checkRegisteredServer(String serverName) {
		// Without an adapter or a service bus no lookup is possible, so null is returned and work
		// treats the server as unregistered.
		if(this.internalServerAdapter==null){
			logger.warning(strings[12]);
			
			return null;
		}
		final ServiceBus bus=this.internalServerAdapter.getServiceBus();
		if(bus==null){
			logger.warning(strings[13]);
			return null;
		}
		
		return bus.getServerID(serverName);
	}

	/**
	 * Returns the string's characters; a one-character string also has that character XORed with
	 * 10, and an empty string makes buf[0] throw ArrayIndexOutOfBoundsException.
	 */
	private static char[] decrypt(String input) {
		char[] buf = input.toCharArray();

		if (buf.length < 2)
			buf[0] ^= 10;

		return buf;
	}

	/**
	 * XORs each character in place with a key picked by index modulo 5 from 126, 118, 56, 47 and
	 * 10; for example, index 7 gives 7 % 5 = 2 and key 56. The result is interned, so equal keys
	 * share one String instance.
	 */
	private static String decrypt(char[] data) {
		int i = 0;
		for (int len = data.length; i < len; i++) {
			data[i] ^= i % 5 == 0 ? 126 : i % 5 == 1 ? 118 : i % 5 == 2 ? 56 : i % 5 == 3 ? 47 : 10;
		}

		return new String(data).intern();
	}
}
