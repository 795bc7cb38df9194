/*
 * Builds and starts an internal server through a template method. create resolves a configuration
 * path and lets a subclass build the server through makeServer. It then registers the target
 * server names, configures the server and initializes it, in that order. Two names decoded into
 * strings select which configuration child and attribute are read.
 */
package com.telnorio.t3platform.servicebus.internalserver;

import com.telnorio.t3platform.servicebus.ServiceBus;
import com.telnorio.t3series.framework.configuration.Configuration;
import com.telnorio.t3simpleserver.common.ApplicationConstants;

import java.util.Map;

public abstract class T3SimpleInternalServerFactory {
	public static boolean flag;
	static boolean a, ve;
	
	public T3SimpleInternalServer create(String serverName, Configuration config, ServiceBus bus,
			Map<String, String> targetServerNames) {
		// The base path is extended only when the configuration has the child named by strings[0];
		// otherwise the constant path is used unchanged.
		String configPath = ApplicationConstants.PATH_CONFIG;
		Configuration directoryPath = config.getChild(strings[0]);
		if (directoryPath != null) {
			configPath += directoryPath.getValue("");
		}

		T3SimpleInternalServer server = makeServer(
				serverName,
				bus,
				configPath,
				config.getAttribute(strings[1]),
				config
		);
		
		// The server is returned only after these three calls have run in this order.
		server.registerTargetServer(targetServerNames);
		server.configure();
		server.initialize();
		
		return server;
	}
	
	/**
	 * Subclasses return the concrete server; create passes the attribute named by strings[1] as
	 * attributeId and the full configuration as the last argument.
	 */
	abstract protected T3SimpleInternalServer makeServer(
			String id, ServiceBus bus,
			String configPath, String attributeId, Configuration configuration);
	

	private static final String[] strings = {
		decode(toChars("\000 e&h\004")),
		decode(toChars("\012+n.u\012;r"))
	};
	
	/**
	 * Only a one-character input is changed here: its single char is XORed with 1 before decode
	 * runs.
	 */
	private static char[] toChars(String inputStr) {
		char[] chars = inputStr.toCharArray();

        if (chars.length < 2) {
            chars[0] = (char) (chars[0] ^ 1);
        }

        return chars;
	}
	
	/**
	 * Each char is XORed in place with a key picked by its index mod 5, and the result is
	 * interned; for example, index 7 gives 7 % 5 = 2, so the key is 11.
	 */
	private static String decode(char[] input) { 
        int x = 0; 
        for (int i = 0; i < input.length; i++) { 

            switch (i % 5) { 
            case 0: 
                x = 99; 
                break; 
            case 1: 
                x = 79; 
                break; 
            case 2: 
                x = 11; 
                break; 
            case 3: 
                x = 64; 
                break; 
            default: 
                x = 1; 
                break; 
            } 

            input[i] = (char) (input[i] ^ x); 
        } 

        return new String(input).intern(); 
    } 
}
