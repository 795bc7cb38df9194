/*
 * Builds billing rows from the event logs of other servers on the service bus. work sends an
 * asynchronous log request to each registered server whose id matches a keyword from the request,
 * except the billing server itself, and blocks until the jobs finish. Each response's rows are
 * grouped by key columns, with dates cut to the month, plus a currency code; their date offsets,
 * sizes and a row count are summed, and each group is priced. configure must run before work,
 * because it fetches the service bus, internal server adapter and price master that work and
 * pricing use.
 */
package com.telnorio.t3platform.billingserver.worker;

import com.telnorio.t3platform.ClientHandlerInterface;
import com.telnorio.t3platform.billingserver.BillingPriceMaster;
import com.telnorio.t3platform.billingserver.BillingServer;
import com.telnorio.t3platform.message.MessageOperator;
import com.telnorio.t3platform.servicebus.ServiceBus;
import com.telnorio.t3platform.servicebus.internalserver.T3SimpleInternalServerAdapter;
import com.telnorio.t3series.framework.ConfigurationException;
import com.telnorio.t3series.util.CollectionUtil;
import com.telnorio.t3series.util.DateFormatUtil;
import com.telnorio.t3series.util.NumberUtil;
import com.telnorio.t3series.util.StringUtil;
import com.telnorio.t3simpleserver.worker.AbstractWorker;
import com.telnorio.t3simpleserver.worker.ConfigParameterUtil;
import com.telnorio.t3simpleserver.worker.SingleInformationContainer;
import com.telnorio.t3simpleserver.worker.WorkerFactoryInterface;
import com.telnorio.t3simpleserver.worker.WorkerInterface;
import com.telnorio.t3simpleserver.worker.WorkerParameterUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * The class is also its own factory: createWorker returns a new unconfigured instance, so each
 * created worker needs its own configure call before work.
 */
public class ServerEventLogBillingWorker extends AbstractWorker implements WorkerFactoryInterface {
	
	
	private static final String SERVICE_NAME_GET_EVENT_LOG;
	
	private static final String INPUT_SIZE;
	private static final String OUTPUT_SIZE;
	private static final String SERVICE_ID;
	private static final String SERVER_ID;
	
	private SingleInformationContainer info;
	private ServiceBus serviceBus;
	private T3SimpleInternalServerAdapter internalServer;
	private BillingPriceMaster priceMaster;
	
	/**
	 * Maps request column names to the names used in log responses. Two entries map to SERVER_ID
	 * and SERVICE_ID, and the other two map to themselves. It is filled once here and only read
	 * afterwards.
	 */
	private static Map<String, String> BILLING_ITEMS;
	
	/**
	 * Indexes 3 and 10, 7 and 11, and 8 and 12 come from identical literals, so each pair names
	 * the same key.
	 */
	private static final String[] STRINGS;
	
