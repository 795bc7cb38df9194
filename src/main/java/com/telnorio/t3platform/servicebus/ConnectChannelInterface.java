/*
 * Contract for a message channel: write adds a message, flush completes output, writeAndFlush does
 * both in one call, and close ends use.
 */
package com.telnorio.t3platform.servicebus;

public interface ConnectChannelInterface {
	public abstract void flush();
	public abstract void write(Object message);
	public abstract void writeAndFlush(Object message);
	public abstract void close();
}
