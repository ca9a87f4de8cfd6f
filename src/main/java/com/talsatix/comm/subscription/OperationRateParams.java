/*
 * Builds and handles a rate lookup. Callers set the destinations, each an operation and a number,
 * and an optional RateCallback; the request body carries the destinations as a destinationObj
 * array. A successful reply is parsed from its destinationRates array into DestinationRate objects
 * and handed to the callback, and a failure forwards its code and message. DestinationRate adds a
 * rate string, a currency and a fetch time, and its toString forms a display label such as a price
 * per minute or per SMS.
 */
package com.talsatix.comm.subscription;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OperationRateParams extends BillingServiceRequest {
	private ArrayList<Destination> destinations;
	private ArrayList<DestinationRate> rates;

	private RateCallback callback;

	public final void setDestinations(ArrayList<Destination> destination) {
		this.destinations = destination;
	}

	public final void setCallback(RateCallback callback) {
		this.callback = callback;
	}

	@Override
	public final void onResponseSucceeded(JSONObject jsonObject) {
		// If destinationRates cannot be read, rates keeps its previous value, which is null before
		// any successful parse.
		fromJson(jsonObject);
		if (callback != null) {
			callback.onRatesReceived(rates);
		}
	}

	@Override
	public final JSONObject getParams() {
		JSONObject json = super.getParams();
		// With no destinations set, the body carries no destinationObj key.
		if (destinations != null) {
			try {
				JSONArray array = new JSONArray();
				for (Destination destination : destinations) {
					array.put(destination.toJSON());
				}
				json.put("destinationObj", array);
			} catch (JSONException e) {
				LogManager.logger.error("BillingServiceOperationRateParams:toJSON:  " + e.getLocalizedMessage());
			}
		}
		return json;
	}

	@Override
	public final void fromJson(@Nullable JSONObject jsonObject) {
		if (jsonObject == null) {
			LogManager.logger.error("BillingServiceOperationRateParams:fromJSON: jsonObject: error " + jsonObject);
			return;
		}
		try {
			JSONArray ratesArray = jsonObject.getJSONArray("destinationRates");
			if (ratesArray != null) {
				int num = ratesArray.length();
				// A malformed element partway through stops the loop and leaves rates holding only
				// the earlier elements.
				rates = new ArrayList<>(num);
				for (int k = 0; k < num; k++) {
					JSONObject object = ratesArray.getJSONObject(k);
					DestinationRate destinationRate = new DestinationRate(object);
					rates.add(destinationRate);
				}
			}
		} catch (JSONException e) {
			LogManager.logger.error("BillingServiceOperationRateParams:toJSON:  " + e.getLocalizedMessage());
		}
	}

	@Override
	public final void onResponseFailed(int code, String error) {
		LogManager.logger.info("BillingServiceOperationRateParams:onResponseFailed:" + " code: " + code + " error: " + error);
		if (callback != null) {
			callback.onRateRequestFailed(code, error);
		}
	}

	public interface RateCallback {
		void onRatesReceived(ArrayList<DestinationRate> destinationRates);

		void onRateRequestFailed(int error, String message);
	}

	public final class DestinationRate extends Destination {
		private String destinationRate;
		private long fetchedAt;
		private String currency;

		public DestinationRate(@Nullable JSONObject jsonObject) {
			super(jsonObject);
			if (jsonObject != null) {
				try {
					destinationRate = jsonObject.getString("destinationRate");
					// fetchedAt is set only when the rate string parses, so it stays 0 otherwise.
					fetchedAt = System.currentTimeMillis();
				} catch (JSONException e) {
					LogManager.logger.error("BillingServiceOperationRateParams:DestinationRates:  " + e.getLocalizedMessage());
				}
				try {
					currency = jsonObject.getString("currency");
				} catch (JSONException e) {
					LogManager.logger.error("BillingServiceOperationRateParams:DestinationRates:  " + e.getLocalizedMessage());
				}
			}
		}

		@Override
		@NonNull
		public final String toString() {
			// With the feature on, a CALL rate of "0.05" reads as "0.05 " plus the credits text
			// plus "/Min". With the feature off and currency "USD", it reads "USD0.05/Min".
			boolean ratesWithCredit = FeatureConfig.getBoolean2("featureShow_rate_with_credits");
			if (ratesWithCredit) {
				String stringToSwap = KandyApplication.getInstance().getAppContext().getResources().getString(R.string.rate_with_credits);
				return destinationRate + " " + stringToSwap + "/" + super.toString();
			}
			else {
				return currency + destinationRate + "/" + super.toString();
			}
		}
	}

	public static class Destination {
		private Operation operation;
		private String destinationNumber;

		public Destination(Operation operation, String number) {
			this.operation = operation;
			this.destinationNumber = number;
		}

		/**
		 * Each key is read separately, so a missing operation does not stop the destination from
		 * being read; any missing field stays null.
		 */
		public Destination(@Nullable JSONObject jsonObject) {
			if (jsonObject != null) {
				try {
					operation = Operation.fromStirng(jsonObject.getString("operation"));
				} catch (JSONException e) {
					LogManager.logger.error("BillingServiceOperationRateParams:Destination:Destination:  " + e.getLocalizedMessage());
				}
				try {
					destinationNumber = jsonObject.getString("destination");
				} catch (JSONException e) {
					LogManager.logger.error("BillingServiceOperationRateParams:Destination:Destination:  " + e.getLocalizedMessage());
				}
			}
		}

		@Override
		@NonNull
		public String toString() {
			// Gives the unit after the slash in a rate label: "Min" for calls, "SMS" for messages
			// and an empty string for UNKNOWN.
			switch (operation) {
				case CALL:
					return "Min";
				case SMS:
					return "SMS";
				case UNKNOWN:
				default:
					return "";
			}
		}

		@NonNull
		public final JSONObject toJSON() {
			JSONObject json = new JSONObject();
			try {
				// The enum's toString gives its constant name, such as "CALL", which fromStirng
				// reads back case-insensitively.
				json.put("operation", operation.toString());
			} catch (JSONException e) {
				LogManager.logger.error("BillingServiceOperationRateParams:Destination:toJSON:  " + e.getLocalizedMessage());
			}
			try {
				json.put("destination", destinationNumber);
			} catch (JSONException e) {
				LogManager.logger.error("BillingServiceOperationRateParams:Destination:toJSON:  " + e.getLocalizedMessage());
			}
			return json;
		}
	}

	public enum Operation {
		UNKNOWN(0),
		SMS(1),
		CALL(2);

		/**
		 * Returned by toInt; the JSON form uses the constant name instead.
		 */
		private int value;

		Operation(int value) {
			this.value = value;
		}

		@NonNull
		public static Operation fromStirng(@NonNull String value) {
			// Matching ignores case, so "call" and "Call" both give CALL; any other text,
			// including an empty string, gives UNKNOWN.
			if (value.equalsIgnoreCase("SMS")) {
				return SMS;
			}
			else if (value.equalsIgnoreCase("CALL")) {
				return CALL;
			} else {
				return UNKNOWN;
			}
		}

		public final int toInt() {
			return value;
		}
	}
}
