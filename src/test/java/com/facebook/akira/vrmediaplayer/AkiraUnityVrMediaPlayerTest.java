/*
 * Drives AkiraUnityVrMediaPlayer and VrMediaPlayer against media from two sources: a MockWebServer
 * serving MEDIA through AkiraHost.folder, and a local copy of progressive.mp4 with .srt files
 * beside it. Results are read from the printed UnitySendMessage lines for VrMediaPlayer and from
 * the calls' return values. await stores in seen the index after the last line it matched, so
 * successive awaits must find their lines in print order and no line can satisfy two waits. play,
 * awaitViewport and the polling loops advance the main looper in 10 ms steps while real time
 * passes, and each loop gives up after 10 s.
 */
package com.facebook.akira.vrmediaplayer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaExtractor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.util.Base64;
import android.view.Surface;

import com.facebook.akira.host.AkiraHost;
import com.facebook.akira.testing.OutputCapture;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.adaptive.TreeTrackOutput;
import com.google.android.exoplayer.chunk.ContainerMediaChunk;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.util.ParsableByteArray;
import com.lorletix.vrmediaplayer.DataSourceProvider;
import com.lorletix.vrmediaplayer.UnityPlayerController;
import com.lorletix.vrmediaplayer.VrMediaPlayer;
import com.lorletix.vrmediaplayer.mpd.VrMetadata;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Unity's calls to the Akira player, with media from a local server and a local file; what Unity
 * receives and what the calls return.
 */
@RunWith(RobolectricTestRunner.class)
public class AkiraUnityVrMediaPlayerTest {

  /**
   * Server directory; movie() copies its local file from another directory,
   * src/test/resources/media.
   */
  private static final String MEDIA = "src/test/resources/com/lorletix/vrmediaplayer/media";
  private static final String UNITY = "UnitySendMessage VrMediaPlayer ";
  private static final String STATE = UNITY + "OnReceivedNativeStateChanged ";
  /**
   * The two values after OnReceivedNativeStateChanged are used as a play-when-ready flag and a
   * state: true 4 is playing, false 4 paused, false 1 idle and true 5 ended.
   */
  private static final String READY = STATE + "true 4";
  /**
   * A quarter turn in radians, about 1.5708.
   */
  private static final float RIGHT = (float) (Math.PI / 2);

  @Rule public OutputCapture output = new OutputCapture();
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private MockWebServer server;
  private AkiraUnityVrMediaPlayer player;
  /**
   * Index in output.lines() just after the last line await matched; each test starts it at 0 on a
   * new instance, and plainDash resets it by hand.
   */
  private int seen;

  @Before
  public void setUp() throws Exception {
    // A new server per test, shut down in tearDown after the player is released.
    server = new MockWebServer();
    server.setDispatcher(AkiraHost.folder(new File(MEDIA)));
    server.start();
    player = new AkiraUnityVrMediaPlayer(RuntimeEnvironment.getApplication());
    player.prepare();
    player.setVideoSurface(new Surface(new SurfaceTexture(0)));
  }

  @After
  public void tearDown() throws Exception {
    player.release();
    server.shutdown();
  }

  @Test
  public void eachStreamingTypeReachesUnitysReadyState() throws Exception {
    // unfetched.mpd: the manifest is handed over by Unity.
    String[][] movies = {{"DASH", "movie.mpd"}, {"DASH", "unfetched.mpd"},
        {"DASH_LIVE", "live.mpd"}, {"PYRAMID_DASH", "movie.mpd"},
        {"DYNAMIC_STREAMING_DASH", "movie.mpd"}, {"SmoothStreaming", "movie.ism"},
        {"HLS", "movie.m3u8"}, {"", "file"}, {"", "mediaplayer"}};
    // With this experiment on, each def below is also given the server's prediction.json URL.
    player.addExperiment(VrMediaPlayer.EXP_LOAD_PREDICTION_DATA, true);
    // Each entry is a streaming type and a path; "file" and "mediaplayer" are local files made by
    // movie() and take an empty type.
    for (String[] movie : movies) {
      VrMediaPlayer.MovieDef def = movie(movie[0], movie[1]);
      def.viewPredictionDataURL = server.url("/prediction.json").toString();
      if (movie[1].equals("unfetched.mpd")) {
        // The manifest text is handed over inline with a BaseURL inserted before its Period, so
        // segments are fetched from the server while unfetched.mpd itself never is.
        def.dashVideoManifestPlaylist = new String(
            Files.readAllBytes(new File(MEDIA, "movie.mpd").toPath()), UTF_8)
            .replace("<Period>", "<BaseURL>" + server.url("/") + "</BaseURL><Period>");
      }
      player.startMovie(def);
      await(READY);
      // Each movie is stopped after its ready line; seen carries over, so the next movie's ready
      // line must be a later one.
      player.stopMovie();
      // The idle state is awaited only for movies not played by Android's MediaPlayer.
      if (!def.useMediaPlayer) {
        // The released ExoPlayer leaves Unity with an idle player.
        await(STATE + "false 1");
      }
    }
    // The server prints a served line per request, and none may name unfetched.mpd.
    assertFalse(output.lines().contains("served GET /unfetched.mpd"));
  }

