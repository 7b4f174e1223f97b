package com.pelledor.alade.model2;

/**
 * Carries the URL of the playing track, whose progress is to be shown.
 */
public class PlayProgressEvent {
  private String url;

  public PlayProgressEvent(String url) {
    this.url = url;
  }

  public String getUrl() {
    return url;
  }
}
