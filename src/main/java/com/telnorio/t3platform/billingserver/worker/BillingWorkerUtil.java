/*
 * Process-wide per-KRW rates, filled from configuration and used to convert between currencies.
 */
package com.telnorio.t3platform.billingserver.worker;

import com.telnorio.t3series.framework.configuration.Configuration;

import java.util.EnumMap;
import java.util.Map;

/**
 * Currencies and the exchange rates of the billing server's configuration ({@code <exchangeRate currency="USD">}:
 * how much of that currency one KRW is worth).
 */
public class BillingWorkerUtil {
	public static int a;
	public static int flag;

	public enum CurrencyCode {
		KRW, USD, EUR, JPY
	}

	/**
	 * KRW is the base at 1.0; other currencies are known only after setExchangeRates.
	 */
	private static final Map<CurrencyCode, Double> RATES = new EnumMap<CurrencyCode, Double>(CurrencyCode.class);

	static {
		RATES.put(CurrencyCode.KRW, 1.0);
	}

	public static void setExchangeRates(Configuration configuration) {
		for (Configuration rate : configuration.getChildren("exchangeRate")) {
			// A currency name outside CurrencyCode makes valueOf throw IllegalArgumentException.
			RATES.put(CurrencyCode.valueOf(rate.getAttribute("currency")), rate.getValueAsDouble(0));
		}
	}

	/** How much of one currency one unit of another is worth; null where a rate is unknown. */
	public static Double getExchangeRate(CurrencyCode from, CurrencyCode to) {
		Double fromRate = RATES.get(from), toRate = RATES.get(to);
		// Both rates are per KRW, so the result is toRate / fromRate; with USD at 0.00075, USD to
		// KRW gives about 1333, and a zero from-rate gives null.
		return fromRate == null || toRate == null || fromRate == 0 ? null : toRate / fromRate;
	}
}
