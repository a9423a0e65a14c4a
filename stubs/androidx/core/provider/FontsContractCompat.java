// Stand-in for androidx.core.provider.FontsContractCompat (AndroidX Core library): the callback
// type that a font request reports to, and requestFont. The downloadable-fonts provider is a
// service of the device's Play services, which this build has not; a font server stands in for it.
// The query's name, weight and italic become <base URL><Family_Name>/<variant>.ttf, with the
// variant named as in a font catalog ("regular", "italic", "700", "700italic"); the file is
// downloaded once into the app's files and loaded from there. The base URL is the setting "url" of
// the shared preferences "font_provider", by default the local stand-in server's
// http://localhost:8089/fonts/. Results come on the given handler's thread.
package androidx.core.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class FontsContractCompat {

    private FontsContractCompat() {
    }

    public static void requestFont(final Context context, final FontRequest request, final FontRequestCallback callback,
            Handler handler) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Typeface typeface = null;
                int reason;
                try {
                    File file = fontFile(context, request.getQuery());
                    reason = fetch(context.getApplicationContext(), file);
                    if (reason == 0) {
                        typeface = Typeface.createFromFile(file);
                    }
                } catch (RuntimeException e) {
                    reason = FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR;
                }
                if (typeface != null) {
                    callback.onTypefaceRetrieved(typeface);
                } else {
                    callback.onTypefaceRequestFailed(reason);
                }
            }
        });
    }

    /** 0 when the font file (null for a malformed query) is on disk, else the failure reason. */
    private static int fetch(Context context, File file) {
        if (file == null) {
            return FontRequestCallback.FAIL_REASON_MALFORMED_QUERY;
        }
        if (file.isFile()) {
            return 0;
        }
        SharedPreferences prefs = context.getSharedPreferences("font_provider", Context.MODE_PRIVATE);
        String baseUrl = prefs.getString("url", "http://localhost:8089/fonts/");
        File tmp = new File(file.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + file.getParentFile().getName()
                    + "/" + file.getName()).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return FontRequestCallback.FAIL_REASON_FONT_NOT_FOUND;
                }
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
            } finally {
                connection.disconnect();
            }
            return tmp.renameTo(file) ? 0 : FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR;
        } catch (IOException e) {
            tmp.delete();
            return FontRequestCallback.FAIL_REASON_FONT_UNAVAILABLE;
        }
    }

    /** files/font_provider/<Family_Name>/<variant>.ttf, or null for a query without a name. */
    private static File fontFile(Context context, String query) {
        Map<String, String> params = new HashMap<>();
        for (String part : query.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                params.put(part.substring(0, eq), part.substring(eq + 1));
            }
        }
        String name = params.get("name");
        if (name == null || name.isEmpty() || name.contains("/")) {
            return null;
        }
        String weight = params.containsKey("weight") ? params.get("weight") : "400";
        boolean italic = "1".equals(params.get("italic")) || "true".equals(params.get("italic"));
        String variant = "400".equals(weight) ? (italic ? "italic" : "regular") : weight + (italic ? "italic" : "");
        return new File(new File(new File(context.getFilesDir(), "font_provider"), name.replace(' ', '_')),
                variant + ".ttf");
    }

    public static class FontRequestCallback {

        public static final int FAIL_REASON_PROVIDER_NOT_FOUND = -1;
        public static final int FAIL_REASON_FONT_LOAD_ERROR = -3;
        public static final int FAIL_REASON_FONT_NOT_FOUND = 1;
        public static final int FAIL_REASON_FONT_UNAVAILABLE = 2;
        public static final int FAIL_REASON_MALFORMED_QUERY = 3;

        public FontRequestCallback() {
        }

        public void onTypefaceRetrieved(Typeface typeface) {
        }

        public void onTypefaceRequestFailed(int reason) {
        }
    }
}
