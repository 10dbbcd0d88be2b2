/*
 * Formats a price as currency text in the default locale's number style.
 */
package com.zaldelix.ctr.billing;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class Store {

	/**
	 * Falls back from the given ISO code to the default locale's currency, then to US dollars. For
	 * example, null or "XYZ" under a de_DE default locale yields EUR.
	 */
	private static Currency getCurrency(String currencyCode) {
		Currency currency;
		try {
			currency = Currency.getInstance(currencyCode);
		} catch (NullPointerException | IllegalArgumentException ex) {
			try {
				currency = Currency.getInstance(Locale.getDefault());
			} catch (NullPointerException | IllegalArgumentException ex1) {
				currency = Currency.getInstance(new Locale("en", "US"));
			}
		}
		return currency;
	}

	public static String getFormattedPrice(String currencyCode, double price) {
		final Currency currency = getCurrency(currencyCode);

		final NumberFormat priceFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
		priceFormat.setCurrency(currency);

		return priceFormat.format(price);
	}
}
