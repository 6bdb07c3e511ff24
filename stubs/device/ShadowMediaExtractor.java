package device;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the device's media extractor (android.media.MediaExtractor): a Robolectric shadow,
 * installed by robolectric.properties in place of Robolectric's own, which reads no media and
 * takes any source. This one reads no media either: it lists the tracks that it has been told the
 * movie at a path holds (AkiraHost.describeMovie reads them from the movie), and, as a device
 * does, refuses a source in which it knows no track.
 */
@Implements(MediaExtractor.class)
public class ShadowMediaExtractor {
  private static final Map<String, List<MediaFormat>> movies =
      new ConcurrentHashMap<String, List<MediaFormat>>();
  private List<MediaFormat> tracks;

  /** The tracks of the movie at the path (as the extractor is given it). */
  public static void addMovie(String path, List<MediaFormat> tracks) {
    movies.put(path, tracks);
  }

  @Resetter
  public static void reset() {
    movies.clear();
  }

  @Implementation
  protected void setDataSource(String path) throws IOException {
    tracks = movies.get(path);
    if (tracks == null) {
      throw new IOException("Failed to instantiate extractor.");
    }
  }

  @Implementation
  protected int getTrackCount() {
    return tracks.size();
  }

  @Implementation
  protected MediaFormat getTrackFormat(int index) {
    return tracks.get(index);
  }
}
