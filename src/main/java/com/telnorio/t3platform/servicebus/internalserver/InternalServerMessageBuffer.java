/*
 * Accumulates byte-array messages into one growing array and uses ServiceParameterOperator to
 * examine them. append concatenates bytes and ignores other types. isHeader tests whether a
 * message begins with a parameter header, and isTail tests whether the accumulated bytes form a
 * complete parameter.
 */
package com.telnorio.t3platform.servicebus.internalserver;

import com.telnorio.t3platform.MessageBufferInterface;
import com.telnorio.t3platform.message.ServiceParameterOperator;

import org.apache.commons.lang3.ArrayUtils;

public class InternalServerMessageBuffer implements MessageBufferInterface {

	public InternalServerMessageBuffer() {
		message = new byte[0];
	}

	@Override
	public void append(Object message) {
		if (message instanceof byte[]) {
			// Each append allocates a new array that holds the old bytes followed by the new ones.
			this.message = ArrayUtils.addAll(this.message, (byte[]) message);
		}
	}

	@Override
	public boolean isHeader(Object message) {
		boolean flag = T3SimpleInternalServerFactory.a;
		if (message instanceof byte[]) {
			byte tmp[] = (byte[]) message;
			// At most PARAMETER_HEADER_SIZE leading bytes are copied, and a shorter message is
			// taken whole, so a 3-byte message gives a 3-byte prefix.
			byte newtmp[] = new byte[Math.min(tmp.length, ServiceParameterOperator.PARAMETER_HEADER_SIZE)];
			int i = 0;
			// With the flag true or false, each prefix byte is copied exactly once, so the result
			// does not depend on it.
			if (flag && newtmp.length > 0) {
				newtmp[i] = tmp[i];
				i++;
			}
			for (; i < newtmp.length; i++) {
				newtmp[i] = tmp[i];
			}
			return ServiceParameterOperator.isHeader(newtmp);
		} else {
			return false;
		}
	}

	@Override
	public byte[] getMessage() {
		return message;
	}

	@Override
	public String toString(Object bytearray) {
		if (bytearray instanceof byte[]) {
			byte buf[] = (byte[]) bytearray;
			// Decodes with the platform default charset.
			return new String(buf);
		} else {
			return "";
		}
	}

	/**
	 * Tests the whole accumulated array, not only the last appended chunk.
	 */
	public boolean isTail() {
		return ServiceParameterOperator.isParameterComplete(getMessage());
	}

	private byte message[];
}
