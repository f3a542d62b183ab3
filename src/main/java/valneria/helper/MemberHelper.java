/*
 * Keeps the user's subscription records: saveSubscribeDatas stores the server's serials array as
 * JSON text in a string preference, and loadSubscribeDatas parses it back into SyncRecord objects
 * with Gson. isSubscribed and getExpiryDate search those records by serialId, with "1" for PRO and
 * "2" for MAGAZINE. Every reader catches exceptions and falls back to false or null, so a missing
 * or corrupt preference reads as no subscription.
 */
package valneria.helper;

import android.content.Context;

import com.google.gson.Gson;

import valneria.model.SyncRecord;
import valneria.utils.AppUtils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import com.lib.valneria.main;

public class MemberHelper {

	public enum MemberPermissionMode {
		MAGAZINE,
		PRO
	}

	/**
	 * Only a response whose statusCode is 200 and that contains a serials array is saved.
	 * Unparsable JSON or a missing key throws inside the try block and returns false, leaving the
	 * old preference untouched.
	 */
	public static boolean saveSubscribeDatas(Context context, String response) {
		try {
			JSONObject json = new JSONObject(response);
			int statusCode = json.getInt("statusCode");

			if (statusCode == 200) {
				JSONArray array = json.getJSONArray("serials");
				if (array != null) {
					AppUtils.putStringPref(context, "SubscribeDatas", array.toString());
					return true;
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns null when the preference is empty or cannot be parsed. A parse error also shows its
	 * message as a toast.
	 */
	private static SyncRecord[] loadSubscribeDatas(Context context) {
		SyncRecord[] result = null;

		try {
			Gson gson = new Gson();

			String response = AppUtils.getStringPref(context, "SubscribeDatas", "");
			if (!AppUtils.isEmpty(response)) {
				result = gson.fromJson(response, SyncRecord[].class);
			}
		} catch (Exception e) {
			e.printStackTrace();

			main.showToast(context, e.getMessage());
		}

		return result;
	}

	/**
	 * Storing an empty string makes loadSubscribeDatas return null, so every subscription check
	 * fails afterwards.
	 */
	public static void clearSubscribeDatas(Context context) {
		AppUtils.putStringPref(context, "SubscribeDatas", "");
	}

	private static boolean isSubscribed(Context context, String mode) {
		boolean result = false;

		try {
			SyncRecord[] records = loadSubscribeDatas(context);
			if (records != null && records.length > 0) {
				for (SyncRecord record : records) {
					// Matching ignores case. Any exception, for example a record without a
					// serialId, is caught and makes the answer false.
					if (record.serialId.equalsIgnoreCase(mode)) {
						result = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static String getExpiryDate(Context context, MemberPermissionMode permissionMode) {
		String result = null;

		try {
			String serialId = null;
			switch (permissionMode) {
			case MAGAZINE:
				serialId = "2";
				break;
			case PRO:
				serialId = "1";
				break;
			}

			SyncRecord[] records = loadSubscribeDatas(context);
			if (records != null && records.length > 0) {
				for (SyncRecord record : records) {
					// The first record of the requested serial with an endAt value is used. endAt
					// is read as seconds and multiplied by 1000 to get milliseconds, so "90"
					// becomes 90000 ms. The date is formatted as yyyy/MM/dd in the device's
					// default time zone. If no record matches, the method returns null.
					if (record.serialId.equalsIgnoreCase(serialId) && record.endAt != null) {
						Timestamp timestamp = new Timestamp(Long.valueOf(record.endAt) * 1000);
						Calendar endDate = Calendar.getInstance();
						endDate.setTime(timestamp);
						result = new SimpleDateFormat("yyyy/MM/dd").format(endDate.getTime());
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static boolean hasPro(Context context) {
		// Uses serial "1", the same id getExpiryDate maps to PRO.
		return isSubscribed(context, "1");
	}

	/**
	 * The Hong Kong edition: entries pick a store and a payment method from PaymentStore's Hong
	 * Kong lists, which follow the preset categories.
	 */
	public static boolean isPartnerMode(Context context) {
		// True only when the current app language is one of the two Hong Kong variants; the
		// context argument is not read.
		return main.currentLanguage == main.ELanguage.ZH_HK || main.currentLanguage == main.ELanguage.ENG_HK;
	}

	public static boolean isMagazineMember(Context context) {
		return false;
	}
}
