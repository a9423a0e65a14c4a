/*
 * Fetches the logged-in user's profile and uploaded photos from the Facebook Graph API, using the
 * access token the SDK currently holds. fetchUserData sends a blocking /me request and copies each
 * field into a UserData, so a missing or unreadable field becomes null instead of failing the
 * fetch. Callers subclass UploadedPhotosLoader and receive photo results through its callbacks
 * when an asynchronous request completes.
 */
package com.ixneren.facebook;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.ixneren.common.Proguard;
import com.ixneren.common.android.Logger2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FacebookUtil {
    private static final String TAG = "FacebookUtil";

    /**
     * Read-only holder for the profile fields; any of them may be null when the Graph response
     * lacked that field.
     */
    public static class UserData implements Proguard.Keep {
        private String displayName;
        private String currency;
        private String ageRange;
        private String birthday;
        private String id;
        private String timeZone;
        private String email;
        private String gender;

        /**
         * The parameter order differs from the field declaration order, so callers must follow the
         * parameter list, as fetchUserData does.
         */
        public UserData(String id, String displayName, String email, String gender, String birthday, String ageRange, String timeZone, String currency) {
            super();
            this.id = id;
            this.displayName = displayName;
            this.email = email;
            this.gender = gender;
            this.birthday = birthday;
            this.ageRange = ageRange;
            this.timeZone = timeZone;
            this.currency = currency;
        }

        public String getAgeRange() {
            return ageRange;
        }

        public String getBirthday() {
            return birthday;
        }

        public String getCurrency() {
            return currency;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getEmail() {
            return email;
        }

        public String getGender() {
            return gender;
        }

        public String getId() {
            return id;
        }

        public String getTimeZone() {
            return timeZone;
        }


    }

	/**
	 * Logs and returns null instead of throwing when the key is missing or can't be read, so one
	 * absent field doesn't abort the whole fetch.
	 */
	private static String getStringOrNull(JSONObject jsonObject, String key) {
		try {
			return jsonObject.getString(key);
		} catch (Throwable t) {
			Logger2.logException(TAG, "Error:", t);
			return null;
		}
	}

	/**
	 * Returns null when there is no current token, no response or no JSON body; otherwise it
	 * returns a UserData even if every field is null. executeAndWait blocks the calling thread
	 * until the response arrives.
	 */
	public static UserData fetchUserData() {
		AccessToken accessTokenCurrent = AccessToken.getCurrentAccessToken();
		if (accessTokenCurrent == null) return null;

		GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), null);
		Bundle parameters = new Bundle();
		parameters.putString("fields", "id,age_range,timezone,currency,name,email,gender,birthday");
		request.setParameters(parameters);
		GraphResponse response = request.executeAndWait();
		if (response == null) return null;

		JSONObject jsonObject = response.getJSONObject();
		if (jsonObject == null) return null;

		final String id = getStringOrNull(jsonObject, "id");
		final String ageRange = getStringOrNull(jsonObject, "age_range");
		final String timeZone = getStringOrNull(jsonObject, "timezone");

		String currency = null;
		// Currency is nested as currency.user_currency; if the currency object is absent,
		// getJSONObject throws, the exception is logged and currency stays null.
		try {
			currency = getStringOrNull(jsonObject.getJSONObject("currency"), "user_currency");
		} catch (Throwable t) {
			Logger2.logException(TAG, "error: ", t);
		}
		final String displayName = getStringOrNull(jsonObject, "name");
		final String email = getStringOrNull(jsonObject, "email");
		final String gender = getStringOrNull(jsonObject, "gender");
		final String birthday = getStringOrNull(jsonObject, "birthday");


		return new UserData(id, displayName, email, gender, birthday, ageRange, timeZone, currency);
	}

	/**
	 * After a successful response, onPhoto fires once per photo or onNoPhotos fires once; a Graph
	 * or JSON error fires onError; onFinished follows in each of these cases.
	 */
	public static abstract class UploadedPhotosLoader {
		public abstract void onPhoto(String thumbnailUrl, String imageUrl);

		public abstract void onNoPhotos();

		public abstract void onError(String message);

		public abstract void onFinished();

		public void loadPhotos(String userId, String friendName) {
			Bundle parameters = new Bundle();
			parameters.putString("fields", "source,picture");
			GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + userId + "/photos/uploaded", parameters, HttpMethod.GET, new GraphRequest.Callback() {

				@Override
				public void onCompleted(GraphResponse response) {

					try {
						if (response.getError() == null) {
							JSONArray data = response.getJSONObject().getJSONArray("data");
							int idx = DEFAULT_INDEX;
							if (data.length() == 0) {
								onNoPhotos();
							} else {
								// A JSONException part-way through the array comes after onPhoto
								// has already run for the earlier entries, so a caller can get
								// some photos and then onError.
								for (int i=0; i<data.length(); i++) {
									JSONObject jsonObject = data.getJSONObject(i);
									String picture = jsonObject.getString("picture");
									String source = jsonObject.getString("source");
									// The picture field becomes the thumbnail URL and the source
									// field becomes the full image URL.
									onPhoto(picture, source);
								}
							}
						} else {
							onError(response.getError().getErrorMessage());
						}
					} catch (JSONException e) {
						onError(e.getLocalizedMessage());
					}
					onFinished();
				}
			});
			request.executeAsync();
		}

		public final static int DEFAULT_INDEX = 0;
	}

	public static boolean isLoggedIn() {
		return AccessToken.getCurrentAccessToken() != null;
	}
}
