/*
 * Maps each font script subset to the string id of its display name, one field per subset, with
 * each field named as its R string is after the subset_ prefix.
 */
package res;

import com.ixneren.slideshow.R;

/**
 * Display names of the font script subsets, read through res.SubsetNames.
 */
public abstract class SubsetNames {
  /**
   * The fields run in alphabetical order; a new subset needs both a subset_ string resource and a
   * field here.
   */
  public static final int arabic = R.string.subset_arabic;
  public static final int bengali = R.string.subset_bengali;
  public static final int cyrillic = R.string.subset_cyrillic;
  public static final int devanagari = R.string.subset_devanagari;
  public static final int greek = R.string.subset_greek;
  public static final int gujarati = R.string.subset_gujarati;
  public static final int gurmukhi = R.string.subset_gurmukhi;
  public static final int hebrew = R.string.subset_hebrew;
  public static final int kannada = R.string.subset_kannada;
  public static final int latin = R.string.subset_latin;
  public static final int malayalam = R.string.subset_malayalam;
  public static final int myanmar = R.string.subset_myanmar;
  public static final int sinhala = R.string.subset_sinhala;
  public static final int tamil = R.string.subset_tamil;
  public static final int telugu = R.string.subset_telugu;
  public static final int thai = R.string.subset_thai;
  public static final int vietnamese = R.string.subset_vietnamese;
}