	static { 
		String[] strings = new String[13];
		SERVICE_ID = unmask(toMaskedChars("\021Pum!\001Pxr,"));
		SERVER_ID = unmask(toMaskedChars("\021Pum-\020Jn\177"));
		OUTPUT_SIZE = unmask(toMaskedChars("\015@sk=\026Jtr2\007"));
		SERVICE_NAME_GET_EVENT_LOG = unmask(toMaskedChars("\005pS~\036'{Sw\007%"));
		INPUT_SIZE = unmask(toMaskedChars("\013[wn<\035Fna-"));
		strings[0] = unmask(toMaskedChars(" |KW\001,rwI\001!pjZ\0336pU"));
		strings[1] = unmask(toMaskedChars("1pUM\0150TCZ\0306pU"));
		strings[2] = unmask(toMaskedChars("6zdN\0320pIX\021"));
		strings[3] = unmask(toMaskedChars("&tSZ"));
		strings[4] = unmask(toMaskedChars(",z\007Y\001.yNU\017bvHW\035/{T"));
		strings[5] = unmask(toMaskedChars(")p^x\007.`JU\033"));
		strings[6] = unmask(toMaskedChars("&tS^+-yRV\0061"));
		strings[7] = unmask(toMaskedChars("!zIO\015,aT"));
		strings[8] = unmask(toMaskedChars("!zKN\005,f"));
		strings[9] = unmask(toMaskedChars(" |KW\001,r\007X\007.yBX\034'q"));
		strings[10] = unmask(toMaskedChars("&tSZ"));
		strings[11] = unmask(toMaskedChars("!zIO\015,aT"));
		strings[12] = unmask(toMaskedChars("!zKN\005,f"));
		STRINGS = strings;
		BILLING_ITEMS = new HashMap<String, String>();
		BILLING_ITEMS.put(unmask(toMaskedChars("\021Pum-\020Jsb8\007")), SERVER_ID);
		BILLING_ITEMS.put(unmask(toMaskedChars("\022Gh\177=\001Axx'\006P")), SERVICE_ID);
		BILLING_ITEMS.put(unmask(toMaskedChars("\021Afi<\035Qfo-")), unmask(toMaskedChars("\021Afi<\035Qfo-")));
		BILLING_ITEMS.put(unmask(toMaskedChars("\007[cd,\003Ab")), unmask(toMaskedChars("\007[cd,\003Ab")));
	}
	
	
	public ServerEventLogBillingWorker() {
		
	}
	
	@Override
	public void configure(Map<String, ?> configParam) throws ConfigurationException {
		super.configure(configParam);
		
		// The container supplies shared objects. priceMaster may come back null, in which case
		// transBillingByFormular uses its fallback formula.
		info = ConfigParameterUtil.getInformationContainer(configParam);
		serviceBus = (ServiceBus) info.getInformation(ServiceBus.SERVICE_BUS);
		internalServer = (T3SimpleInternalServerAdapter) info.getInformation(STRINGS[1]);
		priceMaster = (BillingPriceMaster) info.getInformation(STRINGS[0]);
		
	}
	
	
	@Override
	public Map<String, Object> work(Map<String, Object> param) {
		
		// An existing list under this key is reused, so rows accumulate across workers that share
		// param. Otherwise a new list is stored in param first, so the caller sees the rows
		// appended to it later.
		Object object = param.get(STRINGS[3]);
		List<List<Object>> billingData = null;
		if (object == null) {
			billingData = new ArrayList<List<Object>>();
			
			param.put(STRINGS[3], billingData);
		}
		else
			billingData = (List<List<Object>>) object;
		
		
		// Without the billing item list no request is sent, and the worker reports failure with
		// param otherwise unchanged.
		Object billingItemsObj = param.get(STRINGS[8]);
		if (billingItemsObj != null) {
			List<String> billingItems = (List<String>) billingItemsObj;
			billingItems = convertColumnNames(billingItems);
			
			String currencyCode = (String) param.get(STRINGS[2]);
			List<String> keyItems = convertColumnNames((List<String>) param.get(STRINGS[5]));
			List<String> dateItems = convertColumnNames((List<String>) param.get(STRINGS[6]));
			Map<String, ?> requestMessageContents = WorkerParameterUtil.getMessageContentsToMap(param);
			String serverKeyword = (String) requestMessageContents.get(SERVER_ID);

			if (null == serverKeyword)
				serverKeyword = "";
			// A missing keyword becomes an empty string before conversion. Servers whose ids do
			// not match the resulting pattern are skipped.
			serverKeyword = StringUtil.convertRegularExpression(serverKeyword);
			
			// A fresh object serves as the job group key: every job added under it runs together
			// when doAsyncService is called with the same object.
			Object userObj = new Object();
			Set<String> serverIdList = serviceBus.getRegisteredServerIds();
			// Declared final so that the anonymous handlers can write into it. Each handler stores
			// its reply under its own server id, so there is one response per server.
			final Map<String, Map<String, Object>> billingDataSet = new HashMap<String, Map<String, Object>>();
			for (final String serverId : serverIdList) {
				if (serverId.equals(BillingServer.class.getSimpleName()) || !serverId.matches(serverKeyword))
					continue;
				
				Map<String, String> contents = new HashMap<String, String>();
				// Copies the request's message contents, then overrides the server id so that each
				// request targets only one server.
				contents.putAll((Map<String, String>) param.get(STRINGS[7]));
				contents.put(SERVER_ID, serverId);
				Map<String, Object> requestMessage = MessageOperator.makeMessage(MessageOperator.MessageType.request.toString(), 
						BillingServer.class.getSimpleName(), serverId, SERVICE_NAME_GET_EVENT_LOG, "", contents);
				
				internalServer.addAsyncServiceJob(userObj, requestMessage, new ClientHandlerInterface() {
					public void handle(Map<String, Object> message) {
						billingDataSet.put(serverId, message);
					}
					
					public boolean handled() {
						return false;
					}
				});
			}
			
			// get blocks until the grouped jobs complete. Interruption or failure only prints the
			// stack trace; processing continues with whatever responses were recorded, and success
			// is still reported.
			Future<Boolean> billingJobFuture = internalServer.doAsyncService(userObj);

			try {
				billingJobFuture.get();
			} catch (InterruptedException | ExecutionException e) {
				e.printStackTrace();
			}
			
			// HashMap iteration order is unspecified, so rows from different servers are appended
			// in no fixed order.
			for (String serverId : billingDataSet.keySet()) {
				billingData = appendToPrevious(billingData, billingDataSet.get(serverId), serverId, billingItems,
						keyItems, dateItems, currencyCode);
			}

			this.setSuccess(true);
			this.setResultMessage(STRINGS[9]);
			return param;
		} 
		
		this.setSuccess(false);
		this.setResultMessage(STRINGS[4]);
		return param;

	}

