/*
 * Lazily builds one shared repository for the difference-game level catalog on top of
 * RemoteRepository. The catalog file name comes from the remote config key
 * "diffgame_json_filename", and the downloaded JSON is turned into a DiffGames object with Gson.
 * Callers reach it through getInstance, and the downloader uses it to resolve image URLs.
 */
package com.ixneren.photosuite.games.diffgame;

import levels.CatalogParser;
import levels.LevelCatalog;
import levels.RemoteRepository;

import android.content.Context;

import com.google.gson.Gson;
import com.ixneren.common.android.RemoteConfig;

public class DiffGameRepository extends RemoteRepository {

    private static DiffGameRepository instance;

    private DiffGameRepository(Context appContext, CatalogParser parser, String cacheFolder, String configurationFile, String remoteBaseUrl) {
        super(appContext, parser, cacheFolder, configurationFile, remoteBaseUrl);
    }

    public static DiffGameRepository getInstance(Context context) {
        // Only the first call builds the instance, so the config value, parser and base URL are
        // fixed then; later calls ignore their context argument.
        if (instance == null) {
            String diffGamesJson = RemoteConfig.get().getString("diffgame_json_filename");
            CatalogParser parser = new CatalogParser() {
                @Override
                public LevelCatalog parse(String json) {
                    Gson gson = new Gson();
                    return gson.fromJson(json, DiffGames.class);
                }
            };

            // The application context is passed, so the shared instance holds no reference to the
            // caller's Activity.
            instance = new DiffGameRepository(context.getApplicationContext(), parser, "diffGame", diffGamesJson, "https://diffgame-cdn.example/");
        }
        return instance;
    }

    /**
     * The remote config default of the level catalog: the games folder of the local stand-in
     * server (stubs/com/ixneren/stubserver, run on port 8089).
     */
    public static String[] getRemoteConfigDefaultValues() {
        // A key followed by its default value, in that order.
        return new String[] {"diffgame_json_filename", "http://localhost:8089/diffgame/diffgames.json"};
    }

    public boolean isAvailable() {
        // Reports the base class's readiness as it stands.
        return isReady();
    }
}
