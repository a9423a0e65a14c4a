package image.loader;

/**
 * Two media are equal exactly when their full uris match, so the full uri acts as the key.
 */
public abstract class MediaInfo {
  /**
   * Corresponding id stored in the {@link android.content.ContentResolver} database.
   */
  private long contentResolverImageId;

  /**
   * Uri of a smaller version of the media; may equal the full media uri.
   */
  private String thumbnailUri;

  /**
   * Uri of the full/viewable media.
   */
  private String fullMediaUri;

  protected int naturalOrientation;
  public enum MediaType { IMAGE, VIDEO }

  protected MediaType mediaType = MediaType.IMAGE;

  private long dateTaken = 0;

  /** Local loadedMedia contructor */
  public MediaInfo(final long contentResolverImageId, final String fullMediaUri, final MediaType mediaType, final long dateTaken) {
    // Local media leave thumbnailUri null.
    this.contentResolverImageId = contentResolverImageId;
    this.fullMediaUri = fullMediaUri;
    this.mediaType = mediaType;
    this.dateTaken = dateTaken;
  }

  /**
   * This constructor is for remote uris
   *
   *
   * @param fullMediaUri Remote uri of the full loadedMedia
   * @param thumbnailUri This will be smaller version of the full loadedMedia but CAN equal the full media as well
   */
  public MediaInfo(final String fullMediaUri, final String thumbnailUri, final MediaType mediaType, final long dateTaken) {
    // Remote media leave contentResolverImageId at 0.
    this.fullMediaUri = fullMediaUri;
    this.thumbnailUri = thumbnailUri;
    this.mediaType = mediaType;
    this.dateTaken = dateTaken;
  }

  /**
   * mediaType stays IMAGE and dateTaken stays 0.
   */
  public MediaInfo(final String fullMediaUri, final String thumbnailUri) {
    this.fullMediaUri = fullMediaUri;
    this.thumbnailUri = thumbnailUri;
  }

  public long getContentResolverImageId() {
    return contentResolverImageId;
  }
  public long getDateTaken() {
    return dateTaken;
  }

  public String getFullMediaUri() {
    return fullMediaUri;
  }

  public MediaType getMediaType() {
    return mediaType;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o)
      return true;
    // getClass rather than instanceof: objects of different subclasses are never equal, even with
    // the same uri.
    if (o == null || getClass() != o.getClass())
      return false;

    final MediaInfo mediaInfo = (MediaInfo) o;
    // Id, thumbnail, type, date and orientation are ignored; fullMediaUri must be non-null or this
    // throws.
    return getFullMediaUri().equals(mediaInfo.getFullMediaUri());
  }

  public int getNaturalOrientation() {
    return naturalOrientation;
  }

  public String getThumbnailUri() {
    return thumbnailUri;
  }

  public void setNaturalOrientation(final int naturalOrientation) {
    this.naturalOrientation = naturalOrientation;
  }

  @Override
  public int hashCode() {
    // Must stay consistent with equals, which compares only the full uri.
    return getFullMediaUri().hashCode();
  }

  @Override
  public String toString() {
    return "MediaInfo{" +
           "contentResolverImageId=" + contentResolverImageId +
           ", fullMediaUri='" + fullMediaUri + '\'' +
           ", thumbnailUri='" + thumbnailUri + '\'' +
           ", naturalOrientation=" + naturalOrientation +
           ", mediaType=" + mediaType +
           ", dateTaken=" + dateTaken +
           '}';
  }
}
