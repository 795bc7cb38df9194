/*
 * Takes pieces as plain Object; implementations decide which types append, isHeader and toString
 * accept.
 */
package com.telnorio.t3platform;

/**
 * Gathers the bytes of one service parameter.
 */
public interface MessageBufferInterface {
	void append(Object message);

	boolean isHeader(Object message);

	byte[] getMessage();

	String toString(Object bytearray);
}
