/*
 * Builds and reads an in-app purchase record kept as a JSON string plus a signature string.
 * createForPrivonor makes a purchase token from the product and order IDs, puts it with the other
 * supplied fields into JSON and builds a Purchase, turning any failure into a BillingResult. The
 * constructor parses the JSON once into json, and each getter reads one key from it with a
 * fallback for a missing key. Equality uses the raw JSON and signature text.
 */
package com.privonor.android.mobile;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app billing purchase.
 */
public final class Purchase
{
	/**
	 * @see #getPurchaseState()
	 */
	@IntDef({
		PurchaseState.UNSPECIFIED_STATE,
		PurchaseState.PURCHASED,
		PurchaseState.PENDING
	})
	@Retention(RetentionPolicy.SOURCE)
	public @interface PurchaseState
	{
		/**
		 * The state of this purchase is undetermined. Should never normally occur.
		 */
		int UNSPECIFIED_STATE = 0;

		/**
		 * The purchase has been completed and the user has been charged.
		 */
		int PURCHASED = 1;

		/**
		 * The purchase is pending and is yet to be charged.
		 */
		int PENDING = 2;
	}

	/**
	 * Retrieve a new {@link Purchase} instance given developer payload and a signature.
	 * @param purchaseEventId Optional "purchase event ID".
	 */
	@NonNull static Either<BillingResult, Purchase> createForPrivonor(@NonNull NonEmptyString product,
		@Nullable UUID signature, @Nullable Long orderId, @Nullable Long originalOrderId,
		@Nullable String developerPayload, @Nullable String externalTransactionId,
		@Nullable String obfuscatedAccountId, @Nullable String obfuscatedProfileId,
		@Nullable String trackingId, @Nullable Integer purchaseEventId)
	{
		// A Left from token creation skips the JSON step; every Left ends as a BillingResult via
		// Error::toBillingResult.
		return (DecodedPurchaseToken.forPrivonor(product, orderId, originalOrderId)
			.deflate()
			.flatMapRight(purchaseToken -> {
				try
				{
					var json = new JSONObject()
						.put("acknowledged", false)
						.put("productId", product)
						.put("purchaseToken", purchaseToken);
					// Optional values are added only when present, so a missing key later reads as
					// the getter's default.
					if (orderId != null)
					{
						json.put("orderId", orderId);
					}
					if (originalOrderId != null)
					{
						json.put("originalOrderId", originalOrderId);
					}
					// Empty strings count as absent, the same as null.
					if (!TextUtils.isEmpty(developerPayload))
					{
						json.put("developerPayload", developerPayload);
					}
					if (!TextUtils.isEmpty(externalTransactionId))
					{
						json.put("externalTransactionId", externalTransactionId);
					}
					if (!TextUtils.isEmpty(obfuscatedAccountId))
					{
						json.put("obfuscatedAccountId", obfuscatedAccountId);
					}
					if (!TextUtils.isEmpty(obfuscatedProfileId))
					{
						json.put("obfuscatedProfileId", obfuscatedProfileId);
					}
					if (!TextUtils.isEmpty(trackingId))
					{
						json.put(FIELD_TRACKING_ID, trackingId);
					}
					if (purchaseEventId != null)
					{
						json.put(FIELD_PURCHASE_EVENT_ID, purchaseEventId);
					}
					// Any exception here, including from toString on the signature, is caught
					// below and becomes a Left.
					return Either.right(new Purchase(json.toString(), signature.toString()));
				}
				catch (Exception e)
				{
					return Either.left(Error.of(e, "Failed to encode a purchase token"));
				}
			}).mapLeft(Error::toBillingResult)
		);
	}

	/**
	 * Generates a name-based UUID signature from the two given values.
	 * @return The computed signature, or {@code null} in case of an error.
	 */
	@Nullable static UUID generateSignature(long orderId, long timestampMs)
	{
		try
		{
			// Builds a name-based (version 3) UUID from the text "orderId:timestampMs", e.g. 42
			// and 1000 give the bytes of "42:1000"; the same pair always gives the same UUID.
			return UUID.nameUUIDFromBytes((orderId + ":" + timestampMs).getBytes(StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			Logger.errorD(Error.of(e,
				"Failed to generate a signature (partA=%d partB=%d)", orderId, timestampMs
			));
			return null;
		}
	}

	/**
	 * InApp Purchase information.
	 *
	 * @param jsonPurchaseInfo The raw JSON string corresponding with the data of this Purchase.
	 * @param signature The signature string.
	 */
	private Purchase(String jsonPurchaseInfo, String signature) throws JSONException
	{
		mJsonPurchaseInfo = jsonPurchaseInfo; mSignature = signature;
		// Parsing here throws JSONException for text that is not a JSON object, so no Purchase is
		// made.
		json = new JSONObject(jsonPurchaseInfo);
	}

	private ArrayList<String> asProductIds()
	{
		final var result = new ArrayList<String>();
		// A productIds array comes before a single productId; with neither the list is empty, and
		// array entries that are null read as empty strings.
		if (json.has("productIds"))
		{
			final var jsonProductIds = json.optJSONArray("productIds");
			if (jsonProductIds != null)
			{
				for (var i = 0; i < jsonProductIds.length(); ++i)
				{
					result.add(jsonProductIds.optString(i));
				}
			}
		}
		else if (json.has("productId"))
		{
			result.add(json.optString("productId"));
		}
		return result;
	}

	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o instanceof Purchase)
		{
			final var other = (Purchase)o;
			// Both parts must match; comparing text means JSON with the same fields in another
			// order counts as different.
			return (TextUtils.equals(mJsonPurchaseInfo, other.getOriginalJson())
				&&	TextUtils.equals(mSignature, other.getSignature()));
		}
		return false;
	}

