/*
 * Checks the BillingServer reports against the event logs that the shared bus's servers keep.
 * Before all tests it logs in and calls LicenseServer once, so Login and ValidateLicense each have
 * a logged call to bill. Report rows are read by position: server and service first, a date at 2,
 * currency at 4 and cost at 5; summary rows give server and amount. BillingDataCache's date rule
 * and the Encryptor tool are checked apart from the bus.
 */
package com.telnorio.t3platform.billingserver;

import static com.telnorio.t3platform.TestBus.contents;
import static com.telnorio.t3platform.TestBus.eventRows;
import static com.telnorio.t3platform.TestBus.map;
import static com.telnorio.t3platform.TestBus.result;
import static com.telnorio.t3platform.TestBus.send;
import static com.telnorio.t3platform.TestBus.success;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnorio.t3platform.TestBus;
import com.telnorio.t3platform.billingserver.worker.Encryptor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BillingServerTest {
	private static String session;

	@BeforeAll
	static void callSomeServers() throws Exception {
		session = TestBus.login();
		// The answer is ignored; only the logged call matters.
		send("LicenseServer", "ValidateLicense", null, map());
	}

	private static Map<String, Object> billing(String service, Object... contents) throws Exception {
		return send("BillingServer", service, session, map(contents));
	}

	@SuppressWarnings("unchecked")
	private static List<List<Object>> data(Map<String, Object> answer) {
		// Fails with the serviceResult as its message when the answer is not a success.
		assertTrue(success(answer), String.valueOf(result(answer)));
		return (List<List<Object>>) contents(answer).get("data");
	}

	private static double cost(List<List<Object>> rows, String server, String service) {
		// Sums column 5 over every row of that server and service, whatever month the row falls
		// in.
		return rows.stream().filter(row -> row.get(0).equals(server) && row.get(1).equals(service))
				.mapToDouble(row -> (Double) row.get(5)).sum();
	}

	@Test
	void listsBillingItems() throws Exception {
		assertEquals(3, data(billing("BillingItems")).size());
	}

	@Test
	void modelInfoListsServersLessHiddenOnesAndFailsOnUnknownKind() throws Exception {
		// LicenseServer, though called before all tests, is expected to be missing from this list.
		assertEquals(List.of(List.of("AuthServer"), List.of("BillingServer"), List.of("ServiceBus")),
				data(billing("ModelInfo", "request", "server")));
		assertEquals(List.of(List.of("")), data(billing("ModelInfo", "request", "product")));
		assertFalse(success(billing("ModelInfo", "request", "model")));
	}

	@Test
	void reportBillsEachServerServiceAndMonthAtPricesAndCurrencies() throws Exception {
		List<List<Object>> krw = data(billing("BillingReport"));
		List<Object> login = krw.stream().filter(row -> row.get(1).equals("Login")).findFirst().get();
		assertEquals("AuthServer", login.get(0));
		assertTrue(login.get(2) instanceof Date && "KRW".equals(login.get(4)));
		// Expects one row: a single server, service and month.
		assertEquals(1, krw.stream().filter(row -> row.get(1).equals("ValidateLicense")).count());
		// conf/billing prices AuthServer at 5 a call, 100 a second and 1 a kilobyte
		double priced = eventRows("AuthServer", "Login", session).stream()
				.mapToDouble(row -> 5 + 100 * (((Date) row.get(3)).getTime() - ((Date) row.get(2)).getTime()) / 1000.0
						+ ((Integer) row.get(4) + (Integer) row.get(5)) / 1024.0)
				.sum();
		// The tolerance absorbs rounding from summing in a different order.
		assertEquals(priced, cost(krw, "AuthServer", "Login"), 1e-6);
		List<List<Object>> usd = data(billing("BillingReport", "toCurrency", "USD"));
		assertEquals("USD", usd.get(0).get(4));
		// USD amounts are the KRW ones times 0.00075, so 26 KRW becomes 0.0195 USD.
		assertEquals(cost(krw, "AuthServer", "Login") * 0.00075, cost(usd, "AuthServer", "Login"), 1e-9);
		// The filter matches part of the server id.
		List<List<Object>> narrowed = data(billing("BillingReport", "SERVER_ID", "Licen"));
		assertTrue(!narrowed.isEmpty() && narrowed.stream().allMatch(row -> row.get(0).equals("LicenseServer")));
	}

	@Test
	void summarizesByServerAndInTotal() throws Exception {
		List<List<Object>> before = data(billing("BillingSummary", "toCurrency", "EUR"));
		List<List<Object>> total = data(billing("BillingSummary", "summarizeType", "total", "toCurrency", "EUR"));
		List<List<Object>> after = data(billing("BillingSummary", "toCurrency", "EUR"));
		assertTrue(before.size() > 1 && before.stream().anyMatch(row -> row.get(0).equals("AuthServer")), before.toString());
		// The total is one row of amount and currency.
		assertEquals(1, total.size());
		assertEquals("EUR", total.get(0).get(1));
		// each call adds its own requests to the event logs that the next one reads
		double sum = (Double) total.get(0).get(0);
		assertTrue(sum(before) <= sum && sum <= sum(after), before + " " + total + " " + after);
	}

	private static double sum(List<List<Object>> byServer) {
		return byServer.stream().mapToDouble(row -> (Double) row.get(1)).sum();
	}

	@Test
	void cacheGivesDataForEarlierOrEqualDatesOnly() throws Exception {
		// Data added now is found for a date a second earlier, but not for a date a minute later
		// or under another key.
		BillingDataCache cache = new BillingDataCache();
		Object data = new Object();
		Date before = new Date(System.currentTimeMillis() - 1000);
		cache.addBillingData("job", data);
		assertSame(data, cache.getBillingData("job", before));
		assertNull(cache.getBillingData("job", new Date(System.currentTimeMillis() + 60000)));
		assertNull(cache.getBillingData("other", before));
	}

	@Test
	void encryptorPrintsTheTextAndItsEncryptedForm() {
		// The printed text is the input, then at least 20 more characters, then a line break.
		assertTrue(printed(new String[] { "secret" }).matches("secret.{20,}\\R"));
		assertEquals("", printed(new String[0]), "no argument: only the usage, as warnings");
	}

	private static String printed(String[] args) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped to catch what main prints, and restored in finally even if main
		// throws.
		System.setOut(new PrintStream(printed));
		try {
			Encryptor.main(args);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}
}
