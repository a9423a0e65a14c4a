package levels;

import java.util.List;

/**
 * The parsed catalog file of a RemoteRepository.
 */
public interface LevelCatalog {
  boolean containsLevelId(String levelId);

  List<? extends Playable> getLevels();
}
