package com.telnorio.t3platform.billingserver;

import static com.telnorio.t3platform.TestBus.bus;
import static com.telnorio.t3platform.TestBus.contents;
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
import com.telnorio.t3platform.billingserver.worker.BillingSummarizeWorker;
import com.telnorio.t3platform.billingserver.worker.Encryptor;
import com.telnorio.t3platform.billingserver.worker.InitialBillingWorker;
import com.telnorio.t3platform.billingserver.worker.ServerEventLogBillingWorker;
import com.telnorio.t3platform.message.MessageOperator;
import com.telnorio.t3platform.servicebus.ServiceBus;
import com.telnorio.t3platform.servicebus.internalserver.T3SimpleInternalServer;
import com.telnorio.t3platform.servicebus.internalserver.T3SimpleInternalServerAdapter;
import com.telnorio.t3simpleserver.worker.SingleInformationContainer;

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
		send("LicenseServer", "ValidateLicense", null, map());
	}

	private static Map<String, Object> billing(String service, Object... contents) throws Exception {
		return send("BillingServer", service, session, map(contents));
	}

	@SuppressWarnings("unchecked")
	private static List<List<Object>> data(Map<String, Object> answer) {
		assertTrue(success(answer), String.valueOf(result(answer)));
		return (List<List<Object>>) contents(answer).get("data");
	}

	private static double cost(List<List<Object>> rows, String server, String service) {
		return rows.stream().filter(row -> row.get(0).equals(server) && row.get(1).equals(service))
				.mapToDouble(row -> (Double) row.get(5)).sum();
	}

	@Test
	void listsBillingItems() throws Exception {
		assertEquals(3, data(billing("BillingItems")).size());
	}

	@Test
	void modelInfoListsServersLessHiddenOnesAndFailsOnUnknownKind() throws Exception {
		assertEquals(List.of(List.of("AuthServer"), List.of("BillingServer"), List.of("ServiceBus")),
				data(billing("ModelInfo", "request", "server")));
		assertEquals(List.of(List.of("")), data(billing("ModelInfo", "request", "product")));
		assertFalse(success(billing("ModelInfo", "request", "model")));
	}

	@Test
	void reportBillsEachServerServiceAndMonthAtPricesAndCurrencies() throws Exception {
		List<List<Object>> krw = data(billing("BillingReport"));
		assertEquals(List.of("SERVER_TYPE", "PRODUCT_CODE", "START_DATE", "END_DATE", "CURRENCY", "COST"),
				contents(billing("BillingReport")).get("columns"));
		List<Object> login = krw.stream().filter(row -> row.get(1).equals("Login")).findFirst().get();
		assertEquals("AuthServer", login.get(0));
		assertTrue(login.get(2) instanceof Date && "KRW".equals(login.get(4)));
		assertEquals(1, krw.stream().filter(row -> row.get(1).equals("ValidateLicense")).count());
		assertTrue(cost(krw, "LicenseServer", "ValidateLicense") >= 20, "10 KRW a call at least, two calls");
		List<List<Object>> usd = data(billing("BillingReport", "toCurrency", "USD"));
		assertEquals("USD", usd.get(0).get(4));
		assertEquals(cost(krw, "AuthServer", "Login") * 0.00075, cost(usd, "AuthServer", "Login"), 1e-9);
		List<List<Object>> narrowed = data(billing("BillingReport", "SERVER_ID", "Licen"));
		assertTrue(!narrowed.isEmpty() && narrowed.stream().allMatch(row -> row.get(0).equals("LicenseServer")));
	}

	@Test
	void reportWithoutPriceMasterBillsByTime() throws Exception {
		ServiceBus bus = bus();
		T3SimpleInternalServerAdapter adapter = new T3SimpleInternalServerAdapter(
				(T3SimpleInternalServer) bus.getInternalServer("BillingServer"));
		adapter.setId("BillingServer");
		SingleInformationContainer container = new SingleInformationContainer();
		container.addInformation(ServiceBus.SERVICE_BUS, bus);
		container.addInformation("serverAdapter", adapter);
		Map<String, Object> entity = MessageOperator.makeMessage("request", "test", "BillingServer", "BillingReport", "", map());
		entity = new InitialBillingWorker().work(entity);
		ServerEventLogBillingWorker worker = new ServerEventLogBillingWorker();
		worker.configure(map("informationContainer", container));
		@SuppressWarnings("unchecked")
		List<List<Object>> rows = (List<List<Object>>) worker.work(entity).get("data");
		assertTrue(worker.isSuccess());
		rows.forEach(row -> assertTrue((Double) row.get(5) > 0, "rows of no time are not billed"));
	}

	@Test
	void summarizesByServerAndInTotal() throws Exception {
		List<List<Object>> byServer = data(billing("BillingSummary"));
		assertTrue(byServer.stream().anyMatch(row -> row.get(0).equals("AuthServer") && (Double) row.get(1) > 0));
		List<List<Object>> total = data(billing("BillingSummary", "summarizeType", "total", "toCurrency", "EUR"));
		assertEquals(1, total.size());
		assertEquals("EUR", total.get(0).get(1));
		BillingSummarizeWorker worker = new BillingSummarizeWorker();
		worker.work(map("columns", List.of("SERVER_TYPE"), "contents", map()));
		assertFalse(worker.isSuccess());
		assertTrue(worker.getResultMessage().contains("COST"), worker.getResultMessage());
	}

	@Test
	void cacheGivesDataForEarlierOrEqualDatesOnly() throws Exception {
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
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			Encryptor.main(new String[] { "secret" });
			Encryptor.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String[] parts = printed.toString().trim().split(" -> ");
		assertEquals("secret", parts[0]);
		assertTrue(parts[1].length() > 20 && !parts[1].contains("secret"));
	}
}
