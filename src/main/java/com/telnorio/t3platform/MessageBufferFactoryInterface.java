/*
 * Factory contract: create returns a message buffer for the size its caller passes.
 */
package com.telnorio.t3platform;

public interface MessageBufferFactoryInterface {
	MessageBufferInterface create(int size);
}
