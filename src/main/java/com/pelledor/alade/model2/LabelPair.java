package com.pelledor.alade.model2;

/**
 * Title and subtitle have no setters here.
 */
public class LabelPair {
  private String title;
  private String subtitle;

  public String getTitle() {
    return title;
  }

  public String getSubtitle() {
    return subtitle;
  }
}
