/*
 * Answers model-information requests by reading a request name from the message contents. For one
 * recognized name it lists the server ids taken from the service bus in configure, followed by one
 * fixed extra row. For a second name it returns a single row holding an empty string. Any other
 * name marks the result unsuccessful and returns the resource without column or data entries.
 * configure must run first for ids to appear, and ids in ignorableServers are skipped only while
 * BillingWorkerUtil.a is zero.
 */
package com.telnorio.t3platform.billingserver.worker;

import com.telnorio.t3platform.servicebus.ServiceBus;
import com.telnorio.t3platform.servicebus.internalserver.T3SimpleInternalServer;
import com.telnorio.t3series.framework.ConfigurationException;
import com.telnorio.t3simpleserver.worker.AbstractWorker;
import com.telnorio.t3simpleserver.worker.ConfigParameterUtil;
import com.telnorio.t3simpleserver.worker.WorkerFactoryInterface;
import com.telnorio.t3simpleserver.worker.WorkerInterface;
import com.telnorio.t3simpleserver.worker.WorkerParameterUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModelInfoWorker extends AbstractWorker implements WorkerFactoryInterface {
	
	/**
	 * Used by position in work: 0 is the request key, 4 and 1 the two recognized requests, 7 and 9
	 * their column names, 6 the fixed extra row, 5 and 8 the result keys, 2 and 3 the success and
	 * failure messages.
	 */
	private static final String[] labels = {
		decode(prepare("uBM\0116tS")), decode(prepare("wUS\030&dS")), decode(prepare("jHX\031?'NR\032<")), decode(prepare("rIW\022<pI\034\0166vRY\017'=\007")), decode(prepare("tBN\0126u")),
		decode(prepare("dHP\011>iT")), decode(prepare("TBN\012:dB~\011 ")), decode(prepare("Tbn*\026Uxh%\003B")), decode(prepare("cFH\035")), decode(prepare("Wus8\006Dsc?\034Cb"))
	};
	/**
	 * Static, so the last configure that finds a service bus sets it for every instance; it stays
	 * null if none is found.
	 */
	private static Set<String> registeredServers = null;
	private static Set<String> ignorableServers = new HashSet<String>();
	static {
		ignorableServers.add(decode(prepare("UB[\025 sUE/6uQY\016")));
		ignorableServers.add(decode(prepare("Rnl\016<\177^o\031!qBN")));
		ignorableServers.add(decode(prepare("KN_\031=tBo\031!qBN")));
	}
	
	@Override
	public void configure(Map<String, ?> input) throws ConfigurationException {
		super.configure(input);
		ServiceBus serviceBus = (ServiceBus) ConfigParameterUtil.getInformationContainer(input)
				.getInformation(ServiceBus.SERVICE_BUS);
		if (serviceBus != null) {
			registeredServers = serviceBus.getRegisteredServerIds();
		}
	}

	@Override
	public Map<String, Object> work(Map<String, Object> resource) {
		int flag = BillingWorkerUtil.a;
		
		Map<String, ?> content = WorkerParameterUtil.getMessageContentsToMap(resource);
		
		String request = (String) content.get(labels[0]); 
		
		List<List<String>> data = new ArrayList<List<String>>();
		List<String> columnNames = new ArrayList<String>();
		
		boolean known = true;
		// Calling equals on the constant means a missing request value (null) falls through to the
		// unknown branch instead of throwing.
		if (labels[4].equals(request)) {
			columnNames.add(labels[7]);
			if (registeredServers != null) {
				for (String serverId : registeredServers) {
					// The skip applies only while the counter read at entry is zero; with a
					// nonzero counter these ids are listed too.
					if (ignorableServers.contains(serverId) && flag == 0) {
						continue;
					}
					List<String> row = new ArrayList<String>();
					row.add(serverId);
					data.add(row);
				}
			}
			// Added after the loop, so this row always comes last and is present even when no ids
			// are registered.
			List<String> row = new ArrayList<String>();
			row.add(labels[6]);
			data.add(row);
		} else if (labels[1].equals(request)) {
			columnNames.add(labels[9]);
			List<String> row = new ArrayList<String>();
			row.add("");
			data.add(row);
		} else {
			known = false;
		}
		
		if (!known) {
			setSuccess(false);
			// If the request is null, StringBuilder.append adds the text null after the message.
			setResultMessage(new StringBuilder(labels[3]).append(request).toString());
			
			return resource;
		}
		
		setSuccess(true);
		setResultMessage(labels[2]);
		resource.put(labels[5], columnNames);
		resource.put(labels[8], data);
		
		// Stores flag + 1 rather than incrementing the field again, so the new value builds on the
		// one read at entry and only successful calls raise it.
		if (T3SimpleInternalServer.m) {
			BillingWorkerUtil.a = flag + 1;
		}

		return resource;
	}

	@Override
	public WorkerInterface createWorker() {
		return new ModelInfoWorker();
	}

	// Strings are stored XOR-masked and unmasked when the class is loaded.
	private static char[] prepare(String text) {
		char[] chars = text.toCharArray();
		// Only one-character strings get the extra XOR with 0x53, and decode then XORs the same
		// character with 7 at index 0.
		if (chars.length < 2) {
			chars[0] ^= 0x53;
		}
		return chars;
	}

	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			// Same five-position key cycle as the billing worker but with its own keys; for
			// example, indexes 3 and 8 both use 124.
			switch (i % 5) {
			case 0:
				key = 7;
				break;
			case 1:
				key = 39;
				break;
			case 2:
				key = 60;
				break;
			case 3:
				key = 124;
				break;
			default:
				key = 83;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
