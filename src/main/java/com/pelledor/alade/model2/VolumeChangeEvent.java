package com.pelledor.alade.model2;

public class VolumeChangeEvent {
  private static VolumeChangeEvent instance;
  private static float value;

  /**
   * Each call overwrites the shared value read by getValue.
   */
  public static VolumeChangeEvent obtain(float value) {
    VolumeChangeEvent.value = value;
    if (instance == null) {
      instance = new VolumeChangeEvent();
      return instance;
    }
    return instance;
  }

  public float getValue() {
    return value;
  }

}
