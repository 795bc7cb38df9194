/*
 * Subclasses do the sending through doSyncService and doAsyncService(Map, handler). This class
 * adds the sender id and per-user batching: queued message and handler pairs are sent together,
 * and one future completes once every answer has been handled.
 */
package com.telnorio.t3platform.adaptor;

import com.telnorio.t3platform.ClientHandlerInterface;
import com.telnorio.t3platform.message.MessageOperator;
import com.telnorio.t3platform.message.ServiceParameterOperator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * The client side of the bus: sends messages as the adaptor's server, one at a time or in batches per user.
 */
public abstract class PlatformAdaptorAbstract {
	protected final Logger logger = Logger.getLogger(getClass().getName());
	private String id;
	private String identityValue;
	/**
	 * Each element is a two-slot array, message at 0 and handler at 1, read in that order when the
	 * batch is sent.
	 */
	private final Map<Object, List<Object[]>> asyncJobs = new ConcurrentHashMap<Object, List<Object[]>>();

	public abstract Map<String, Object> doSyncService(Map<String, Object> inputMessage);

	protected abstract void doAsyncService(Map<String, Object> inputMessage, ClientHandlerInterface clientHandler);

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	protected String getIdentityValue() {
		return identityValue;
	}

	protected void setIdentityValue(String identityValue) {
		this.identityValue = identityValue;
	}

	/** A copy of the message sent as this adaptor's server. */
	protected Map<String, Object> applyServerID(Map<String, Object> message) {
		// Copies first, so the caller's map keeps its own from value.
		Map<String, Object> result = new HashMap<String, Object>(message);
		result.put(MessageOperator.FROM, id);
		return result;
	}

	protected String getSerializationMethod(String service, String[] to) {
		return ServiceParameterOperator.SERIALIZATION_JAVA;
	}

	/** Queues a message for {@link #doAsyncService(Object)}; its answer goes to the handler. */
	public void addAsyncServiceJob(Object user, Map<String, Object> message, ClientHandlerInterface handler) {
		asyncJobs.computeIfAbsent(user, u -> new ArrayList<Object[]>()).add(new Object[] { message, handler });
	}

	/** Sends the user's queued messages; the future is done when every answer was handled. */
	@SuppressWarnings("unchecked")
	public Future<Boolean> doAsyncService(Object user) {
		// Removing takes the whole batch at once; a second call for the same user finds nothing
		// unless jobs were queued again.
		List<Object[]> jobs = asyncJobs.remove(user);
		final CompletableFuture<Boolean> done = new CompletableFuture<Boolean>();
		// An unknown user or an empty batch gives a future that is already done.
		if (jobs == null || jobs.isEmpty()) {
			done.complete(true);
			return done;
		}
		// One count per job: with three jobs, the third answer takes it from 1 to 0 and completes
		// the future.
		final AtomicInteger left = new AtomicInteger(jobs.size());
		for (Object[] job : jobs) {
			final ClientHandlerInterface handler = (ClientHandlerInterface) job[1];
			doAsyncService((Map<String, Object>) job[0], new ClientHandlerInterface() {
				public void handle(Map<String, Object> message) {
					try {
						handler.handle(message);
					} finally {
						// Counted in finally, so a handler that throws still counts and the future
						// cannot wait forever on it.
						if (left.decrementAndGet() == 0) {
							done.complete(true);
						}
					}
				}

				public boolean handled() {
					return done.isDone();
				}
			});
		}
		return done;
	}
}