	/**
	 * Keeps the order and duplicates of the input, replacing only names found in BILLING_ITEMS.
	 */
	private List<String> convertColumnNames(List<String> columnNames) {
		
		List<String> billingItems = new ArrayList<String>();
		for (String key : columnNames) {
			if (BILLING_ITEMS.keySet().contains(key))
				billingItems.add(BILLING_ITEMS.get(key));
			else
				billingItems.add(key);
		}
		return billingItems;
	}
	
	private List<List<Object>> appendToPrevious(List<List<Object>> billingData, Map<String, Object> billingResponse, String serverId,
			List<String> billingItems, List<String> keyItems, List<String> dateItems, String currencyCode) {
		
		Map<String, Object> responseContents = (Map<String, Object>) billingResponse.get(STRINGS[11]);
		// A response with no contents, or with neither the column list nor the rows, leaves
		// billingData unchanged.
		if (responseContents == null
				|| ( !responseContents.containsKey(STRINGS[12]) && !responseContents.containsKey(STRINGS[10]) ))
			return billingData;
		
		List<String> logColumns = (List<String>) responseContents.get(STRINGS[12]);
		List<List<Object>> logRows = (List<List<Object>>) responseContents.get(STRINGS[10]);
		List<List<Object>> collectResult = collectBillingData(serverId, logColumns, logRows, billingItems, keyItems, dateItems, currencyCode);
		
		if (collectResult != null)
			billingData.addAll(collectResult);
		
		return billingData;
	}
	
	/**
	 * Items not found in columnNames are dropped silently, so the result can be shorter than
	 * items. For keys [A,B,D1,D2] with B missing, the result holds the positions of A, D1 and D2,
	 * which shifts every later key position in collectBillingData's grouping key.
	 */
	private List<Integer> findColumnIndexes(List<String> columnNames, List<String> items) {
		List<Integer> colIndexes = new ArrayList<Integer>();
		for (String item : items) {
			
			int index = CollectionUtil.indexOf(columnNames, item);

			if (index == -1)
				continue;
			
			colIndexes.add(index);
		}
		return colIndexes;
	}
	

