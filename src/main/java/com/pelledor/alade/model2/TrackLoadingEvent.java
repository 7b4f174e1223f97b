package com.pelledor.alade.model2;

/**
 * Kind ("FmLoading" or "MusicLoading") and the row position that shows loading, as text.
 */
public class TrackLoadingEvent {
  private String kind;
  private String position;

  public TrackLoadingEvent(String kind, String position) {
    this.kind = kind;
    this.position = position;
  }

  public String getKind() {
    return kind;
  }

  public String getPosition() {
    return position;
  }
}
