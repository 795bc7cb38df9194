/*
 * Serves licenses as an internal server built on T3SimpleInternalServer. During initialization it
 * creates a LicenseManager from the adaptor, the license path and the adaptor's identity value,
 * and adds it to an information container found in contents. It exempts one reserved method from
 * authentication and opts out of license checking itself. It also layers a local configuration
 * over the inherited one, using key strings derived at class load by the package's two-step XOR
 * scheme with this class's own key characters.
 */
package com.telnorio.t3platform.licenseserver;

import com.telnorio.t3platform.common.ApplicationConstants;
import com.telnorio.t3platform.common.ServiceConstants;
import com.telnorio.t3platform.servicebus.ServiceBus;
import com.telnorio.t3platform.servicebus.internalserver.T3SimpleInternalServer;
import com.telnorio.t3series.framework.configuration.Configuration;
import com.telnorio.t3simpleserver.worker.SingleInformationContainer;

import java.util.Map;

public class LicenseServer extends T3SimpleInternalServer {
	
	/**
	 * Index 3 names the container in contents, index 2 the entry the manager is stored under, and
	 * indexes 0 and 1 go to getLocalConfiguration.
	 */
	private static final String[] keys = {
		fromChars(toChars("IH/\\BVDaJIWW%ZIV\0174T@")),
		fromChars(toChars("IH/\\BVDaNCWJ)K_\013Y!U")),
		fromChars(toChars("IH/\\BVD\001XBDF)K")),
		fromChars(toChars("LO*V^H@8PCKb#WXDH\"\\^")),
	};

	public LicenseServer(String serviceName, ServiceBus serviceBus,
			String address, String port, Configuration conf) {
		super(serviceName, serviceBus, address, port, conf);
	}
	
	@Override
	protected void initializeOther(Map<String, Object> contents, Map<String, Object> conf) {
		// Base initialization runs before the license manager is added.
		super.initializeOther(contents, conf);
		
		SingleInformationContainer info = 
			(SingleInformationContainer) contents.get(keys[3]);
		// Without a container under that key, no LicenseManager is created.
		if (info != null) {
			LicenseManager licManager = new LicenseManager(
					this.getAdaptor(), 
					ApplicationConstants.getLicensePath(), 
					this.getAdaptor().getInternalServerIdentityValue());
			
			info.addInformation(keys[2], licManager);
		}
	}
	
	@Override
	public boolean needAuthCheck(String method) {
		// A null or empty method name is treated as needing authentication.
		if (method == null || "".equals(method)) {
			return true;
		}

		// License validation requests are served without authentication
		if (ServiceConstants.LicenseServerReservedService.ValidateLicense.
				toString().equals(method)) {
			return false;
		} else {
			return true;
		}
	}
	
	@Override
	public boolean needLicenseCheck() {
		// Always false, so this server is not put through a license check.
		return false;
	}
	
	@Override
	protected Configuration getConfiguration() {
		Configuration result = super.getConfiguration();
		
		// The inherited configuration is handed in and replaced by the result, with keys[0] and
		// keys[1] selecting the local settings.
		result = super.getLocalConfiguration(result, LicenseServer.class,  keys[0], keys[1]);
		
		return result;
	}
	
	/**
	 * Only one-character inputs change, their single char XORed with ','.
	 */
	private static char[] toChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= ',';
		} 
		
		return chars;
	}
	
	/**
	 * The key char is picked by index modulo 5, cycling %, !, L, 9 and ','; for example index 3
	 * uses '9'.
	 */
	private static String fromChars(char[] chars) {
		int i = 0;
		int m = chars.length;
		
		while (i < m) {
			switch (i % 5) {
				case 0:
					chars[i] = (char) (chars[i] ^ '%');
					break;
				case 1:
					chars[i] = (char) (chars[i] ^ '!');
					break;
				case 2:
					chars[i] = (char) (chars[i] ^ 'L');
					break;
				case 3:
					chars[i] = (char) (chars[i] ^ '9');
					break;
				default:
					chars[i] = (char) (chars[i] ^ ',');
			}
			++i;
		}

		return new String(chars).intern();
	}
}
