package com.facebook.akira.host;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;

import com.facebook.akira.AkiraActivity;
import com.facebook.akira.AkiraApplication;
import com.facebook.akira.constants.AkiraApplicationConstants;
import com.facebook.akira.http.AkiraAsyncNavTileSectionsLoader;
import com.facebook.akira.http.AkiraAsyncSectionsLoader;
import com.facebook.akira.http.AkiraAsyncTabsLoader;
import com.facebook.akira.http.AkiraHttpEndpointOverrider;
import com.facebook.akira.launch.AkiraAppLauncher;
import com.facebook.akira.localstorage.AkiraLocalStorageHelper;
import com.facebook.akira.logging.AkiraAnalytics;
import com.facebook.akira.logging.AkiraPerfMarker;
import com.facebook.akira.logging.XAnalytics;
import com.facebook.akira.mqtt.MqttSecureNetworkChannel;
import com.facebook.akira.net.ConnectivityListener;
import com.facebook.akira.permissions.PermissionRequestsHelper;
import com.facebook.akira.settings.AkiraStartupSharedPreferenceReader;
import com.facebook.akira.videoplayer.SurfaceManager;
import com.facebook.akira.videoplayer.VideoPlayer;
import com.facebook.akira.videoplayer.VideoPlayerFactory;
import com.facebook.akira.sso.AkiraSSOHelper;
import com.facebook.akira.vrmediaplayer.AkiraUnityVrMediaPlayer;
import com.facebook.mqtt.MqttServer;
import com.facebook.speech.RecognitionServer;
import com.facebook.voiceplatform.ClientInfo;
import com.facebook.voiceplatform.VoiceInteractionException;
import com.facebook.voiceplatform.VoiceInteractionRequest;
import com.facebook.voiceplatform.VoiceInteractionResponse;
import com.facebook.voiceplatform.VoicePlatform;
import com.facebook.voiceplatform.model.VoiceInteractionResult;
import com.facebook.voiceplatform.model.VoiceInteractionTranscription;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.DummyTrackOutput;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.upstream.DataReader;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.lorletix.vrmediaplayer.VrMediaPlayer;
import com.lorletix.vrmediaplayer.mpd.VrMetadata;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Protocol;
import okhttp3.internal.tls.OkHostnameVerifier;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.Buffer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import device.ShadowMediaExtractor;

import otherapps.AccountProvider;

/**
 * The host example: plays the part of Unity's scripts. It starts the app from its manifest under
 * Robolectric, makes the calls that Unity makes for the job named on the command line, lets the
 * loopers run, and leaves; what Unity and the native side receive is printed as it arrives.
 *
 * <p>Jobs: {@code start}, which logs the app's analytics as it starts and leaves;
 * {@code permission <0|1> <grant|deny>}, native code asks for the microphone or the camera and
 * the user answers; {@code connectivity <wifi|mobile|none>...}, native code listens while the
 * network changes; {@code mqtt <host> <message>...}, the native MQTT client's channel to the host
 * and the MQTT server's stand-in; {@code analytics <destination> <media id> <marker>}, Unity's
 * analytics calls of a visit; {@code upload <sandbox host>}, Unity has the kept analytics events
 * uploaded to the sandbox host; {@code voice <audio file> [keyword]} runs a voice interaction of
 * the file's audio (16-bit little-endian PCM) against the recognition server's stand-in and prints
 * the listener's callbacks; {@code prefetch <settings.json> <sandbox host>}, the feed prefetch with
 * the settings file that Unity wrote and an employee's sandbox host (e.g. akira.test:8443, so
 * graph.facebook.com becomes graph.akira.test:8443); {@code serve <port> <body file or folder>},
 * not a job of the app but the local HTTPS server for prefetch, answering every request with the
 * file, or for vrplayer, with the file at the request's path in the folder; {@code sign-in
 * <horizon|horizon-untrusted|none> <Facebook app version|none> <user id> <token|none> [name]
 * [picture uri]}, Unity's sign-in with the companion app Horizon (signed with its pinned
 * certificate, or with another) and the Facebook app installed or not, both signed in with the
 * given account; {@code launch <fb4a|store> [Facebook app version]}, the hand-off to the Facebook
 * app or to its store page, started when the activity leaves; {@code vrplayer <streaming type>
 * <url> [call [arguments]]...}, the VR media player plays a movie, Unity's calls are made a second
 * apart and the head turns; {@code vrplayer-drm <MPD url> <license server url> <license file>},
 * the VR media player requests an offline DRM key and plays the movie with it; {@code video
 * <progressive|dash|live> <URL or MPD file> [audio override MPD file] [calls]}, the video player
 * plays the media until it ends or for a few seconds, an MPD file's text given inline to dash and
 * as the override to live, and Unity's further calls on it are made while it plays.
 */