	/**
	 * Returns -1 to mean no conversion, both for a null or empty code and for a missing rate.
	 * Callers test the rate against > 0. Enum valueOf throws IllegalArgumentException for a code
	 * that is not a CurrencyCode constant.
	 */
	private Double getCurrencyRate(String currencyCode) {
		
		Double currencyRateValue = -1D;
		
		if (currencyCode == null || currencyCode.isEmpty())
			return currencyRateValue;
		
		Double currencyRate = BillingWorkerUtil.getExchangeRate(BillingWorkerUtil.CurrencyCode.KRW,
				BillingWorkerUtil.CurrencyCode.valueOf(currencyCode));
		currencyRateValue = currencyRate == null ? -1D : currencyRate;
		
		return currencyRateValue;
	}


	private List<List<Object>> collectBillingData(String serverId, List<String> columnNames, List<List<Object>> logRows, List<String> billingItems,
			List<String> keyItems, List<String> dateItems, String currencyCode) {
		
		List<Integer> keyIndexes = findColumnIndexes(columnNames, keyItems);
		List<Integer> dateIndexes = findColumnIndexes(columnNames, dateItems);
		
		Double currencyRate = getCurrencyRate(currencyCode);
		
		int inputSizeIndex = CollectionUtil.indexOf(columnNames, INPUT_SIZE);
		int outputSizeIndex = CollectionUtil.indexOf(columnNames, OUTPUT_SIZE);
		
		// Rows are grouped by their key list. List equality compares element by element, so rows
		// with the same key values and currency merge.
		Map<List<String>, List<Number>> collectList = new HashMap<List<String>, List<Number>>();
		for (int i = 0; i < logRows.size(); i++) {
			
			boolean skipFlag = false;
			List<String> collectKey = new ArrayList<String>();
			List<Object> dataRow = logRows.get(i);
			for (Integer keyIndex : keyIndexes) {
				if (keyIndex < 0) {
					collectKey.add("");
					continue;
				}
				Object value = dataRow.get(keyIndex);
				
				// A null key value drops the whole row.
				if (value == null) {
					skipFlag = true;
					break;
				}
				
				// date columns are grouped by month
				DateFormat dateFormat = DateFormatUtil.getOnlyMonthFormat();
				// A key column that is also a date column is formatted to its month, so all rows
				// from one month share a key. A non-Date value drops the row.
				if (dateIndexes.contains(keyIndex)) {
					if (!(value instanceof Date)) {
						skipFlag = true;
						break;
					}
					collectKey.add(dateFormat.format((Date) value));
					continue;
				}
				
				collectKey.add((String) value);
			}
			
			if (skipFlag) {
				continue;
			}
			
			// The requested code is added only when a positive rate was found; otherwise amounts
			// stay unconverted and are labelled KRW.
			collectKey.add(currencyRate > 0 ? currencyCode : BillingWorkerUtil.CurrencyCode.KRW.toString());
			

			// durations relative to the first date column
			List<Number> collectValue = new ArrayList<Number>();
			// The first date column is the base, and each later date column adds its millisecond
			// offset from it. Dates at 10:00:00, 10:00:05 and 10:00:35 give [5000, 35000].
			Date basicDate = null;
			for (Integer dateIndex : dateIndexes) {
				Object value = dataRow.get(dateIndex);
				if (value == null || !(value instanceof Date)) {
					skipFlag = true;
					break;
				}
				
				if (basicDate == null) {
					basicDate = (Date) value;
					continue;
				}
				collectValue.add( ((Date) value).getTime() - basicDate.getTime() );
			}
			
			if (skipFlag)
				continue;
			
			
			Number temp;
			
			// A null size counts as 0. intValue truncates the value to an int.
			temp = (Number) dataRow.get(inputSizeIndex);
			if (temp == null)
				temp = 0;
			collectValue.add(temp.intValue());
			
	
			temp = (Number) dataRow.get(outputSizeIndex);
			if (temp == null)
				temp = 0;
			collectValue.add(temp.intValue());
			
			// The event count, which becomes the number of rows in the group once the values are
			// summed.
			collectValue.add(1); 
			
			// Values are summed element by element with the earlier totals for the same key. For
			// example, [5000,35000,100,200,1] plus [2000,4000,50,0,1] gives
			// [7000,39000,150,200,2].
			List<Number> oldValue = collectList.get(collectKey);
			if (oldValue != null) {
				for (int k = 0; k < oldValue.size(); k++)
					collectValue.set(k, NumberUtil.add(oldValue.get(k).intValue(), collectValue.get(k).intValue()));
			}
			
			collectList.put(collectKey, collectValue);
		}
		
		return makeMergedRowData(collectList, columnNames, currencyRate);
	}
	
