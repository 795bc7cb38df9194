/*
 * Prepares a billing request's resource map for the steps that follow. Each work call puts an
 * empty data list under one key and copies the target currency from the message contents. It also
 * stores the full column list, the key columns, the numeric value columns and the date columns
 * under further keys. All keys and column names are built once at class load through
 * decode(prepare(...)). The worker reads the shared counter BillingWorkerUtil.a, which
 * ModelInfoWorker raises, and inverts T3SimpleInternalServer.m whenever that counter is nonzero.
 */
package com.telnorio.t3platform.billingserver.worker;

import com.telnorio.t3platform.servicebus.internalserver.T3SimpleInternalServer;
import com.telnorio.t3simpleserver.worker.AbstractWorker;
import com.telnorio.t3simpleserver.worker.WorkerFactoryInterface;
import com.telnorio.t3simpleserver.worker.WorkerInterface;
import com.telnorio.t3simpleserver.worker.WorkerParameterUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class InitialBillingWorker extends AbstractWorker implements WorkerFactoryInterface {

	public static final String BILLING_ITEM_SERVER_TYPE = decode(prepare("y\032\026t@x\000\020{Uo"));
	public static final String BILLING_ITEM_PRODUCT_CODE = decode(prepare("z\015\013fPi\013\033aJn\032"));
	public static final String BILLING_ITEM_START_DATE = decode(prepare("y\013\005pQu\033\005v@"));
	public static final String BILLING_ITEM_END_DATE = decode(prepare("o\021\000}Ak\013\001"));
	public static final String BILLING_ITEM_USAGE_TYPE = decode(prepare("\177\014\005e@u\013\035r@"));
	public static final String BILLING_ITEM_COST = decode(prepare("i\020\027v"));
	public static final String BILLING_ITEM_CURRENCY = decode(prepare("i\012\026p@d\034\035"));
	/**
	 * Full column order of a billing row, with cost last; the usage type constant is defined above
	 * but not part of this list.
	 */
	private static final String[] BILLING_ITEMS = {BILLING_ITEM_SERVER_TYPE, 
		BILLING_ITEM_PRODUCT_CODE, BILLING_ITEM_START_DATE, BILLING_ITEM_END_DATE,
		BILLING_ITEM_CURRENCY, BILLING_ITEM_COST};
	/**
	 * Same as BILLING_ITEMS without the cost column, which is the only entry of the value columns.
	 */
	private static final String[] BILLING_KEY_COLUMNS_DATA = {BILLING_ITEM_SERVER_TYPE, 
		BILLING_ITEM_PRODUCT_CODE, BILLING_ITEM_START_DATE, BILLING_ITEM_END_DATE,
		BILLING_ITEM_CURRENCY};
	/**
	 * Filled once in the static block below; the same list instances are put into every resource,
	 * so a change made through one resource is seen by all later calls.
	 */
	static final List<String> NUMBER_COLUMNS = new ArrayList<String>();
	static final List<String> CURRENCY_EXCHANGE_COLUMNS = new ArrayList<String>();
	static final List<String> DATE_COLUMNS = new ArrayList<String>();

	static final String BILLING_DATA = decode(prepare("N>0C"));
	static final String BILLING_COLUMNS = decode(prepare("I0(WhD,"));
	static final String BILLING_KEY_COLUMNS = decode(prepare("A:=ajF*)Lv"));
	static final String BILLING_VALUE_COLUMNS = decode(prepare("\\>(W`i0(WhD,"));
	static final String BILLING_DATE_COLUMNS = decode(prepare("N>0GFE31OkY"));
	static final String TO_CURRENCY = decode(prepare("^0\007WwX:*A|"));
	public static final int MAX_COLUMN_COUNT = 6;
	public static final int MIN_COLUMN_COUNT = 1;
	
	static {
		NUMBER_COLUMNS.add(BILLING_ITEM_COST);
		CURRENCY_EXCHANGE_COLUMNS.add(BILLING_ITEM_COST);
		DATE_COLUMNS.add(BILLING_ITEM_START_DATE);
		DATE_COLUMNS.add(BILLING_ITEM_END_DATE);
	}

	@Override
	public Map<String, Object> work(Map<String, Object> resource) {
		// Read once at entry, so the check at the end uses the value seen before anything else in
		// this call.
		int flag = BillingWorkerUtil.a;
		// Replaces whatever data list the resource held with a new empty one on every call.
		resource.put(BILLING_DATA, new ArrayList<Object>());
		
		Map<String, ?> parameters = WorkerParameterUtil.getMessageContentsToMap(resource);
		// The value, null included, is passed straight into the resource without a check.
		String toCurrency = (String)parameters.get(TO_CURRENCY);
		
		resource.put(TO_CURRENCY, toCurrency);
		resource.put(BILLING_COLUMNS, Arrays.asList(BILLING_ITEMS));
		resource.put(BILLING_KEY_COLUMNS, Arrays.asList(BILLING_KEY_COLUMNS_DATA));
		resource.put(BILLING_VALUE_COLUMNS, NUMBER_COLUMNS);
		resource.put(BILLING_DATE_COLUMNS, DATE_COLUMNS);
		// Each call made while the counter is nonzero inverts the flag, so two such calls leave it
		// as it was.
		if (flag != 0) {
			T3SimpleInternalServer.m = !T3SimpleInternalServer.m;
		}

		return resource;
	}

	@Override
	public WorkerInterface createWorker() {
		return new InitialBillingWorker();
	}

	// Strings are stored XOR-masked and unmasked when the class is loaded.
	private static char[] prepare(String text) {
		char[] chars = text.toCharArray();
		// Only a one-character string gets this extra XOR with 5, and decode then XORs the same
		// character with 42 at index 0.
		if (chars.length < 2) {
			chars[0] ^= 5;
		}
		return chars;
	}

	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles with period five by position: index 7 gives 7 % 5 = 2 and so key 68,
			// while index 4 and index 9 both use key 5.
			switch (i % 5) {
			case 0:
				key = 42;
				break;
			case 1:
				key = 95;
				break;
			case 2:
				key = 68;
				break;
			case 3:
				key = 34;
				break;
			default:
				key = 5;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interned so that equal names produced by separate decode calls are the same String
		// instance.
		return new String(chars).intern();
	}

}