@RunWith(RobolectricTestRunner.class)
public class AkiraHost {
  private static final String ARGS_PROPERTY = "akira.host.args";
  private static final long PREFETCH_TIMEOUT_MS = 30000;
  private static final long VIDEO_MS = 5000;
  /** An employee without a session, as Unity writes the settings file: keys empty but one. */
  private static final String EMPLOYEE_SETTINGS = "{\"pref_access_token\":\"\",\"pref_viewer_id\":"
      + "\"\",\"pref_viewer_name\":\"\",\"pref_is_employee\":\"true\"}";
  private static final long VIDEO_CALL_MS = 1000;

  public static void main(String[] args) throws Exception {
    if (args[0].equals("serve")) {
      serve(Integer.parseInt(args[1]), new File(args[2]));
      return;
    }
    System.setProperty(ARGS_PROPERTY, String.join("\n", args));
    Result result = new JUnitCore().run(AkiraHost.class);
    for (Failure failure : result.getFailures()) {
      System.out.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    String[] args = System.getProperty(ARGS_PROPERTY, "start").split("\n");
    if (args[0].equals("prefetch")) {
      useSettings(new String(Files.readAllBytes(Paths.get(args[1])), UTF_8), args[2]);
    } else if (args[0].equals("upload")) {
      useSettings(EMPLOYEE_SETTINGS, args[1]);
    }
    if (args[0].equals("sign-in")) {
      String token = args[4].equals("none") ? null : args[4];
      if (!args[1].equals("none")) {
        installHorizon(args[1].equals("horizon") ? pinnedHorizonCertificate()
            : new Signature("00"), args[3], token);
      }
      if (!args[2].equals("none")) {
        installFacebookApp(args[2], args[3], token, args.length > 5 ? args[5] : null,
            args.length > 6 ? args[6] : null);
      }
    } else if (args[0].equals("launch") && args.length > 2) {
      installFacebookApp(args[2], null, null, null, null);
    }
    ActivityController<AkiraActivity> controller =
        Robolectric.buildActivity(AkiraActivity.class).setup();
    System.out.println("started " + controller.get().getClass().getName());
    switch (args[0]) {
      case "start":
        break;
      case "voice":
        voice(args[1], args.length > 2 ? args[2] : null);
        break;
      case "connectivity":
        connectivity(controller.get(), Arrays.copyOfRange(args, 1, args.length));
        break;
      case "mqtt":
        mqtt(args[1], Arrays.copyOfRange(args, 2, args.length));
        break;
      case "analytics":
        analytics(args[1], args[2], args[3]);
        break;
      case "upload":
        XAnalytics.instance().kickOffUpload();
        break;
      case "permission":
        permission(controller.get(), Integer.parseInt(args[1]), args[2].equals("grant"));
        break;
      case "sign-in":
        AkiraSSOHelper.startSSOAsyncHelper();
        for (long end = System.currentTimeMillis() + 10000;
            !AkiraSSOHelper.hasFinishedSSO() && System.currentTimeMillis() < end;
            Thread.sleep(10)) {
          shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("AkiraSSOHelper.hasFinishedSSO " + AkiraSSOHelper.hasFinishedSSO());
        System.out.println("AkiraSSOHelper.getUserId " + AkiraSSOHelper.getUserId());
        System.out.println("AkiraSSOHelper.getAccessToken " + AkiraSSOHelper.getAccessToken());
        System.out.println("AkiraSSOHelper.getName " + AkiraSSOHelper.getName());
        System.out.println("AkiraSSOHelper.getProfilePicSquareUri "
            + AkiraSSOHelper.getProfilePicSquareUri());
        break;
      case "launch":
        if (args[1].equals("fb4a")) {
          AkiraAppLauncher.launchFB4A();
        } else {
          AkiraAppLauncher.launchFB4AOnGooglePlayStore();
        }
        break;
      case "video":
        boolean override = args.length > 3 && new File(args[3]).isFile();
        video(args[1], args[2], override ? read(args[3]) : null,
            Arrays.copyOfRange(args, override ? 4 : 3, args.length));
        break;
      case "vrplayer":
        vrPlayer(controller.get(), args[1], args[2], Arrays.copyOfRange(args, 3, args.length));
        break;
      case "vrplayer-drm":
        vrPlayerDrm(controller.get(), args[1], args[2], args[3]);
        break;
      case "prefetch":
        // Unity polls the loaders until the fetches that started are finished.
        long end = System.currentTimeMillis() + PREFETCH_TIMEOUT_MS;
        while ((AkiraAsyncTabsLoader.hasFetchStarted() && !AkiraAsyncTabsLoader.hasFetchFinished()
            || AkiraAsyncSectionsLoader.hasFetchStarted()
                && !AkiraAsyncSectionsLoader.hasFetchFinished()
            || AkiraAsyncNavTileSectionsLoader.hasFetchStarted()
                && !AkiraAsyncNavTileSectionsLoader.hasFetchFinished())
            && System.currentTimeMillis() < end) {
          shadowOf(Looper.getMainLooper()).idle();
          Thread.sleep(10);
        }
        break;
      default:
        throw new IllegalArgumentException("unknown job: " + args[0]);
    }
    shadowOf(Looper.getMainLooper()).idle();
    controller.get().finish();
    controller.pause().stop().destroy();
    System.out.println("left");
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    if (started != null) {
      System.out.println("started intent " + started.getAction() + " " + started.toUri(0));
    }
  }

  /**
   * Horizon's release certificate, which OculusPackageVerifier pins. Android reports a package's
   * signature as the bytes of the certificate that signed it, so this is what a genuine Horizon's
   * signature reads; no key is made or used.
   */
  public static Signature pinnedHorizonCertificate() throws ReflectiveOperationException {
    Field certificate = Class.forName(
        "com.lorletix.fbconnecthelper.trustedpackages.OculusTrustedCertificates")
        .getField("OCULUS_HORIZON_RELEASE_CERTIFICATE");
    certificate.setAccessible(true);
    return new Signature((String) certificate.get(null));
  }

  /**
   * Installs the stand-in of the companion app Horizon: its package signed with the certificate,
   * its FB-connect link activity, and its account provider, signed in with the account when a
   * token is given.
   */
  public static void installHorizon(Signature certificate, String userId, String accessToken) {
    String packageName = "com.lorletix.horizon";
    install(packageName, null, certificate, new IntentFilter(packageName + ".fbconnect.action.LINK"),
        Intent.CATEGORY_DEFAULT, packageName + ".category.protocol.20160302");
    ContentValues account = new ContentValues();
    if (accessToken != null) {
      account.put("userid", userId);
      account.put("accesstoken", accessToken);
    }
    signIn(packageName + ".fbconnect", account);
  }

  /**
   * Installs the stand-in of the Facebook app at the version (the debug build's package in a debug
   * build): its package, its launcher activity, and its first-party SSO provider, signed in with
   * the account when a token is given.
   */
  public static void installFacebookApp(String versionName, String userId, String accessToken,
      String name, String profilePicSquareUri) {
    String packageName = AkiraApplication.IsDebug()
        ? AkiraApplicationConstants.FB4A_PACKAGE_NAME_DEBUG
        : AkiraApplicationConstants.FB4A_PACKAGE_NAME_PROD;
    install(packageName, versionName, null, new IntentFilter(Intent.ACTION_MAIN),
        Intent.CATEGORY_LAUNCHER);
    ContentValues account = new ContentValues();
    if (accessToken != null) {
      account.put("userid", userId);
      account.put("accesstoken", accessToken);
      account.put("name", name);
      account.put("profilepicsquareuri", profilePicSquareUri);
    }
    signIn(packageName + ".firstpartysso", account);
  }

  private static void install(String packageName, String versionName, Signature signature,
      IntentFilter filter, String... categories) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.versionName = versionName;
    info.signatures = signature == null ? null : new Signature[] {signature};
    PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
    shadowOf(packageManager).installPackage(info);
    ComponentName activity = new ComponentName(packageName, packageName + ".MainActivity");
    shadowOf(packageManager).addActivityIfNotPresent(activity);
    for (String category : categories) {
      filter.addCategory(category);
    }
    shadowOf(packageManager).addIntentFilterForActivity(activity, filter);
  }

  /** Registers the app's account provider and inserts the account (none when empty). */
  private static void signIn(String authority, ContentValues account) {
    Robolectric.setupContentProvider(AccountProvider.class, authority);
    if (account.size() > 0) {
      RuntimeEnvironment.getApplication().getContentResolver()
          .insert(Uri.parse("content://" + authority + "/account"), account);
    }
  }

  /**
   * Native code asks for permission number n (0: microphone, 1: camera); the user answers in the
   * system dialog, played here by handing the answer to the request's fragment.
   */
  private static void permission(AkiraActivity activity, int n, boolean grant) {
    PermissionRequestsHelper.requestPermission(n, 1);
    shadowOf(Looper.getMainLooper()).idle();
    Intent request = shadowOf(activity).getNextStartedActivity();
    if (request == null) {
      System.out.println("no dialog showed");
      return;
    }
    String[] permissions =
        request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    System.out.println("dialog asks for " + String.join(" ", permissions));
    activity.getFragmentManager().getFragments().get(0).onRequestPermissionsResult(0, permissions,
        new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
  }

  /**
   * Writes the settings file that Unity keeps and an employee's sandbox host file, then has the
   * app read them again, as it does when it starts (Robolectric has started it before).
   */
  public static void useSettings(String settingsJson, String sandboxHost) throws IOException {
    AkiraStartupSharedPreferenceReader.reset();
    Files.write(Paths.get(AkiraLocalStorageHelper.getInternalStorageFilePath(), "settings.json"),
        settingsJson.getBytes(UTF_8));
    File externalStorage = Environment.getExternalStorageDirectory();
    externalStorage.mkdirs();
    Files.write(new File(externalStorage, "akirasandboxconfig").toPath(),
        sandboxHost.getBytes(UTF_8));
    AkiraHttpEndpointOverrider.init();
  }

  /**
   * A local HTTPS server with the build's certificate for graph.akira.test, which the tests and
   * the start trust: the key is in the trust store file (pom.xml, tls).
   */
  public static MockWebServer httpsServer() throws Exception {
    MockWebServer server = new MockWebServer();
    server.useHttps(serverContext().getSocketFactory(), false);
    server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
    return server;
  }

  /** A TLS context that serves with the build's key and certificate (pom.xml, tls). */
  private static SSLContext serverContext() throws Exception {
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      keyStore.load(in, password);
    }
    KeyManagerFactory keyManagers =
        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keyStore, password);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keyManagers.getKeyManagers(), null, null);
    return context;
  }

  /**
   * Unity's VR player scene: plays the movie at the URL, of the streaming type or "file" (a
   * progressive URL or local file) or "mediaplayer" (the same through Android's MediaPlayer), with
   * the head turned left; makes Unity's calls, a second apart, printing after each the getters
   * that Unity reads; then turns the head right and prints what getVrMetadata returns for the frame
   * shown after each turn.
   */
  private static void vrPlayer(Activity activity, String type, String url, String[] calls)
      throws Exception {
    AkiraUnityVrMediaPlayer player = new AkiraUnityVrMediaPlayer(activity);
    player.prepare();
    Surface surface = new Surface(new SurfaceTexture(0));
    player.setVideoSurface(surface);
    VrMediaPlayer.MovieDef movie = new VrMediaPlayer.MovieDef();
    movie.is360 = true;
    if (type.equals("file") || type.equals("mediaplayer")) {
      describeMovie(url);
      movie.pathName = url;
      movie.useMediaPlayer = type.equals("mediaplayer");
    } else {
      movie.streamingType = type;
      movie.streamingVideoURL = url;
    }
    player.setHeadOrientation((float) -Math.PI / 2, 0);
    player.startMovie(movie);
    play(1000);
    System.out.println("getAvailableSubtitles " + player.getAvailableSubtitles());
    for (int i = 0; i < calls.length; ) {
      i = call(player, calls, i);
      play(1000);
      System.out.println("isPlaying " + player.isPlaying()
          + " getCurrentPosition " + player.getCurrentPosition()
          + " getDuration " + player.getDuration() + " isMuted " + player.isMuted()
          + " getVolume " + player.getVolume()
          + " getSelectedSubtitle " + player.getSelectedSubtitle()
          + " isLooping " + player.isLooping());
    }
    play(2000);
    VrMetadata facingLeft = player.getVrMetadata(System.nanoTime());
    System.out.println("getVrMetadata " + facingLeft);
    player.setHeadOrientation((float) Math.PI / 2, 0);
    // The viewport turns once a chunk in the new direction is loaded and shown.
    for (int i = 0; i < 6
        && player.getVrMetadata(System.nanoTime()).toString().equals(facingLeft.toString());
        i++) {
      play(1000);
    }
    System.out.println("getVrMetadata " + player.getVrMetadata(System.nanoTime()));
    player.stopMovie();
    surface.release();
  }

  /**
   * Unity's offline DRM: requests the offline key of the DASH movie at the URL from the license
   * server (the player sends key requests to the movie's proxy URL, and only hands the license
   * server URL back to its controller) and prints the key set that the player stores in the
   * license file; then plays the movie with the stored key set.
   */
  private static void vrPlayerDrm(Activity activity, String mpdUrl, String licenseServerUrl,
      String licensePath) throws Exception {
    AkiraUnityVrMediaPlayer player = new AkiraUnityVrMediaPlayer(activity);
    player.prepare();
    Surface surface = new Surface(new SurfaceTexture(0));
    player.setVideoSurface(surface);
    player.requestOfflineDRMKey(licensePath, licenseServerUrl, mpdUrl, licenseServerUrl,
        VrMediaPlayer.STREAMING_TYPE_DASH, "L3");
    // The request plays the movie until its key arrives, or an error ends it.
    for (int i = 0; i < 1000 && player.getPlaybackState() != VrMediaPlayer.STATE_IDLE; i++) {
      play(10);
    }
    File license = new File(licensePath);
    System.out.println("stored key set " + (license.exists() ? read(licensePath) : "none"));
    VrMediaPlayer.MovieDef movie = new VrMediaPlayer.MovieDef();
    movie.streamingType = VrMediaPlayer.STREAMING_TYPE_DASH;
    movie.streamingVideoURL = mpdUrl;
    movie.streamingVideoProxyURL = licenseServerUrl;
    movie.offlineDRMLicensePath = licensePath;
    player.startMovie(movie);
    play(3000);
    player.stopMovie();
    surface.release();
  }

  /**
   * Makes Unity's call named at calls[i], with the arguments that follow it, and prints it (and
   * what it returns); returns the index of the next call. Lists of floats are comma-separated.
   */
  private static int call(AkiraUnityVrMediaPlayer player, String[] calls, int i) {
    String name = calls[i++];
    int arguments = name.matches("pause|resume|mute|unmute|loop") ? 0
        : name.equals("experiment") ? 2 : 1;
    String[] values = Arrays.copyOfRange(calls, i, i + arguments);
    System.out.println(("call " + name + " " + String.join(" ", values)).trim());
    switch (name) {
      case "pause":
        player.pauseMovie();
        break;
      case "resume":
        player.resumeMovie();
        break;
      case "seek":
        player.seekTo(Long.parseLong(values[0]));
        break;
      case "mute":
      case "unmute":
        player.setMute(name.equals("mute"));
        break;
      case "volume":
        player.setVolume(Float.parseFloat(values[0]));
        break;
      case "subtitle":
        System.out.println("selectSubtitle " + player.selectSubtitle(values[0]));
        break;
      case "loop":
        player.setLooping(true);
        break;
      case "experiment":
        player.addExperiment(values[0], Boolean.parseBoolean(values[1]));
        System.out.println("getExperimentsString " + player.getExperimentsString());
        break;
      case "spatialization":
        player.setIsSpatializationEnabled(Boolean.parseBoolean(values[0]));
        break;
      case "focus":
        player.setIsFocusEnabled(Boolean.parseBoolean(values[0]));
        break;
      case "focus-width":
        player.setFocusWidthDegrees(Float.parseFloat(values[0]));
        break;
      case "off-focus":
        player.setOffFocusLeveldB(Float.parseFloat(values[0]));
        break;
      case "gain":
        player.setAttenuationGain(Float.parseFloat(values[0]));
        break;
      case "sources":
        player.setSourcePositions(floats(values[0]));
        break;
      case "head-matrix":
        player.setSpatializerHeadOrientationMatrix(floats(values[0]));
        break;
      case "360-screen":
        player.setIs360Screen(Boolean.parseBoolean(values[0]));
        break;
      default:
        throw new IllegalArgumentException("unknown call: " + name);
    }
    return i + arguments;
  }

  private static float[] floats(String commaSeparated) {
    String[] values = commaSeparated.split(",");
    float[] floats = new float[values.length];
    for (int i = 0; i < values.length; i++) {
      floats[i] = Float.parseFloat(values[i]);
    }
    return floats;
  }

  /**
   * Unity's calls for a video: a factory forwarding bandwidth samples (callback 10), a player
   * whose callbacks are 2 to 9 for native object 1, a full-screen logging context, then the play
   * call of that kind; Unity's render loop updates the surfaces until the player is released.
   * Once the media plays, has ended or has failed, Unity's further calls are made about a second
   * apart (experiment comes before the player is created); then it plays until the media ends or
   * VIDEO_MS have passed since the play call.
   */
  private static void video(String kind, String media, String audioOverrideManifest,
      String[] calls) throws Exception {
    // Unity learns the player's state from the state callback, as the host does here.
    final String stateCallback = "native VideoPlayer.nativeOnPlayerStateChanged 5 1 ";
    final StringBuffer states = new StringBuffer();
    PrintStream out = System.out;
    System.setOut(new PrintStream(out, true) {
      @Override
      public void println(String line) {
        if (line.startsWith(stateCallback)) {
          states.append(line.substring(stateCallback.length()));
        }
        super.println(line);
      }
    });
    VideoPlayerFactory factory = new VideoPlayerFactory();
    factory.setCallback(10);
    int call = 0;
    if (calls.length > 0 && calls[0].equals("experiment")) {
      System.out.println("call VideoPlayerFactory.setExperiment true");
      factory.setExperiment(true);
      call++;
    }
    VideoPlayer player = factory.createVideoPlayer();
    player.setCallback(1, 2, 3, 4, 5, 6, 7, 8, 9);
    HashMap<String, String> loggingExtra = new HashMap<String, String>();
    loggingExtra.put("video_id", "host");
    loggingExtra.put("player_format", "full_screen");
    loggingExtra.put("video_play_reason", "user_initiated");
    player.setLoggingExtra(loggingExtra);
    switch (kind) {
      case "progressive":
        player.play(media, 0, 0, false);
        break;
      case "dash":
        player.playDash(media.startsWith("http") ? media : read(media), 0, 0, false);
        break;
      case "live":
        player.playLive(media, audioOverrideManifest);
        break;
      default:
        throw new IllegalArgumentException("unknown kind of video: " + kind);
    }
    long start = System.currentTimeMillis();
    for (long next = start; ; ) {
      SurfaceManager.update();
      play(20);
      long now = System.currentTimeMillis();
      boolean timeUp = now - start >= VIDEO_MS;
      if (now < next) {
        continue;
      } else if (call < calls.length && states.toString().matches(".*[470].*")) {
        // The media plays (4), has ended (7) or has failed (0).
        call = videoCall(player, calls, call);
        next = now + VIDEO_CALL_MS;
      } else if (call == calls.length && (states.toString().endsWith("7") || timeUp)) {
        break;
      }
    }
    player.release();
    System.setOut(out);
  }

  /** Makes Unity's call at calls[i] on the player and returns the index of the next one. */
  private static int videoCall(VideoPlayer player, String[] calls, int i) {
    switch (calls[i]) {
      case "pause":
        System.out.println("call VideoPlayer.pause");
        player.pause();
        break;
      case "resume":
        System.out.println("call VideoPlayer.resume");
        player.resume();
        break;
      case "stop":
        System.out.println("call VideoPlayer.stop");
        player.stop();
        break;
      case "progress":
        System.out.println("call VideoPlayer.requestProgress");
        player.requestProgress();
        break;
      case "seek":
        System.out.println("call VideoPlayer.seekTo " + calls[++i]);
        player.seekTo(Float.parseFloat(calls[i]));
        break;
      case "mute":
      case "unmute":
        System.out.println("call VideoPlayer.setAudioDisabled " + calls[i].equals("mute"));
        player.setAudioDisabled(calls[i].equals("mute"));
        System.out.println("VideoPlayer.isAudioDisabled " + player.isAudioDisabled());
        break;
      case "rotate":
        // Unity's head pose, a yaw of that many degrees, as its Matrix4x4 gives its 16 floats
        // (column by column).
        System.out.println("call VideoPlayer.setAudioEngineListenerRotation yaw " + calls[++i]);
        double yaw = Math.toRadians(Double.parseDouble(calls[i]));
        float cos = (float) Math.cos(yaw);
        float sin = (float) Math.sin(yaw);
        player.setAudioEngineListenerRotation(
            new float[] {cos, 0, -sin, 0, 0, 1, 0, 0, sin, 0, cos, 0, 0, 0, 0, 1});
        break;
      default:
        throw new IllegalArgumentException("unknown call on the video player: " + calls[i]);
    }
    return i + 1;
  }

  /**
   * Native code starts the connectivity listener; then the network changes as on a device, one
   * change a name: a new wifi or mobile network becomes the active one and the one before is lost,
   * and none loses the active one.
   */
  private static void connectivity(Activity activity, String[] changes) throws Exception {
    ConnectivityListener.start();
    ConnectivityManager manager =
        (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    Network active = null;
    for (int i = 0; i < changes.length; i++) {
      System.out.println("network " + changes[i]);
      Network lost = active;
      active = null;
      if (!changes[i].equals("none")) {
        active = ShadowNetwork.newInstance(i + 100);
        int type = changes[i].equals("wifi")
            ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
      } else {
        shadowOf(manager).setActiveNetworkInfo(null);
      }
      for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
        if (active != null) {
          callback.onAvailable(active);
        }
        if (lost != null) {
          callback.onLost(lost);
        }
      }
      // The listener tells native code from its own thread.
      play(200);
    }
  }

  /**
   * The native MQTT client's use of a channel to the host, on the port of the MQTT server's
   * stand-in (with the build's certificate): connect, then send each message and receive what
   * comes back, then close. The device checks host names as Android does.
   */
  private static void mqtt(String host, String[] messages) throws Exception {
    HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
    try (MqttServer server = new MqttServer(serverContext().getServerSocketFactory())) {
      MqttSecureNetworkChannel channel = new MqttSecureNetworkChannel(host, server.getPort());
      boolean connected = channel.connect();
      System.out.println("MqttSecureNetworkChannel.connect " + connected);
      if (!connected) {
        return;
      }
      for (String message : messages) {
        System.out.println("MqttSecureNetworkChannel.send " + message + " "
            + channel.send(message.getBytes(UTF_8)));
        byte[] received = channel.receive(1024);
        System.out.println("MqttSecureNetworkChannel.receive "
            + (received == null ? null : new String(received, UTF_8)));
      }
      System.out.println("MqttSecureNetworkChannel.close " + channel.close());
    }
  }

  /**
   * Unity's analytics calls while the user visits the destination: the navigation and route
   * there, a perf marker's start and stop, a value measured elsewhere, and a start that is
   * cancelled, so its stop logs nothing.
   */
  private static void analytics(String destination, String mediaId, String marker)
      throws Exception {
    AkiraAnalytics.cacheLastNavigationEvent(destination, mediaId);
    AkiraAnalytics.cacheLastRouteEvent(destination);
    long start = System.currentTimeMillis();
    AkiraPerfMarker.markStart(marker);
    play(100);
    AkiraPerfMarker.markStop(marker);
    AkiraPerfMarker.markValue(marker, System.currentTimeMillis() - start);
    AkiraPerfMarker.markStart(marker);
    AkiraPerfMarker.cancelEvent(marker);
    AkiraPerfMarker.markStop(marker);
    System.out.println(
        "AkiraPerfMarker.hasEventStarted " + AkiraPerfMarker.hasEventStarted(marker));
  }

  private static String read(String file) throws IOException {
    return new String(Files.readAllBytes(Paths.get(file)), UTF_8);
  }

  /** Runs the loopers, and the clock that the player's playback thread works by, for about ms. */
  public static void play(long ms) throws InterruptedException {
    for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;
        Thread.sleep(10)) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
  }

  /**
   * The device's MediaExtractor and MediaPlayer are stand-ins that read no media: reads the tracks
   * of the movie at the URL (a local file or a progressive URL) with ExoPlayer 2's extractors and
   * tells them what a device finds in it, each track's format and the movie's duration. A file that
   * isn't there or holds no movie is told to neither: the extractor refuses it, and the player's
   * setDataSource throws why.
   */
  public static void describeMovie(String url) {
    DataSource source = DataSource.toDataSource(url);
    try {
      List<MediaFormat> tracks = readTracks(url);
      ShadowMediaExtractor.addMovie(url, tracks);
      MediaFormat first = tracks.get(0);
      ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(
          first.containsKey(MediaFormat.KEY_DURATION)
              ? (int) (first.getLong(MediaFormat.KEY_DURATION) / 1000) : 0, 0));
    } catch (IOException e) {
      Throwable cause = e;
      while (cause.getCause() != null) {
        cause = cause.getCause();
      }
      ShadowMediaPlayer.addException(source, new IOException(cause.getMessage()));
    }
  }

  /** The tracks that the first of ExoPlayer 2's extractors to recognise the movie finds in it. */
  private static List<MediaFormat> readTracks(String url) throws IOException {
    Uri uri = Uri.parse(url);
    DefaultDataSource data = new DefaultDataSource(RuntimeEnvironment.getApplication(), false);
    try {
      ExtractorInput input = open(data, uri, 0);
      Extractor extractor = null;
      for (Extractor candidate : new DefaultExtractorsFactory().createExtractors()) {
        try {
          if (candidate.sniff(input)) {
            extractor = candidate;
            break;
          }
        } catch (EOFException e) {
          // Too short for this format.
        } finally {
          input.resetPeekPosition();
        }
      }
      if (extractor == null) {
        throw new IOException("No extractor recognises " + url);
      }
      final Map<Integer, Format> formats = new LinkedHashMap<Integer, Format>();
      final SeekMap[] seekMap = new SeekMap[1];
      final boolean[] tracksEnded = new boolean[1];
      extractor.init(new ExtractorOutput() {
        @Override
        public TrackOutput track(final int id, int type) {
          if (!formats.containsKey(id)) {
            formats.put(id, null);
          }
          return new TrackOutput() {
            private final DummyTrackOutput samples = new DummyTrackOutput();

            @Override
            public void format(Format format) {
              formats.put(id, format);
            }

            @Override
            public int sampleData(DataReader input, int length, boolean allowEndOfInput,
                int sampleDataPart) throws IOException {
              return samples.sampleData(input, length, allowEndOfInput, sampleDataPart);
            }

            @Override
            public void sampleData(ParsableByteArray data, int length, int sampleDataPart) {
              samples.sampleData(data, length, sampleDataPart);
            }

            @Override
            public void sampleMetadata(long timeUs, int flags, int size, int offset,
                CryptoData cryptoData) {}
          };
        }

        @Override
        public void endTracks() {
          tracksEnded[0] = true;
        }

        @Override
        public void seekMap(SeekMap map) {
          seekMap[0] = map;
        }
      });
      // Reads until every track has its format and the duration is known, or the movie ends.
      PositionHolder position = new PositionHolder();
      int result = Extractor.RESULT_CONTINUE;
      while (result != Extractor.RESULT_END_OF_INPUT
          && !(tracksEnded[0] && seekMap[0] != null && !formats.containsValue(null))) {
        result = extractor.read(input, position);
        if (result == Extractor.RESULT_SEEK) {
          data.close();
          input = open(data, uri, position.position);
        }
      }
      long durationUs = seekMap[0] == null ? C.TIME_UNSET : seekMap[0].getDurationUs();
      List<MediaFormat> tracks = new ArrayList<MediaFormat>();
      for (Format format : formats.values()) {
        if (format == null) {
          continue;
        }
        MediaFormat track = new MediaFormat();
        track.setString(MediaFormat.KEY_MIME, format.sampleMimeType);
        if (format.width != Format.NO_VALUE) {
          track.setInteger(MediaFormat.KEY_WIDTH, format.width);
          track.setInteger(MediaFormat.KEY_HEIGHT, format.height);
        }
        if (format.sampleRate != Format.NO_VALUE) {
          track.setInteger(MediaFormat.KEY_SAMPLE_RATE, format.sampleRate);
          track.setInteger(MediaFormat.KEY_CHANNEL_COUNT, format.channelCount);
        }
        if (format.language != null) {
          track.setString(MediaFormat.KEY_LANGUAGE, format.language);
        }
        if (durationUs != C.TIME_UNSET) {
          track.setLong(MediaFormat.KEY_DURATION, durationUs);
        }
        tracks.add(track);
      }
      if (tracks.isEmpty()) {
        throw new IOException("No track in " + url);
      }
      return tracks;
    } finally {
      data.close();
    }
  }

  private static ExtractorInput open(DefaultDataSource data, Uri uri, long position)
      throws IOException {
    long length = data.open(new DataSpec(uri).subrange(position));
    return new DefaultExtractorInput(data, position,
        length == C.LENGTH_UNSET ? C.LENGTH_UNSET : position + length);
  }

  /** Answers each request with the file at its path in the folder, or 404. */
  public static Dispatcher folder(final File folder) {
    return new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        System.out.println("served " + request.getMethod() + " " + path);
        printBody(request);
        try {
          return new MockResponse().setBody(
              new Buffer().write(Files.readAllBytes(new File(folder, path).toPath())));
        } catch (IOException e) {
          return new MockResponse().setResponseCode(404);
        }
      }
    };
  }

  /** Prints the body that a request carries, after its content type. */
  private static void printBody(RecordedRequest request) {
    if (request.getBodySize() > 0) {
      System.out.println("received " + request.getHeader("Content-Type") + "\n"
          + request.getBody().readUtf8());
    }
  }

  private static void serve(int port, File bodyOrFolder) throws Exception {
    MockWebServer server = httpsServer();
    final String body = bodyOrFolder.isDirectory() ? null
        : new String(Files.readAllBytes(bodyOrFolder.toPath()), UTF_8);
    server.setDispatcher(body == null ? folder(bodyOrFolder) : new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        System.out.println("served " + request.getMethod() + " "
            + request.getRequestUrl().encodedPath()
            + " doc_id=" + request.getRequestUrl().queryParameter("doc_id"));
        printBody(request);
        return new MockResponse().setBody(body);
      }
    });
    server.start(port);
    System.out.println("serving https://graph.akira.test:" + server.getPort());
  }

  private static void voice(String audioFile, String keyword) throws Exception {
    try (RecognitionServer server = new RecognitionServer()) {
      String host = "127.0.0.1:" + server.getPort();
      VoicePlatform platform = new VoicePlatform.Builder()
          .setEndpoint("http://" + host + "/")
          .setVoiceInteractionEndpoint("ws://" + host + "/v2/vp/recognition")
          .setTextInteractionEndpoint("http://" + host + "/v2/vp/text")
          .build();
      VoiceInteractionRequest request = new VoiceInteractionRequest()
          .setAudioInputStream(new FileInputStream(audioFile))
          .setClientInfo(new ClientInfo().setAccessToken("host").setKeyword(keyword));
      boolean[] done = new boolean[1];
      VoiceInteractionResponse response = platform.execute(request, new VoiceInteractionResponse.Listener() {
        @Override
        public void onResult(VoiceInteractionResult result) {
          System.out.println("voice onResult " + result.getText());
          done[0] = true;
        }

        @Override
        public void onFinalTranscription(VoiceInteractionTranscription transcription) {
          System.out.println("voice onFinalTranscription " + transcription.getText());
        }

        @Override
        public void onPartialTranscription(VoiceInteractionTranscription transcription) {
          System.out.println("voice onPartialTranscription " + transcription.getText());
        }

        @Override
        public void onCancel() {
          System.out.println("voice onCancel");
          done[0] = true;
        }

        @Override
        public void onError(VoiceInteractionException exception) {
          System.out.println("voice onError " + exception.getType() + " " + exception.getMessage());
          done[0] = true;
        }

        @Override
        public void onKeywordFound() {
          System.out.println("voice onKeywordFound");
        }

        @Override
        public void onKeywordNotFound() {
          System.out.println("voice onKeywordNotFound");
          done[0] = true;
        }
      });
      for (long end = System.currentTimeMillis() + 30000; !done[0]; Thread.sleep(10)) {
        if (System.currentTimeMillis() > end) {
          response.cancel();
        }
        shadowOf(Looper.getMainLooper()).idle();
      }
    }
  }
}
