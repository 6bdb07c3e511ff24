/*
 * Plays media from a local HTTPS MockWebServer through a VideoPlayer made by VideoPlayerFactory,
 * then checks the printed native callback and analytics lines. setUp starts the shared server once
 * and drains its old requests. It gives each test a fresh URL path, builds an activity and a
 * player with callback ids 1 to 9, and tearDown releases the player. Tests wait with await, which
 * advances AkiraHost.play in steps of 10 for up to 20 s. They read every value after a prefix with
 * after and list the served file names with requestedFiles.
 */
package com.facebook.akira.videoplayer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.facebook.akira.AkiraActivity;
import com.facebook.akira.host.AkiraHost;
import com.facebook.akira.testing.OutputCapture;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The video player as Unity drives it, against a local server of small media (2 s each); no
 * decoder draws a frame here, so what native code receives is the player's own work.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
  private static final String PLAYER = "native VideoPlayer.";
  /**
   * In each prefix the first number is that callback's place in setCallback's arguments: states
   * are the fifth value, 5, progress 8, errors 9 and channel layouts 4.
   */
  private static final String STATE = PLAYER + "nativeOnPlayerStateChanged 5 1 ";
  private static final String PROGRESS = PLAYER + "nativeOnProgress 8 1 ";
  private static final String ERROR = PLAYER + "nativeOnError 9 1 ";
  private static final String CHANNELS = PLAYER + "nativeOnAudioChannelConfigurationChanged 4 1 ";
  private static final String LOGGED = "native XAnalytics.logEventNative ";
  /**
   * A relative path, resolved against the working directory the tests run in.
   */
  private static final File MEDIA = new File("src/test/resources/media");
  /**
   * One server for every test; the requests of each test are taken in setUp. The player's disk
   * cache lasts as long as the process does, so each test asks for the media under a path of its
   * own. The server ignores byte ranges, as some do: the player's data sources skip to them.
   */
  private static MockWebServer sServer;
  /**
   * Counts the tests run in this process; its increment in setUp gives each test a new first path
   * segment, so the disk cache can't answer with an earlier test's media.
   */
  private static int sTests;

  @Rule
  public final OutputCapture mOutput = new OutputCapture();

  private String mUrl;
  private VideoPlayerFactory mFactory;
  private VideoPlayer mPlayer;

  @Before
  public void setUp() throws Exception {
    if (sServer == null) {
      sServer = AkiraHost.httpsServer();
      sServer.setDispatcher(new Dispatcher() {
        @Override
        public MockResponse dispatch(RecordedRequest request) {
          // Segment 0 is the per-test number and segment 1 the file name, so every test's URL maps
          // onto the same files in MEDIA.
          List<String> path = request.getRequestUrl().pathSegments();
          try {
            // Slowed down, so that each transfer takes some time for the bandwidth meter.
            return new MockResponse().throttleBody(512, 20, TimeUnit.MILLISECONDS).setBody(
                new Buffer().write(Files.readAllBytes(MEDIA.toPath().resolve(path.get(1)))));
          } catch (IOException e) {
            // Any file that can't be read, such as missing.mp4, becomes a 404, the response the
            // error tests expect.
            return new MockResponse().setResponseCode(404);
          }
        }
      });
      sServer.start();
    }
    // Requests from earlier tests may still be queued; taking them with a zero timeout empties the
    // queue, so requestedFiles sees only this test's.
    while (sServer.takeRequest(0, TimeUnit.MILLISECONDS) != null) {
      // left by the tests before
    }
    // With the port and the incremented count, the first test's media lives under path /1/, the
    // second's under /2/.
    mUrl = "https://graph.akira.test:" + sServer.getPort() + "/" + ++sTests + "/";
    Robolectric.buildActivity(AkiraActivity.class).setup();
    mFactory = new VideoPlayerFactory();
    mPlayer = mFactory.createVideoPlayer();
    // Nine callback ids, 1 to 9, matched by the prefixes above to their events.
    mPlayer.setCallback(1, 2, 3, 4, 5, 6, 7, 8, 9);
    HashMap<String, String> loggingExtra = new HashMap<String, String>();
    loggingExtra.put("video_id", "test");
    loggingExtra.put("player_format", "full_screen");
    loggingExtra.put("video_play_reason", "autoplay_initiated");
    mPlayer.setLoggingExtra(loggingExtra);
  }

  @After
  public void tearDown() {
    // Each test's player is released here, so a player from one test can't keep printing into the
    // next test's capture.
    mPlayer.release();
  }

  /** Lets Unity's render loop run until a line starting so is printed; returns the rest of it. */
  private String await(String prefix) throws InterruptedException {
    // Before each step the loop looks for a matching line and, if there is none, advances
    // AkiraHost.play by 10; after 20000 ms of wall time without one the test fails.
    for (long end = System.currentTimeMillis() + 20000; after(prefix).isEmpty(); AkiraHost.play(10)) {
      if (System.currentTimeMillis() > end) {
        fail("no line starting with \"" + prefix + "\" in " + mOutput.lines());
      }
    }
    // Only the earliest matching line counts, with its prefix cut off.
    return after(prefix).get(0);
  }

  /**
   * Keeps matches in print order with the prefix removed, so for STATE the list holds just the
   * state numbers, such as 1, 2, 4, 7.
   */
  private List<String> after(String prefix) {
    List<String> values = new ArrayList<String>();
    for (String line : mOutput.lines()) {
      if (line.startsWith(prefix)) {
        values.add(line.substring(prefix.length()));
      }
    }
    return values;
  }

  /**
   * Drains the server's queue without waiting and returns segment 1 of each request; a file
   * requested twice appears twice.
   */
  private List<String> requestedFiles() throws InterruptedException {
    List<String> paths = new ArrayList<String>();
    for (RecordedRequest request; (request = sServer.takeRequest(0, TimeUnit.MILLISECONDS)) != null; ) {
      paths.add(request.getRequestUrl().pathSegments().get(1));
    }
    return paths;
  }

  /**
   * Reads an MPD from MEDIA as UTF-8 text, for passing a manifest inline.
   */
  private static String mpd(String name) throws Exception {
    return new String(Files.readAllBytes(new File(MEDIA, name).toPath()), UTF_8);
  }

  @Test
  public void aClippedProgressiveFilePlaysToItsEndWithProgress() throws Exception {
    // 500 and 1000 clip the file; the finished position logged below, 1.5 s, is 500 + 1000 counted
    // from the start of the file.
    mPlayer.play(mUrl + "progressive.mp4", 500, 1000, false);

    await(STATE + "7");
    // The whole state sequence in order; 7 is the state a clipped play ends in.
    assertEquals(Arrays.asList("1", "2", "4", "7"), after(STATE));
    assertEquals(Arrays.asList("1"), after(CHANNELS));
    // Positions count from the start of the file.
    assertTrue(after(PROGRESS).stream().map(p -> Long.parseLong(p.split(" ")[1]))
        .anyMatch(positionMs -> positionMs > 500 && positionMs < 1500));
    // A progress report whose middle value, the position, is exactly 1500, the clip's end, must be
    // among the reports.
    assertTrue(after(PROGRESS).contains("1000 1500 1000"));
    // The finished_playing event gives the position in seconds: 1500 ms appears as "1.5".
    assertTrue(after(LOGGED + "finished_playing ").get(0).contains("\"video_time_position\":\"1.5\""));
  }

  @Test
  public void anMpdsProjectionStereoModeAndChannelLayoutReachNativeCode() throws Exception {
    // playDash is given a URL here; the bad-MPD test below passes manifest text instead.
    mPlayer.playDash(mUrl + "dash.mpd", 0, 0, false);

    await(STATE + "4");
    // The MPD's projection and stereo mode each reach their callbacks, 2 and 3, exactly once.
    assertEquals(Arrays.asList("equirectangular"),
        after(PLAYER + "nativeOnFBProjectionChanged 2 1 "));
    assertEquals(Arrays.asList("top_bottom"), after(PLAYER + "nativeOnFBStereoModeChanged 3 1 "));
    // First stereo, then the manifest's tbe_8.2 (in any case).
    assertEquals(Arrays.asList("1", "7"), after(CHANNELS));
    assertTrue(after(LOGGED + "started_playing ").get(0).contains("\"projection\":\"equirectangular\""));
    // Playing this manifest fetches its audio file, which the muted test below expects not to
    // happen.
    assertTrue(requestedFiles().contains("dash-audio.webm"));
  }

  @Test
  public void aLiveStreamTakesTheOverridesAttributesAndStallsAtItsEdge() throws Exception {
    // The second argument is dash.mpd's text, so the stereo mode and channel layouts expected
    // below are the same as in the DASH test.
    mPlayer.playLive(mUrl + "live.mpd", mpd("dash.mpd"));

    // A live stream stalls in state 6 instead of ending in 7, and the list below requires 6 to be
    // the last state.
    await(STATE + "6");
    assertEquals(Arrays.asList("1", "2", "4", "6"), after(STATE));
    assertEquals(Arrays.asList("1", "7"), after(CHANNELS));
    assertEquals(Arrays.asList("top_bottom"), after(PLAYER + "nativeOnFBStereoModeChanged 3 1 "));
  }

  @Test
  public void aMissingFileEndsInTheErrorCallback() throws Exception {
    mPlayer.play(mUrl + "missing.mp4", 0, 0, false);

    // The 404 from the dispatcher comes back as the text after "Source error: ".
    assertEquals("Response code: 404", await(ERROR + "Source error: "));
    // The earliest error line is the bare message, so it was printed before the one that carries
    // "Source error: ".
    assertEquals("Response code: 404", after(ERROR).get(0));
    await(LOGGED + "error ");
    // After the error and its analytics event, the state falls to 0.
    await(STATE + "0");
  }

  @Test
  public void aBadInlineMpdEndsInTheErrorCallbackAndPlaysNothing() throws Exception {
    // "<MPD" is an unfinished manifest; the error must already be printed when playDash returns,
    // since it is checked without waiting.
    mPlayer.playDash("<MPD", 0, 0, false);

    assertFalse(after(ERROR).isEmpty());
    assertTrue(await(LOGGED + "error ").contains("\"error\""));
    // After 500 ms more of play, state 1 is still the only state reported.
    AkiraHost.play(500);
    assertEquals(Arrays.asList("1"), after(STATE));
  }

  @Test
  public void pauseSeekAndReleaseActOnThePlayer() throws Exception {
    mPlayer.play(mUrl + "progressive.mp4", 0, 0, false);
    // State 4 is playing; pausing gives 5.
    await(STATE + "4");

    mPlayer.pause();
    await(STATE + "5");
    await(LOGGED + "paused ");
    // 0.5 is a fraction of the 2 s file: it seeks to 1000 ms, the second value of the progress
    // line awaited next, whose first value is 2000.
    mPlayer.seekTo(0.5f);
    await(LOGGED + "scrubbed ");
    await(PROGRESS + "2000 1000 ");
    // The timer threads are collected before release, so the check at the end can see one of them
    // end.
    List<Thread> timers = Thread.getAllStackTraces().keySet().stream()
        .filter(thread -> thread.getName().startsWith("Timer-")).collect(Collectors.toList());
    mPlayer.release();
    // After release, 300 ms lets any report already under way print; the next 600 ms must add no
    // progress line.
    AkiraHost.play(300);
    int progress = after(PROGRESS).size();
    AkiraHost.play(600);
    assertEquals(progress, after(PROGRESS).size());
    // The progress timer's thread ends with the player.
    assertTrue(timers.stream().anyMatch(timer -> !timer.isAlive()));
  }

  @Test
  public void resumePlaysOnAndStopEndsTheVideosStates() throws Exception {
    mPlayer.play(mUrl + "progressive.mp4", 0, 0, false);
    await(STATE + "4");
    mPlayer.pause();
    await(STATE + "5");

    mPlayer.resume();
    await(LOGGED + "unpaused ");
    mPlayer.stop();
    // Stopped while playing: logged as paused, and this video's states end in invalid.
    await(STATE + "0");
    // Resuming passes through state 3 before playing again in 4, and stopping ends the sequence in
    // 0.
    assertEquals(Arrays.asList("1", "2", "4", "5", "3", "4", "0"), after(STATE));
    // paused is logged twice: once by pause() and once by the stop while playing.
    assertEquals(2, after(LOGGED + "paused ").size());
  }

  @Test
  public void aHeadRotationTurnsTheAudioEnginesListenerAndAnotherLengthIsIgnored()
      throws Exception {
    mPlayer.playDash(mUrl + "dash.mpd", 0, 0, false);
    await(STATE + "4");

    // Fifteen floats are not a 4x4 matrix and are ignored, so only one rotation line follows.
    mPlayer.setAudioEngineListenerRotation(new float[15]);
    // Unity's matrix of the head turned 90 degrees right, column by column.
    mPlayer.setAudioEngineListenerRotation(
        new float[] {0, 0, -1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1});
    // The expected forward and up vectors are compared as text, so even the signs of the zeros
    // must match.
    assertEquals(Arrays.asList("forward -1.0 -0.0 0.0 up 0.0 1.0 -0.0 running"),
        after("Audio360 AudioEngine.setListenerRotation "));
  }

  @Test
  public void aMutedPlayerLoadsNoAudioAndLogsNoUnmute() throws Exception {
    // With audio disabled before playDash, the audio file is never requested and the only layout
    // reported is 1.
    mPlayer.setAudioDisabled(true);
    mPlayer.playDash(mUrl + "dash.mpd", 0, 0, false);

    await(STATE + "4");
    assertEquals("1", after(CHANNELS).get(0));
    assertFalse(requestedFiles().contains("dash-audio.webm"));
    assertTrue(after(LOGGED + "unmuted ").isEmpty());
  }

  @Test
  public void bandwidthSamplesReachNativeCode() throws Exception {
    // Factory callback id 10 appears first in each bandwidth sample line.
    mFactory.setCallback(10);
    mPlayer.play(mUrl + "progressive.mp4", 0, 0, false);

    await("native VideoPlayerFactory.nativeOnBandwidthSample 10 ");
  }

  @Test
  public void theAdaptiveRuleStartsPlaybackOnlyOnceTheMeterHasASample() {
    // The flag is cleared first, so the last assert shows that the load control's bandwidth sample
    // set it again.
    VideoPlayerFactory.adaptiveLoadControlEnabled = false;
    AdaptiveLoadControl loadControl = new AdaptiveLoadControl(
        new DefaultBandwidthMeter.Builder(RuntimeEnvironment.getApplication()).build(), mPlayer);

    // Until then only the default rule decides, which wants more than 1 s buffered.
    assertFalse(loadControl.shouldStartPlayback(1000000, 1f, false, C.TIME_UNSET));
    // One sample is enough for the adaptive rule to start playback with the same 1000000 µs
    // buffered that the default rule refused.
    loadControl.onBandwidthSample(100, 10000, 800000);
    assertTrue(loadControl.shouldStartPlayback(1000000, 1f, false, C.TIME_UNSET));
    assertTrue(VideoPlayerFactory.adaptiveLoadControlEnabled);
  }
}
