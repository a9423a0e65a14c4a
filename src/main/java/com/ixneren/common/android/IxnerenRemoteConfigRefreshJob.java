package com.ixneren.common.android;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Background job of RemoteConfigProvider.refresh: fetches the server's values, a JSON object of
 * key to value, from the URL in the remote config key "remoteConfigUrl" and stores each value as
 * a string in the "remotePrefs" preferences, where RemoteConfigProvider reads them over its
 * defaults. The promotion flags go along as query parameters. No URL means nothing to fetch.
 */
public class IxnerenRemoteConfigRefreshJob extends Worker {
  private static final String TAG = "RemoteConfigRefresh";
  public static final String URL_KEY = "remoteConfigUrl";
  private static final String KEY_ACTIVE = "active";
  private static final String KEY_ENABLED = "enabled";

  public IxnerenRemoteConfigRefreshJob(@NonNull Context context, @NonNull WorkerParameters params) {
    super(context, params);
  }

  public static Data createInputData(boolean active, boolean enabled) {
    return new Data.Builder()
        .putBoolean(KEY_ACTIVE, active)
        .putBoolean(KEY_ENABLED, enabled)
        .build();
  }

  @NonNull
  @Override
  public Result doWork() {
    String url = RemoteConfig.getInstance().getString(URL_KEY);
    if (url == null || url.isEmpty() || "null".equals(url)) {
      return Result.success();
    }
    Data input = getInputData();
    String query = (url.contains("?") ? "&" : "?")
        + "active=" + input.getBoolean(KEY_ACTIVE, false)
        + "&enabled=" + input.getBoolean(KEY_ENABLED, false);
    try {
      JSONObject values = new JSONObject(HttpUtils.fetchString(url + query, new byte[8192]));
      SharedPreferences.Editor editor =
          getApplicationContext().getSharedPreferences("remotePrefs", Context.MODE_PRIVATE).edit();
      for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
        String key = keys.next();
        editor.putString(key, String.valueOf(values.get(key)));
      }
      editor.commit();
      return Result.success();
    } catch (Exception e) {
      Logger2.warn(TAG, "refresh failed: " + url, e);
      return Result.retry();
    }
  }
}
