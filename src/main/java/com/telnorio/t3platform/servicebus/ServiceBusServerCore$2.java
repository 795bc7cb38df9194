package com.telnorio.t3platform.servicebus;

import com.telnorio.t3platform.registry.InternalServerInterface;

import java.util.concurrent.Callable;

class ServiceBusServerCore$2 implements Callable<byte[]> {

	final ServiceBusServerCore this$0;
	private final byte[] val$value;
	private final InternalServerInterface val$internalEngine;

	ServiceBusServerCore$2(ServiceBusServerCore servicebusservercore, InternalServerInterface internalserverinterface, byte[] value) {
		this$0 = servicebusservercore;
		val$internalEngine = internalserverinterface;
		val$value = value;
	}

	@Override
	public byte[] call() throws Exception {
		this$0.a.info((new StringBuilder(decoded[0])).append(val$internalEngine.getClass().getSimpleName()).toString());
		byte[] result = val$internalEngine.serve(val$value);
		this$0.a.info((new StringBuilder(decoded[1])).append(val$internalEngine.getClass().getSimpleName()).toString());
		return result;
	}

	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x4e;
		}
		return chars;
	}

	// Reverses the XOR string obfuscation with a five-key cycle
	private static String decode(char[] chars) {
		int length = chars.length;
		char[] result = chars;
		for (int i = 0; (length = length) > i; i++) {
			char[] work = result;
			int index = i;
			char c = work[index];
			int mask;
			switch(i % 5) {
				case 0:
					mask = 80;
					break;
				case 1:
					mask = 90;
					break;
				case 2:
					mask = 33;
					break;
				case 3:
					mask = 59;
					break;
				default:
					mask = 78;
					break;
			}
			work[index] = (char) (c ^= mask);
		}
		return new String(result).intern();
	}

	private static final String decoded[] = new String[] {
		decode(toChars("#.@I:p)DI894F\033!>z")), decode(toChars("54E\033=5(WR 7zNUn"))
	};
}
