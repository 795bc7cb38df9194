/*
 * Lets callers reach the internal server through the platform adaptor interface by running each
 * request through a freshly built service bus server core and reading back the reply it stores.
 * doSyncService serializes the message, drives the core through establish, receive and completion
 * on an in-memory channel, and decodes the stored bytes. doAsyncService runs that same path on the
 * adapter's thread pool and hands the result to a client handler. The pool is created once per
 * adapter and given to every core it builds.
 */
package com.telnorio.t3platform.servicebus.internalserver;

import com.telnorio.t3platform.ClientHandlerInterface;
import com.telnorio.t3platform.MessageBufferFactoryInterface;
import com.telnorio.t3platform.ServerHandlerInterface;
import com.telnorio.t3platform.adaptor.PlatformAdaptorAbstract;
import com.telnorio.t3platform.message.ServiceParameterOperator;
import com.telnorio.t3platform.servicebus.ConnectorInterface;
import com.telnorio.t3platform.servicebus.ServiceBus;
import com.telnorio.t3platform.servicebus.ServiceBusServerCore;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * T3Simple 내부 서버를 구현한 내부서버어댑터입니다.<br>
 * 
 */
public class T3SimpleInternalServerAdapter extends PlatformAdaptorAbstract {
	private final T3SimpleInternalServer server;
	/**
	 * Fixed pool created in the constructor; it runs async requests and is also passed to each
	 * ServiceBusServerCore built in doSyncService.
	 */
	private final ExecutorService executor;

	/**
	 * 생성자
	 * 
	 * @param server
	 *            내부 서버 객체
	 */
	public T3SimpleInternalServerAdapter(T3SimpleInternalServer server) {
		this.server = server;
		// A null server leaves no service bus, which falls through to the default pool size.
		ServiceBus sb = this.server != null ? this.server.getServicebus() : null;
		// Worker Thread count 값이 0보다 클 때만 해당 값을 사용
		if (sb != null && sb.getWorkerThreadCount() > 0) {
			this.executor = Executors.newFixedThreadPool(sb.getWorkerThreadCount());
		} else {
			// Falls back to 200 threads when there is no bus or its worker count is zero or
			// negative.
			this.executor = Executors.newFixedThreadPool(200);
		}
	}
	
	public void initialize(Map<String, Object> initParameters, Map<String, Object> initInformations) {

	}

	/**
	 * Adaptor 서비스 실행
	 * 
	 * @param inputMessage
	 *            서비스 실행 요청메시지
	 * @param clientHandler
	 *            Server로 부터 returned된 응답 메시지 데이터를 받을 Handler
	 */
	protected void doAsyncService(final Map<String, Object> inputMessage, final ClientHandlerInterface clientHandler) {
		// The server id is applied on the caller's thread before queuing; doSyncService applies it
		// again to what it receives.
		final Map<String, Object> message2 = this.applyServerID(inputMessage);

		// The Future returned by submit is not kept, so an exception thrown in the task stays
		// inside it and reaches neither the caller nor the handler.
		this.executor.submit(new Callable<Map<String, Object>>() {
			@Override
			public Map<String, Object> call() throws Exception {
				T3SimpleInternalServerAdapter.this.logger.fine(taskStrings[0]);
				Map<String, Object> response = T3SimpleInternalServerAdapter.this.doSyncService(message2);
				// The handler runs on the pool thread after the synchronous call has returned its
				// reply.
				clientHandler.handle(response);
                T3SimpleInternalServerAdapter.this.logger.fine(taskStrings[1]);
				return response;
			}
		});
	}

	/**
	 * Identity Value를 설정한다.
	 * 
	 * @param value
	 */
	void setInternalServerIdentityValue(String value) {
		super.setIdentityValue(value);
	}

	/**
	 * Identity Value를 참조하여 알수 없는 내부 서버에서 정상적인 서버인지를 판단하는 값을 제공한다.
	 * 
	 * @return
	 */
	public String getInternalServerIdentityValue() {
		return super.getIdentityValue();
	}