	private List<List<Object>> makeMergedRowData(Map<List<String>, List<Number>> collectList, List<String> columnNames, Double currencyRate) {
		
		List<List<Object>> mergedRowData = new ArrayList<List<Object>>();

		for (Map.Entry<List<String>, List<Number>> oneRow : collectList.entrySet()) {
			List<String> collectKey = oneRow.getKey();
			List<Number> collectValue = oneRow.getValue();
			List<Object> mergedRow = new ArrayList<Object>();

			boolean columnResult = true;
			
			// Key positions 2 and 3 are turned back into Dates. A parse failure logs a warning and
			// drops the whole group.
			for (int k = 0; k < collectKey.size(); k++) {
				String colValue = collectKey.get(k);
				// key columns 2 and 3 are parsed back from the month format
				if (k == 2 || k == 3) {
					DateFormat onlyMonthFormat = DateFormatUtil.getOnlyMonthFormat();
					try {
						mergedRow.add( onlyMonthFormat.parse(colValue) );
						continue;
					} catch (ParseException e) {
						logger.warning(e.getMessage());
						columnResult = false;
						break;
					}
				}
				mergedRow.add(colValue);
			}
			
			// Pricing reads key positions 0 and 1 and value positions 0 to 3, so shorter groups
			// are skipped.
			if (!columnResult || collectKey.size() < 4 || collectValue.size() < 4)
				continue;
			
			// Values 0 and 1 are the wait and execute times only when dateItems resolves to
			// exactly three columns; with other counts the positions shift.
			double totalValue = transBillingByFormular(collectKey.get(0), collectKey.get(1), collectValue.get(0),
					collectValue.get(1), collectValue.get(2), collectValue.get(3), currencyRate);

			// Groups priced at zero or less produce no row.
			if (totalValue <= 0)
				continue;
			
			mergedRow.add(totalValue);
			mergedRowData.add(mergedRow);
		}
		
		return mergedRowData;
	}
	
	/**
	 * The price master is used when configured. Otherwise the fallback charges 100 per minute of
	 * summed wait time: 90000 ms gives 90000 / 60000 * 100 = 150. Either result is multiplied by
	 * the rate only when the rate is positive.
	 */
	private double transBillingByFormular(String serviceName, String serviceAction, Number costWaitTime, 
			Number costExecuteTime, Number inputSize, Number outputSize, Double currencyRate) {
		
		if (priceMaster != null) {
			double priceValue = priceMaster.getCost(serviceName, serviceAction, costWaitTime, costExecuteTime, inputSize, outputSize);
			return currencyRate > 0 ? NumberUtil.multiply(priceValue, currencyRate) : priceValue;
		}
		
		double value = NumberUtil.multiply(NumberUtil.divide(costWaitTime.doubleValue(), 60000.0), 100.0);
		return currencyRate > 0 ? NumberUtil.multiply(value, currencyRate) : value;
	}

	@Override
	public WorkerInterface createWorker() {
		return new ServerEventLogBillingWorker();
	}

	// decoding of the obfuscated string constants
	private static char[] toMaskedChars(String s) {
		char[] chars = s.toCharArray();
		// A one-character string gets an extra XOR with 0x68 before unmask runs.
		if (chars.length < 2) {
			chars[0] ^= 0x68;
		}
		return chars;
	}

	/**
	 * Each char is XORed in place with one of five fixed keys chosen by its position modulo 5. The
	 * result is interned, so identical literals yield the same String instance.
	 */
	private static String unmask(char[] chars) {
		int length = chars.length;
		for (int i = 0; i < length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 66;
					break;
				case 1:
					key = 21;
					break;
				case 2:
					key = 39;
					break;
				case 3:
					key = 59;
					break;
				default:
					key = 104;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
