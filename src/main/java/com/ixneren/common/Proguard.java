package com.ixneren.common;

/**
 * Marker interfaces for the code shrinker's keep rules: classes that implement Keep keep their
 * names and fields (they are read by reflection, e.g. as JSON), classes that implement
 * KeepMethods keep their public methods (they are called by name).
 */
public abstract class Proguard {

  public interface Keep {
  }

  public interface KeepMethods {
  }
}
