package com.pelledor.alade.model2;

/**
 * Title and subtitle have no setters here.
 */
public class TrackLoadingEvent {
  private String title;
  private String subtitle;

  public TrackLoadingEvent(String title, String subtitle) {
    this.title = title;
    this.subtitle = subtitle;
  }

  public String getTitle() {
    return title;
  }

  public String getSubtitle() {
    return subtitle;
  }
}