  @Test
  public void plainDashShowsTheRepresentationTheEvaluatorChoseAndItsTransfers() throws Exception {
    // Before any transfer the evaluator allows 3 Mbit/s: the 2.5 Mbit/s representation.
    player.startMovie(movie("DASH", "ladder.mpd"));

    // The 1920x1080 size is that of the representation the evaluator picked first.
    await(UNITY + "OnReceivedNativeVideoSizeChanged 1920 1080");
    // seen goes back to 0, so the bandwidth sample may be any captured line, even one printed
    // before the size change.
    seen = 0;
    await(UNITY + "OnBandwidthSample ");
  }

  @Test
  public void aLoopingMovieTellsUnityOfEachEndAndPlaysAgain() throws Exception {
    // Looping is set before the movie starts.
    player.setLooping(true);
    player.startMovie(movie("DASH", "movie.mpd"));
    await(READY);

    // The movie ends at 20 s: Unity hears of each end, then of playing again from the start.
    for (int end = 0; end < 3; end++) {
      // Seeking to 19000, 1 s before the 20 s end, lets each pass end quickly; the position must
      // then be back below 19000.
      player.seekTo(19000);
      await(STATE + "true 5");
      await(READY);
      assertTrue(player.getCurrentPosition() < 19000);
    }
  }

  @Test
  public void aChunkCancelledWhileItIsReadKeepsItsSamplesForTheReader() throws Exception {
    // Allocations of 64 bytes each for the track output's sample data.
    TreeTrackOutput output = new TreeTrackOutput(new DefaultAllocator(64));
    output.setCanReadWritingGroup(true);
    // Opens one chunk of video format for writing; both samples below go into its group.
    output.prepareNewWriting(new ContainerMediaChunk(null, null, 0,
        new Format("v", "video/mp4", 16, 16, 30, 0, 0, 1000, null, null), 0, 1000000, 0, false,
        null));
    ParsableByteArray bytes = new ParsableByteArray(2);
    // Two samples of 2 bytes, first byte 0 then 1, at 0 and 1000 µs, both sync samples.
    for (int sample = 0; sample < 2; sample++) {
      bytes.reset(new byte[] {(byte) sample, 7}, 2);
      output.sampleData(bytes, 2);
      output.sampleMetadata(sample * 1000, MediaExtractor.SAMPLE_FLAG_SYNC, 2, 0, null);
    }
    SampleHolder holder = new SampleHolder(SampleHolder.BUFFER_REPLACEMENT_MODE_NORMAL);
    // The first sample is read from the group still being written, which setCanReadWritingGroup
    // allows.
    assertTrue(output.getSample(holder));

    // The reader reads the group being written; the chunk's load is then cancelled.
    output.cancelCurrentWritingSample();
    // Clearing puts the buffer's position back at 0, so get(0) below reads the next sample's first
    // byte.
    holder.data.clear();
    // The second sample, time 1000 and first byte 1, is still read after the cancel.
    assertTrue(output.getSample(holder));
    assertEquals(1000, holder.timeUs);
    assertEquals(1, holder.data.get(0));
  }