	/**
	 * Adaptor 서비스 실행
	 * 
	 * @param inputMessage
	 *            서비스 실행 요청메시지
	 * 
	 * @return response message
	 */
	public Map<String, Object> doSyncService(Map<String, Object> inputMessage) {
	    boolean z = T3SimpleInternalServerFactory.ve;
        // From here on the method works with the message returned by applyServerID.
        inputMessage = this.applyServerID(inputMessage);
		ServiceBus servicebus = this.server.getServicebus();
		// 입력받은 메시지 때문에 targets 을 알수 있음
		String[] targets = (String[]) inputMessage.get(strings[0]);

		// 메시지를 직렬화된 서비스 파라미터로 변경하는 부분
		byte[] buffer = ServiceParameterOperator.makeServiceParameter(
				this.getSerializationMethod((String) inputMessage.get(strings[1]), targets), inputMessage);

		// Every call builds its own buffer, connector, core and channel, so concurrent calls share
		// only the service bus and the executor.
		InternalServerMessageBuffer buf = new InternalServerMessageBuffer();
		ConnectorInterface conn = servicebus.getConnectorFactory().create(false);

		ServiceBusServerCore core = new ServiceBusServerCore(servicebus, this.executor, conn, buf);
		MessageBufferFactoryInterface msgBufferFactory = servicebus.getMessageBufferFactory();

		// The channel's buffer comes from the bus's message buffer factory; whatever the core
		// writes to the channel becomes the reply.
		InternalConnectChannel channel = new InternalConnectChannel(msgBufferFactory.create(-1));
		// The order is fixed: establish the channel, feed the request bytes, then signal
		// completion.
		core.establish(channel);
		core.receiveMessage(buffer);
		core.receiveMessageComplete();
		// Decodes whatever the channel has stored once receiveMessageComplete has returned.
		Map<String, Object> message = ServiceParameterOperator.getMessage(channel.getStoredData());
		if (z) {
            T3SimpleInternalServer.retryFlag = !T3SimpleInternalServer.retryFlag;
		}
		return message;
	}

	/**
	 * No service handler is provided here; getClientHandler and getConfigFilePath likewise return
	 * null.
	 */
	public ServerHandlerInterface getServiceHandler(PlatformAdaptorAbstract adaptor) {
		return null;
	}

	public ClientHandlerInterface getClientHandler(PlatformAdaptorAbstract adaptor) {
		return null;
	}
	
	public String getConfigFilePath() {
		return null;
	}

	/**
	 * adaptor의 id를 설정한다.
	 * 
	 * @param id
	 *            adaptor의 id
	 */
	@Override
	public void setId(String id) {
		super.setId(id);
	}

	/**
	 * {@link ServiceBus} 객체를 반환한다.
	 * 
	 * @return
	 */
	public ServiceBus getServiceBus() {
		// Throws NullPointerException when the adapter was built with a null server.
		return this.server.getServicebus();
	}
    // 인코딩된 문자열 테이블
    private static final String[] strings= {
        decodeString(decodeChars("m~")),
        decodeString(decodeChars("jt\024!Czt")),
    };
    /**
     * Same scheme as the string decoder in T3SimpleInternalServer: a one-character input is XORed
     * with the position 4 key before decodeString runs.
     */
    private static char[] decodeChars(String content) {
        char[] charArray = content.toCharArray();
        if (charArray.length < 2) {
            charArray[0] = (char) (charArray[0] ^ '*');
        }
        return charArray;
    }
    /**
     * XORs characters in place with five index-based keys (index 6 uses the case 1 key) and
     * interns the result.
     */
    private static String decodeString(char[] array) {
        char[] chars = array;
        int i = 0;
        for (int len = chars.length; i < len; i++) {
            char c = chars[i];
            switch (i % 5) {
            case 0:  c ^= '\031';
                break;
            case 1:  c ^= '\021';
                break;
            case 2:  c ^= 'f';
                break;
            case 3:  c ^= 'W';
                break;
            default: c ^= '*';
            }
            chars[i] = c;
        }
        return new String(chars).intern();
    }

    // 비동기 서비스 작업에서 사용하는 인코딩된 문자열 테이블
    private static final String[] taskStrings= {
        decodeTaskString(decodeTaskChars("fbd::'{r6yte|&-bu")),
        decodeTaskString(decodeTaskChars("fbd::'{r6yc~s1")),
    };
    /**
     * Pre-step for the task message table: a one-character input is XORed with the position 4 key.
     */
    private static char[] decodeTaskChars(String content) {
        char[] charArray = content.toCharArray();
        if (charArray.length < 2) {
            charArray[0] = (char) (charArray[0] ^ 'Y');
        }
        return charArray;
    }
    /**
     * Same five-key XOR as decodeString but with its own keys, used only for the log lines of the
     * async task.
     */
    private static String decodeTaskString(char[] array) {
        char[] chars = array;
        int i = 0;
        for (int len = chars.length; i < len; i++) {
            char c = chars[i];
            switch (i % 5) {
            case 0:  c ^= '\007';
                break;
            case 1:  c ^= '\021';
                break;
            case 2:  c ^= '\035';
                break;
            case 3:  c ^= 'T';
                break;
            default: c ^= 'Y';
            }
            chars[i] = c;
        }
        return new String(chars).intern();
    }
}