	@Nullable public AccountIdentifiers getAccountIdentifiers()
	{
		// optString returns an empty string for a missing key, which is turned into null here.
		var obfuscatedAccountId = json.optString("obfuscatedAccountId");
		if (obfuscatedAccountId.isEmpty())
		{
			obfuscatedAccountId = null;
		}

		var obfuscatedProfileId = json.optString("obfuscatedProfileId");
		if (obfuscatedProfileId.isEmpty())
		{
			obfuscatedProfileId = null;
		}
		// Null only when both IDs are missing or empty.
		if (obfuscatedAccountId != null || obfuscatedProfileId != null)
		{
			return new AccountIdentifiers(obfuscatedAccountId, obfuscatedProfileId);
		}
		return null;
	}

	@Nullable public String getDeveloperPayload()
	{
		return json.optString("developerPayload");
	}

	@Nullable public String getExternalTransactionId()
	{
		// The value goes through NonEmptyString.of, and null is returned when that gives nothing.
		return NonEmptyString.of(json.optString("externalTransactionId", "")).map(NonEmptyString::getString).orElse(null);
	}

	@Nullable public String getOrderId()
	{
		// orderId is stored as a number by createForPrivonor and optString turns it into text,
		// e.g. 42 becomes "42".
		var value = json.optString("orderId");
		return !TextUtils.isEmpty(value) ? value : null;
	}

	@NonNull public String getOriginalJson()
	{
		return mJsonPurchaseInfo;
	}

	@Nullable public String getOriginalOrderId()
	{
		var value = json.optString("originalOrderId");
		return !TextUtils.isEmpty(value) ? value : null;
	}

	@NonNull public String getPackageName()
	{
		return json.optString("packageName");
	}

	@NonNull public List<String> getProducts()
	{
		return asProductIds();
	}

	@NonNull Optional<Integer> getPurchaseEventId()
	{
		// A value that getInt cannot read as an int also gives an empty Optional.
		if (json.has(FIELD_PURCHASE_EVENT_ID))
		{
			try
			{
				return Optional.of(json.getInt(FIELD_PURCHASE_EVENT_ID));
			}
			catch (Exception ignored){}
		}
		return Optional.empty();
	}

	/**
	 * Gets the purchase state of the Purchase. Possible values are {@link PurchaseState#PURCHASED}
	 * and {@link PurchaseState#PENDING}.
	 */
	@SuppressLint("SwitchIntDef")
	@PurchaseState
	public int getPurchaseState()
	{
		// A missing key defaults to 1, so it reads as PURCHASED.
		final var value = json.optInt("purchaseState", 1);
		switch (value)
		{
			case 1: return PurchaseState.PURCHASED;
			// The stored code 4 maps to PENDING, whose constant value is 2.
			case 4: return PurchaseState.PENDING;
			default: {}
		}
		// Any other stored value also reads as PURCHASED, so UNSPECIFIED_STATE is never returned.
		return PurchaseState.PURCHASED;
	}

	public long getPurchaseTime()
	{
		return json.optLong("purchaseTime");
	}

	@Nullable public String getPurchaseToken()
	{
		return json.optString("purchaseToken");
	}

	public int getQuantity()
	{
		// Defaults to 1 when the key is missing.
		return json.optInt("quantity", 1);
	}

	@Nullable public String getSignature()
	{
		return mSignature;
	}

	@Nullable public String getTrackingId()
	{
		var value = json.optString(FIELD_TRACKING_ID);
		return !TextUtils.isEmpty(value) ? value : null;
	}

	@SuppressWarnings("CheckResult")
	public int hashCode()
	{
		// Uses only the JSON text; objects that are equal always have equal JSON, so this agrees
		// with equals.
		return mJsonPurchaseInfo.hashCode();
	}

	public boolean isAcknowledged()
	{
		return json.optBoolean("acknowledged", false);
	}

	public boolean isAutoRenewing()
	{
		return json.optBoolean("autoRenewing", false);
	}

	public boolean isFree()
	{
		// True when orderId is missing or empty, e.g. a purchase created with a null orderId.
		return (getOrderId() == null);
	}

	public String toString()
	{
		return ("Purchase. Json: " + mJsonPurchaseInfo);
	}

	/**
	 * Raw JSON text kept for equality, hashing and getOriginalJson.
	 */
	@NonNull private final String mJsonPurchaseInfo;
	@NonNull private final String mSignature;

	/**
	 * Parsed form of mJsonPurchaseInfo that every getter reads.
	 */
	@NonNull private final JSONObject json;

	static private final String FIELD_PURCHASE_EVENT_ID = "purchaseEventId";

	static private final String FIELD_TRACKING_ID = "trackingId";
}