  @Test
  public void anOfflineKeyRequestEndsWhenItsMovieIsStoppedAndTellsWhetherItsKeyWasStored()
      throws Exception {
    // Outcomes from onOfflineDRMResult in call order.
    List<Boolean> results = new ArrayList<Boolean>();
    // A VrMediaPlayer with a controller of its own, so key results come to the list instead of to
    // printed Unity lines.
    VrMediaPlayer keys = new VrMediaPlayer(RuntimeEnvironment.getApplication(),
        new UnityPlayerController() {
          @Override
          public SurfaceTexture prepareNewVideo() {
            return new SurfaceTexture(0);
          }

          @Override
          public void onOfflineDRMResult(String downloadUrl, boolean success) {
            results.add(success);
          }
        }, (AudioManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.AUDIO_SERVICE),
        new DataSourceProvider(new OkHttpClient()));
    // Another controller than Unity's may set it before a movie is built.
    keys.setPlayWhenReady(true);

    // Stopped before its key came: the next request runs. Its license file can't be written.
    keys.requestOfflineDRMKey(folder.getRoot() + "/first.json", "first",
        server.url("/movie.mpd").toString(), server.url("/license").toString(), "DASH", "L3");
    // Stopping the movie ends the first request before its key comes.
    keys.stopMovie();
    // The license path lies under a directory that doesn't exist, so writing the key file fails.
    keys.requestOfflineDRMKey(folder.getRoot() + "/missing/license.json", "second",
        server.url("/movie.mpd").toString(), server.url("/license").toString(), "DASH", "L3");
    // Runs the player in 10 ms steps until some result arrives, failing after 10 s.
    for (long end = System.currentTimeMillis() + 10000; results.isEmpty(); ) {
      assertTrue("no key request ended", System.currentTimeMillis() < end);
      play(10);
    }
    keys.release();
    // Exactly one result, false: the stopped first request reports nothing, and the second fails
    // to store its key.
    assertEquals(Arrays.asList(false), results);
  }

  @Test
  public void aBadUrlEndsInUnitysErrorMessage() throws Exception {
    // missing.mpd isn't in MEDIA, so the server answers 404 and the error text ends with an
    // IOException naming that URL.
    player.startMovie(movie("DASH", "missing.mpd"));

    assertTrue(await(UNITY + "OnReceivedNativeVideoError ")
        .endsWith("java.io.IOException: Response code: 404 for " + server.url("/missing.mpd")));

    // A local file that isn't there: a device's media extractor refuses it.
    VrMediaPlayer.MovieDef missing = new VrMediaPlayer.MovieDef();
    missing.pathName = "file://" + folder.getRoot() + "/missing.mp4";
    // describeMovie is called for this path as movie() does for local files, though the file is
    // never written.
    AkiraHost.describeMovie(missing.pathName);
    player.startMovie(missing);
    assertTrue(await(UNITY + "OnReceivedNativeVideoError ").startsWith(UNITY
        + "OnReceivedNativeVideoError java.io.IOException: Failed to instantiate extractor."));

    // A license server that isn't there.
    player.requestOfflineDRMKey(folder.getRoot() + "/license.json", "unused",
        server.url("/movie.mpd").toString(), server.url("/missing").toString(), "DASH", "L3");
    // A license URL that isn't served gives the same 404 form, so offline key errors also end in
    // Unity's error message; seen makes this a later error line than the two before.
    assertTrue(await(UNITY + "OnReceivedNativeVideoError ")
        .endsWith("java.io.IOException: Response code: 404 for " + server.url("/missing")));
  }

  @Test
  public void getVrMetadataIsThatOfTheLatestViewportChangeAtOrBeforeTheTime() throws Exception {
    // The evaluators turn the head's yaw around: looking left faces the stream at yaw 90°.
    player.setHeadOrientation(-RIGHT, 0);
    player.startMovie(movie("PYRAMID_DASH", "movie.mpd"));
    await(READY);
    // Waits until the latest viewport change has yaw π/2.
    awaitViewport(RIGHT);
    // Taken after the first change and before the turn, so metadata for this time must come from
    // the first change.
    long beforeTurning = System.nanoTime();

    player.setHeadOrientation(RIGHT, 0);
    awaitViewport(-RIGHT);

    // The change found for beforeTurning has yaw π/2 within 1e-6 and crf 40.
    assertEquals(RIGHT, player.getVrMetadata(beforeTurning).yaw, 1e-6);
    assertEquals(40, player.getVrMetadata(beforeTurning).crf);
    // Time 0 is before any change, which gives yaw 0 and crf 0.
    VrMetadata beforeAny = player.getVrMetadata(0);
    assertEquals(0, beforeAny.crf);
    assertEquals(0, beforeAny.yaw, 0);
  }

