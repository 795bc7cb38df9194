package com.telnorio.t3platform.licenseserver;

import static com.telnorio.t3platform.TestBus.bus;
import static com.telnorio.t3platform.TestBus.map;
import static com.telnorio.t3platform.TestBus.send;
import static com.telnorio.t3platform.TestBus.success;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.telnorio.t3platform.servicebus.internalserver.T3SimpleInternalServer;
import com.telnorio.t3platform.servicebus.internalserver.T3SimpleInternalServerAdapter;
import com.telnorio.t3platform.servicebus.internalserver.registryserver.RegistryServer;
import com.telnorio.t3platform.servicebus.internalserver.uiproxyserver.UIProxyServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseServerTest {

	@Test
	void validateLicenseRefusesWithAndWithoutLicenceFile(@TempDir Path folder) throws Exception {
		assertFalse(success(send("LicenseServer", "ValidateLicense", null, map("productId", "UIProxyServer", "version", "1"))));
		Files.writeString(folder.resolve("granted.lic"), "productId=UIProxyServer\nversion=1\nserverId=UIProxyServer\n");
		LicenseManager manager = new LicenseManager(adapter(), folder.toString(), "license");
		Map<String, String> licensed = manager.getDynamicValues();
		assertEquals("UIProxyServer", licensed.get("productId"));
		assertFalse(manager.validate(licensed));
	}

	@Test
	void embeddedServersEndInvalid() throws Exception {
		RegistryServer registry = (RegistryServer) bus().getInternalServer("RegistryServer");
		UIProxyServer proxy = (UIProxyServer) bus().getInternalServer("UIProxyServer");
		assertFalse(registry.isLicenseValid());
		assertFalse(proxy.isLicenseValid());
		registry.evaluteLicense();
		assertFalse(registry.isLicenseValid());
	}

	@Test
	void validatorJobReloadsTheFolderOnItsSchedule(@TempDir Path folder) throws Exception {
		LicenseManager manager = new LicenseManager(adapter(), folder.toString(), "license");
		Files.writeString(folder.resolve("later.lic"), "productId=later\n");
		long end = System.currentTimeMillis() + 10000;
		while (!"later".equals(manager.getDynamicValues().get("productId")) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertEquals("later", manager.getDynamicValues().get("productId"));
	}

	private static T3SimpleInternalServerAdapter adapter() throws Exception {
		T3SimpleInternalServerAdapter adapter = new T3SimpleInternalServerAdapter(
				(T3SimpleInternalServer) bus().getInternalServer("LicenseServer"));
		adapter.setId("LicenseServer");
		return adapter;
	}
}
