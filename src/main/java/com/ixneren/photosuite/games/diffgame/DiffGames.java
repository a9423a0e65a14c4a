/*
 * Holds the parsed level catalog. Gson fills the diffGames list from the catalog JSON, and the
 * repository reads it back through the LevelCatalog methods.
 */
package com.ixneren.photosuite.games.diffgame;

import com.ixneren.common.Proguard;

import levels.LevelCatalog;
import levels.Playable;

import java.util.ArrayList;
import java.util.List;

public class DiffGames implements LevelCatalog, Proguard.Keep {
    private List<DiffGame> diffGames;

    /**
     * Gson calls this no-arg constructor, so JSON without a diffGames field still yields an empty
     * list.
     */
    public DiffGames() {
        this.diffGames = new ArrayList<>();
    }

    @Override
    public boolean containsLevelId(String levelId) {
        // A linear scan; a null argument matches nothing, because equals(null) is false.
        for (DiffGame diffGame : diffGames) {
            if (diffGame.getLevelId().equals(levelId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<? extends Playable> getLevels() {
        return diffGames;
    }
}
