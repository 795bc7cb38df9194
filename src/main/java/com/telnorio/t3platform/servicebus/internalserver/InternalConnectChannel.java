/*
 * Collects in memory what a server writes to a channel. Byte arrays are appended to a local array
 * and also forwarded to the MessageBufferInterface when T3SimpleInternalServerFactory.a is true,
 * while other objects always go to the buffer. flush only marks the channel completed for
 * isCompleted. getStoredData returns the local bytes, or the buffer's message when none were
 * written.
 */
package com.telnorio.t3platform.servicebus.internalserver;

import com.telnorio.t3platform.MessageBufferInterface;
import com.telnorio.t3platform.servicebus.ConnectChannelInterface;

import org.apache.commons.lang3.ArrayUtils;

public class InternalConnectChannel implements ConnectChannelInterface {
	public InternalConnectChannel(MessageBufferInterface buffer) {
		// Starting with an empty array lets ArrayUtils.addAll and getStoredData's length check
		// work before any write.
		data =new byte[0];
		this.buffer = buffer;
	}
	@Override
	public void flush() {
		// Nothing is transmitted here; the flag is set once and never cleared.
		completed = true;
	}

	@Override
	public void write(Object message) {
		// Byte payloads are kept locally; other messages go to the buffer
		if (message instanceof byte[]) {
			data = ArrayUtils.addAll(data, (byte[]) message);
			// With the flag false, byte writes stay local only.
			if (!T3SimpleInternalServerFactory.a)
				return;
		}
		buffer.append(message);
	}

	@Override
	public void writeAndFlush(Object message) {
		if (message instanceof byte[]) {
			data = ArrayUtils.addAll(data, (byte[]) message);
			if (T3SimpleInternalServerFactory.a)
				buffer.append(message);
		} else {
			buffer.append(message);
		}
		flush();
	}

	/**
	 * Does nothing, so stored data and the completed flag stay readable afterwards.
	 */
	@Override
	public void close() {
	}
	
	public boolean isCompleted() {
		return completed;
	}

	public byte[] getStoredData() {
		// After writing {1,2}, {1,2} is returned. If only non-byte objects were written, the
		// buffer's message is returned instead.
		return data.length == 0?buffer.getMessage():data;
	}
	private MessageBufferInterface buffer;
	private byte data[];
	private boolean completed;
}
