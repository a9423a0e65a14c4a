package com.ixneren.common.android;

/**
 * Debug override of experiment variants. This flavor has no debug features (DebugFlags), so no
 * variant is ever forced.
 */
public abstract class ExperimentOverrides {

  /**
   * @return the variant every experiment should use, or null to let Experiments choose.
   */
  public static String getForcedVariant() {
    return null;
  }
}