  @Test
  public void transportActsOnThePlayerAndUnityHearsOfIt() throws Exception {
    // A movie started paused tells Unity its size once it plays.
    player.setPlayWhenReady(false);
    player.startMovie(movie("", "file"));
    // Paused start: the state is false 4 and no size line is expected until playing is allowed.
    await(STATE + "false 4");
    player.setPlayWhenReady(true);
    await(UNITY + "OnReceivedNativeVideoSizeChanged 16 16");
    await(READY);

    player.pauseMovie();
    await(STATE + "false 4");
    player.resumeMovie();
    await(READY);
    // Seeks 1000 ms into the 2 s file; after 200 ms of play the position must be at least 1000.
    player.seekTo(1000);
    play(200);
    assertTrue(player.getCurrentPosition() >= 1000);

    // At its end (2 s), a looping movie starts again from the beginning.
    player.setLooping(true);
    // One second of looper time reaches the 2 s end; the loop then runs until the position drops
    // below 1000, showing playback started over.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    for (long end = System.currentTimeMillis() + 10000; player.getCurrentPosition() >= 1000; ) {
      assertTrue("the movie did not start again", System.currentTimeMillis() < end);
      play(10);
    }
  }

  @Test
  public void volumeMuteAndTransportReachAndroidsMediaPlayer() throws Exception {
    // Single-element arrays let the create listener hand out the shadow and the MediaPlayer it
    // sees.
    ShadowMediaPlayer[] mediaPlayer = new ShadowMediaPlayer[1];
    MediaPlayer[] created = new MediaPlayer[1];
    ShadowMediaPlayer.setCreateListener((android, shadow) -> {
      created[0] = android;
      mediaPlayer[0] = shadow;
    });
    // Volume set before the start is applied to the MediaPlayer created for the movie.
    player.setVolume(0.5f);
    player.startMovie(movie("", "mediaplayer"));
    await(READY);
    assertEquals(0.5f, mediaPlayer[0].getLeftVolume(), 0);

    player.setMute(true);
    // Mute sets the volume to 0, resume keeps it at 0, and unmuting restores 0.5, checked on the
    // right channel.
    assertEquals(0f, mediaPlayer[0].getLeftVolume(), 0);
    player.pauseMovie();
    assertEquals(ShadowMediaPlayer.State.PAUSED, mediaPlayer[0].getState());
    player.resumeMovie();
    assertEquals(ShadowMediaPlayer.State.STARTED, mediaPlayer[0].getState());
    assertEquals(0f, mediaPlayer[0].getLeftVolume(), 0);
    player.setMute(false);
    assertEquals(0.5f, mediaPlayer[0].getRightVolume(), 0);

    player.setLooping(true);
    // Looping reaches the MediaPlayer itself.
    assertTrue(created[0].isLooping());
    // Android's MediaPlayer is not asked to seek past the end (2 s).
    player.seekTo(20000);
    // A seek to 20000 is clamped to the file's 2000 ms length.
    assertEquals(2000, mediaPlayer[0].getPendingSeek());
  }

  @Test
  public void subtitlesBesideALocalFileAreSelectedByLanguage() throws Exception {
    player.startMovie(movie("", "file"));
    await(READY);

    // The languages come from the file names movie.en.srt and movie.fr.srt written by movie().
    assertEquals(Arrays.asList("en", "fr"), player.getAvailableSubtitles());
    assertTrue(player.selectSubtitle("fr"));
    assertEquals("fr", player.getSelectedSubtitle());
    // An unknown language returns false and leaves no subtitle selected; "" returns true and null
    // false.
    assertFalse(player.selectSubtitle("de"));
    assertEquals("", player.getSelectedSubtitle());
    assertTrue(player.selectSubtitle(""));
    assertFalse(player.selectSubtitle(null));
  }

  @Test
  public void anOfflineKeyRequestStoresItsKeySetWhichPlaysTheMovie() throws Exception {
    File license = new File(folder.getRoot(), "license.json");
    player.requestOfflineDRMKey(license.getPath(), "unused", server.url("/movie.mpd").toString(),
        server.url("/license").toString(), "DASH", "L3");

    // Waits for the license file, idling the looper 10 ms and sleeping 10 ms per step, failing
    // after 10 s.
    for (long end = System.currentTimeMillis() + 10000; !license.exists(); Thread.sleep(10)) {
      assertTrue("no license stored", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
    // The stored keySetId, decoded as Base64 without padding or line wraps, must equal the UTF-8
    // bytes of "keys of offline-license-1".
    String keySetId = new JSONObject(new String(Files.readAllBytes(license.toPath()), UTF_8))
        .getString("keySetId");
    assertArrayEquals("keys of offline-license-1".getBytes(UTF_8),
        Base64.decode(keySetId, Base64.NO_PADDING | Base64.NO_WRAP));

    // The stored key set is restored: no second license request.
    VrMediaPlayer.MovieDef def = movie("DASH", "movie.mpd");
    // The proxy URL is the license URL, so a second license request would also be served and
    // counted there.
    def.streamingVideoProxyURL = server.url("/license").toString();
    def.offlineDRMLicensePath = license.getPath();
    player.startMovie(def);
    await(READY);
    play(1000);
    // Exactly one POST to /license was served, the key request's; the movie played from the stored
    // key set without another.
    assertEquals(1, Collections.frequency(output.lines(), "served POST /license"));
  }

  /** A movie on the server, or a local file with subtitles beside it, played by ExoPlayer or, for
   * "mediaplayer", by Android's MediaPlayer. */
  private VrMediaPlayer.MovieDef movie(String type, String path) throws Exception {
    // Every movie made here has is360 set.
    VrMediaPlayer.MovieDef def = new VrMediaPlayer.MovieDef();
    def.streamingType = type;
    def.is360 = true;
    // "file" and "mediaplayer" share one local copy; only useMediaPlayer differs.
    if (path.equals("file") || path.equals("mediaplayer")) {
      File movie = new File(folder.getRoot(), "movie.mp4");
      // Each subtitle file holds one cue from 1 s to 2 s whose text is its language.
      for (String language : new String[] {"en", "fr"}) {
        Files.write(new File(folder.getRoot(), "movie." + language + ".srt").toPath(),
            ("1\n00:00:01,000 --> 00:00:02,000\n" + language + "\n").getBytes(UTF_8));
      }
      // REPLACE_EXISTING is needed because one test calls movie() for both "file" and
      // "mediaplayer" in the same folder, and a second plain copy would fail on the existing file.
      Files.copy(new File("src/test/resources/media/progressive.mp4").toPath(), movie.toPath(),
          StandardCopyOption.REPLACE_EXISTING);
      def.pathName = "file://" + movie.getPath();
      def.useMediaPlayer = path.equals("mediaplayer");
      // describeMovie is called for every local path made here.
      AkiraHost.describeMovie(def.pathName);
    } else {
      // Server paths are used as given, e.g. /movie.mpd.
      def.streamingVideoURL = server.url("/" + path).toString();
    }
    return def;
  }

  /** Lets the player work for about that long. */
  private static void play(long ms) throws InterruptedException {
    // Each step sleeps 10 ms of real time and advances the main looper 10 ms, so player threads
    // and the looper move on together, about ms / 10 steps.
    for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;
        Thread.sleep(10)) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
  }

  private void awaitViewport(float yaw) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 10000;
        Math.abs(player.getVrMetadata(Long.MAX_VALUE).yaw - yaw) > 1e-6; Thread.sleep(10)) {
      assertTrue("the viewport did not turn to " + yaw, System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
  }

  /** Runs the player until a line starting with the prefix follows the last one found. */
  private String await(String prefix) throws InterruptedException {
    // Each pass advances the looper 10 ms and then scans the captured lines.
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;
        Thread.sleep(10)) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      List<String> lines = output.lines();
      for (int i = seen; i < lines.size(); i++) {
        if (lines.get(i).startsWith(prefix)) {
          // The index moves past the match, so a later await can't return this line again.
          seen = i + 1;
          return lines.get(i);
        }
      }
    }
    // The failure message lists only the lines after the last match.
    fail("no line starting with \"" + prefix + "\" after " + output.lines().subList(seen, output.lines().size()));
    return null;
  }
}
