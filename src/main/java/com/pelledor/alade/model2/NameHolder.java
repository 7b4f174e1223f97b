package com.pelledor.alade.model2;

/**
 * Immutable holder for one name string.
 */
public class NameHolder {
  private String name;

  public NameHolder(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
