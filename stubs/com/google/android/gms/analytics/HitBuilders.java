/* Stand-in for Google Analytics' hit builders: each makes the hit's parameter map with the measurement protocol's keys. */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
	@SuppressWarnings("unchecked")
	public static class HitBuilder<T extends HitBuilder<T>> {
		private final Map<String, String> params = new HashMap<>();

		HitBuilder(String type) {
			params.put("&t", type);
		}

		/**
		 * Package-private here and takes any value, stored as String.valueOf of it; the library's
		 * set is public and takes a String.
		 */
		T set(String key, Object value) {
			params.put(key, String.valueOf(value));
			return (T) this;
		}

		public Map<String, String> build() {
			return new HashMap<>(params);
		}
	}

	public static class TransactionBuilder extends HitBuilder<TransactionBuilder> {
		public TransactionBuilder() { super("transaction"); }
		public TransactionBuilder setTransactionId(String id) { return set("&ti", id); }
		public TransactionBuilder setAffiliation(String affiliation) { return set("&ta", affiliation); }
		public TransactionBuilder setRevenue(double revenue) { return set("&tr", revenue); }
		public TransactionBuilder setTax(double tax) { return set("&tt", tax); }
		public TransactionBuilder setShipping(double shipping) { return set("&ts", shipping); }
	}

	public static class ItemBuilder extends HitBuilder<ItemBuilder> {
		public ItemBuilder() { super("item"); }
		public ItemBuilder setTransactionId(String id) { return set("&ti", id); }
		public ItemBuilder setName(String name) { return set("&in", name); }
		public ItemBuilder setSku(String sku) { return set("&ic", sku); }
		public ItemBuilder setPrice(double price) { return set("&ip", price); }
		public ItemBuilder setQuantity(long quantity) { return set("&iq", quantity); }
	}

	public static class EventBuilder extends HitBuilder<EventBuilder> {
		public EventBuilder() { super("event"); }
		public EventBuilder setCategory(String category) { return set("&ec", category); }
		public EventBuilder setAction(String action) { return set("&ea", action); }
		public EventBuilder setLabel(String label) { return set("&el", label); }
		public EventBuilder setValue(long value) { return set("&ev", value); }
	}
}
