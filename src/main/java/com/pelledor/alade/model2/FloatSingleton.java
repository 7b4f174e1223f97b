package com.pelledor.alade.model2;

public class FloatSingleton {
  private static FloatSingleton instance;
  private static float value;

  /**
   * Each call overwrites the shared value read by getValue.
   */
  public static FloatSingleton obtain(float value) {
    FloatSingleton.value = value;
    if (instance == null) {
      instance = new FloatSingleton();
      return instance;
    }
    return instance;
  }

  public float getValue() {
    return value;
  }

}
