package com.pelledor.alade.model2;

/**
 * Immutable holder for one name string.
 */
public class PlayProgressEvent {
  private String name;

  public PlayProgressEvent(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
