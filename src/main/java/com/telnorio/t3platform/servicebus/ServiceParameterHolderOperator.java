/*
 * Reads fields from a service parameter byte array through ServiceParameterOperator and memoises
 * them in a ServiceParameterHolder. The holder lookups for message, to, from, service, type and
 * broadcast check the holder's map under a key constant, parse only on a miss, and store non-null
 * results. They then return an empty map, empty array, empty string or false in place of null.
 * Date, description and contents are parsed on every call, and the byte-array overloads bypass the
 * holder. The key constants are built during class initialisation from char literals through
 * toChars and decode.
 */
package com.telnorio.t3platform.servicebus;

import com.telnorio.t3platform.message.ServiceParameterOperator;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

public class ServiceParameterHolderOperator {

	public static final String TO = decode(toChars("\006\014"));
	public static final String TYPE = decode(toChars("\006\032n@"));
	/**
	 * These four are assigned in the static block below, which runs after TO and TYPE have been
	 * initialised.
	 */
	public static final String FROM;
	public static final String BROADCAST;
	public static final String SERVICE;
	public static final String MESSAGE;

	static {
		MESSAGE = decode(toChars("\037\006mVU\025\006"));
		SERVICE = decode(toChars("\001\006lS]\021\006"));
		BROADCAST = decode(toChars("\020\021qDP\021\002mQ"));
		FROM = decode(toChars("\024\021qH"));
	}

	public ServiceParameterHolderOperator() {
	}

	/**
	 * Only this lookup accepts a null holder; the other holder lookups call holder.getInformation
	 * directly and throw NullPointerException on null.
	 */
	public static Map<String, Object> getMessage(ServiceParameterHolder holder) {
		if(holder == null) {
			return Collections.emptyMap();
		}
		// Anything stored under MESSAGE must be a Map, or this cast throws ClassCastException.
		@SuppressWarnings("unchecked")
		Map<String, Object> message = (Map<String, Object>) holder.getInformation(MESSAGE);
		if(message == null) {
			message = ServiceParameterOperator.getMessage(holder.getServiceParameter());
			// Null results are not cached, so an absent field is parsed again on every call; the
			// same holds for every cached lookup here.
			if(message != null) {
				holder.setInformation(MESSAGE, message);
			}
		}
		// An empty result is the immutable empty map, but otherwise the cached map itself is
		// returned, so caller changes alter what later calls see.
		return message == null ? Collections.<String, Object> emptyMap() : message;
	}

	public static String[] getTo(ServiceParameterHolder holder) {
		String to[] = (String[]) holder.getInformation(TO);
		if (to == null) {
			to = ServiceParameterOperator.getTo(holder.getServiceParameter());
			if (to != null) {
				holder.setInformation(TO, to);
			}
		}
		// A miss yields a fresh zero-length array, while a hit returns the cached array itself.
		return to == null ? new String[0] : to;
	}

	public static String getFrom(ServiceParameterHolder holder) {
		String from = (String) holder.getInformation(FROM);
		if (from == null) {
			from = ServiceParameterOperator.getFrom(holder.getServiceParameter());
			if (from != null) {
				holder.setInformation(FROM, from);
			}
		}
		return from == null ? "" : from;
	}

	public static String getService(ServiceParameterHolder holder) {
		String service = (String) holder.getInformation(SERVICE);
		if (service == null) {
			service = ServiceParameterOperator.getService(holder.getServiceParameter());
			if (service != null) {
				holder.setInformation(SERVICE, service);
			}
		}
		return service == null ? "" : service;
	}

	public static String getType(ServiceParameterHolder holder) {
		String type = (String) holder.getInformation(TYPE);
		if (type == null) {
			type = ServiceParameterOperator.getType(holder.getServiceParameter());
			if (type != null) {
				holder.setInformation(TYPE, type);
			}
		}
		return type == null ? "" : type;
	}

	/**
	 * Unlike the lookups above, date, description and contents are parsed anew on each call and
	 * never cached.
	 */
	public static Date getDate(ServiceParameterHolder holder) {
		return ServiceParameterOperator.getDate(holder.getServiceParameter());
	}

	public static String getDescription(ServiceParameterHolder holder) {
		return ServiceParameterOperator.getDescription(holder.getServiceParameter());
	}

	public static Object getContents(ServiceParameterHolder holder) {
		return ServiceParameterOperator.getContents(holder.getServiceParameter());
	}
	/**
	 * The parsed flag is cached under BROADCAST, and an absent value reads as false.
	 */
	public static boolean isBroadcast(ServiceParameterHolder holder) {
		Boolean broadcast = (Boolean) holder.getInformation(BROADCAST);
		if (broadcast == null) {
			broadcast = ServiceParameterOperator.isBroadcast(holder.getServiceParameter());
			if (broadcast != null) {
				holder.setInformation(BROADCAST, broadcast);
			}
		}
		return broadcast == null ? false : broadcast.booleanValue();
	}

	public static boolean isBroadcast(byte[] parameter) {
		return ServiceParameterOperator.isBroadcast(parameter);
	}

	/**
	 * Returns the parser result unchanged, with no caching and no null-to-empty replacement.
	 */
	public static String[] getTo(byte[] serviceparameter) {
		return ServiceParameterOperator.getTo(serviceparameter);
	}

	/**
	 * With singleDestination true, only the first recipient is kept, so {"a","b"} becomes {"a"},
	 * and null or empty gives a zero-length array. With false, the result is returned as is,
	 * including null.
	 */
	public static String[] getTo(byte[] serviceParameter, boolean singleDestination) {
		String to[] = getTo(serviceParameter);
		if (!singleDestination) {
			return to;
		} else {
			return to != null && to.length > 0 ? (new String[] {
					to[0]
			}) : new String[0];
		}
	}

	/**
	 * Produces a mutable array for decode, which overwrites it. A one-char literal first has its
	 * char XORed with 0x34. An empty literal throws ArrayIndexOutOfBoundsException, because length
	 * 0 also passes the test.
	 */
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x34;
		}
		return chars;
	}

	// Reverses the XOR string obfuscation with a five-key cycle
	private static String decode(char[] chars) {
		// The mask depends only on i % 5, so indices 0, 5 and 10 share a mask and index 7 uses the
		// same mask as index 2.
		int length = chars.length;
		char[] result = chars;
		// The self-assignment changes nothing; the loop runs i from 0 to length - 1.
		for (int i = 0; (length = length) > i; i++) {
			char[] work = result;
			int index = i;
			char c = work[index];
			int mask;
			switch(i % 5) {
				case 0:
					mask = 114;
					break;
				case 1:
					mask = 99;
					break;
				case 2:
					mask = 30;
					break;
				case 3:
					mask = 37;
					break;
				default:
					mask = 52;
					break;
			}
			work[index] = (char) (c ^= mask);
		}
		// intern returns the pooled instance, so equal constants are the same object.
		return new String(result).intern();
	}
}
