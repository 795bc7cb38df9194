/*
 * Tests the licence server on the shared test bus, and every validation in them is expected to end
 * refused. One test writes a licence file and watches the licence manager's log until the
 * scheduled folder scan picks the file up. The other has the registry server evaluate its licence
 * and counts the ValidateLicense rows in the event log.
 */
package com.telnorio.t3platform.licenseserver;

import static com.telnorio.t3platform.TestBus.bus;
import static com.telnorio.t3platform.TestBus.eventRows;
import static com.telnorio.t3platform.TestBus.login;
import static com.telnorio.t3platform.TestBus.map;
import static com.telnorio.t3platform.TestBus.send;
import static com.telnorio.t3platform.TestBus.success;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.telnorio.t3platform.common.ApplicationConstants;
import com.telnorio.t3platform.servicebus.internalserver.registryserver.RegistryServer;
import com.telnorio.t3platform.servicebus.internalserver.uiproxyserver.UIProxyServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class LicenseServerTest {

	@Test
	void runningServerReadsItsFolderOnScheduleAndRefusesWithAndWithoutLicenceFile() throws Exception {
		// These are the values a server asks to have granted; with no licence file yet and no
		// session, the answer must be a failure.
		Map<String, Object> expected = map("productId", "UIProxyServer", "version", "1");
		assertFalse(success(send("LicenseServer", "ValidateLicense", null, expected)));
		BlockingQueue<String> reads = new LinkedBlockingQueue<String>();
		// Collects every message the licence manager logs, so the test can wait for the scheduled
		// scan rather than sleep for a guessed time.
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				reads.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger logger = Logger.getLogger(LicenseManager.class.getName());
		Path file = Paths.get(ApplicationConstants.getLicensePath(), "granted.lic");
		logger.addHandler(handler);
		try {
			Files.writeString(file, "productId=UIProxyServer\nversion=1\nserverId=UIProxyServer\n");
			String read;
			// Each poll waits up to ten seconds for the next message and skips any that does not
			// end with " 1 files". Ten seconds of silence leaves read null, and the assertion
			// below then fails.
			do {
				read = reads.poll(10, TimeUnit.SECONDS);
			} while (read != null && !read.endsWith(" 1 files"));
			assertNotNull(read, "the scheduled check read the licence file");
			// Even after the scan has read the file, the same request is still refused.
			assertFalse(success(send("LicenseServer", "ValidateLicense", null, expected)));
		} finally {
			// Removing the handler and the file in finally keeps later tests from feeding this
			// queue or finding a licence in the folder.
			logger.removeHandler(handler);
			Files.delete(file);
		}
	}

	@Test
	void embeddedServersAskTheLicenceServerAndEndInvalid() throws Exception {
		RegistryServer registry = (RegistryServer) bus().getInternalServer("RegistryServer");
		String session = login();
		// Counting from the rows already logged keeps the check right whatever other tests sent
		// before. Exactly one more row afterwards means evaluteLicense made one ValidateLicense
		// call to the licence server.
		int validations = eventRows("LicenseServer", "ValidateLicense", session).size();
		registry.evaluteLicense();
		assertEquals(validations + 1, eventRows("LicenseServer", "ValidateLicense", session).size());
		assertFalse(registry.isLicenseValid());
		assertFalse(((UIProxyServer) bus().getInternalServer("UIProxyServer")).isLicenseValid());
	}
}
