package levels;

/**
 * Turns the text of a catalog file into its catalog.
 */
public interface CatalogParser {
  LevelCatalog parse(String json);
}
