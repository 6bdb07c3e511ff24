/*
 * Exercises sign-in through the SSO helper, whose result arrives as a printed UnitySendMessage
 * line for LoginController's OnSSOCompleted. Before each test the static sign-in state of
 * FbConnectHelper and the helper is cleared by reflection; host apps are then installed through
 * AkiraHost and sign-in is started. An account installed with installHorizon and the pinned
 * certificate is used ahead of one from installFacebookApp and adds SSO_FROM_HORIZON to the line.
 * Otherwise an installFacebookApp account with an accepted version is used, and with neither the
 * line still comes, with no user.
 */
package com.facebook.akira.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.os.Looper;

import com.facebook.akira.host.AkiraHost;
import com.facebook.akira.testing.OutputCapture;
import com.lorletix.fbconnecthelper.FbConnectHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AkiraSSOHelperTest {
  /**
   * Prefix of the completion line; the text after its final space names the source, empty in every
   * case here but the pinned-certificate one.
   */
  private static final String SSO_COMPLETED = "UnitySendMessage LoginController OnSSOCompleted ";

  @Rule public final OutputCapture output = new OutputCapture();

  /** Each test is a new launch of the app: the process-wide sign-in state starts empty. */
  @Before
  public void newProcess() {
    // These static fields live as long as the process does, so without clearing them a test would
    // start with the previous test's token and user id.
    ReflectionHelpers.setStaticField(FbConnectHelper.class, "isInitialized", false);
    ReflectionHelpers.setStaticField(FbConnectHelper.class, "sFbAuthToken", null);
    ReflectionHelpers.setStaticField(FbConnectHelper.class, "sFbUserId", null);
    ReflectionHelpers.setStaticField(AkiraSSOHelper.class, "mSessionInfo", null);
  }

  /**
   * Starts sign-in, then idles the main looper for up to 5000 ms until the completion line
   * appears, returning it whole so callers can check its suffix.
   */
  private String signIn() throws Exception {
    AkiraSSOHelper.startSSOAsyncHelper();
    return output.await(SSO_COMPLETED, 5000);
  }

  @Test
  public void signInThroughTrustedHorizonTellsUnityItsUserId() throws Exception {
    AkiraHost.installHorizon(AkiraHost.pinnedHorizonCertificate(), "4", "token-4");
    AkiraHost.installFacebookApp("100.0.0.1.2", "5", "token-5", "Ada", "https://pic/5");

    assertEquals(SSO_COMPLETED + "SSO_FROM_HORIZON", signIn());
    assertTrue(AkiraSSOHelper.hasFinishedSSO());
    assertEquals("4", AkiraSSOHelper.getUserId());
    assertEquals("token-4", AkiraSSOHelper.getAccessToken());
    // The name comes only from the installFacebookApp account, so sign-in from the other source
    // leaves it null even though that app is installed.
    assertNull(AkiraSSOHelper.getName());
    // A timeout of 0 still makes one pass over the captured lines, so the analytics event must
    // already have been printed by the time sign-in completed.
    assertTrue(output.await("native XAnalytics.logEventNative oculus_fbconnect_events ", 0)
        .contains("\"result\":\"success\""));
  }

  @Test
  public void signInThroughTheFacebookAppTellsUnityItsUserId() throws Exception {
    AkiraHost.installFacebookApp("100.0.0.1.2", "5", "token-5", "Ada", "https://pic/5");

    assertEquals(SSO_COMPLETED, signIn());
    assertEquals("5", AkiraSSOHelper.getUserId());
    assertEquals("token-5", AkiraSSOHelper.getAccessToken());
    assertEquals("Ada", AkiraSSOHelper.getName());
    assertEquals("https://pic/5", AkiraSSOHelper.getProfilePicSquareUri());
  }

  @Test
  public void horizonSignedWithAnotherCertificateFallsBackToTheFacebookApp() throws Exception {
    // A certificate other than the pinned one makes doesHorizonSupportFbConnect false, and sign-in
    // falls back to the installFacebookApp account.
    AkiraHost.installHorizon(new Signature("00"), "4", "token-4");
    AkiraHost.installFacebookApp("100.0.0.1.2", "5", "token-5", "Ada", "https://pic/5");

    assertEquals(SSO_COMPLETED, signIn());
    assertFalse(FbConnectHelper.doesHorizonSupportFbConnect());
    assertEquals("5", AkiraSSOHelper.getUserId());
  }

  @Test
  public void aFacebookAppBelowTheMinimumVersionOrWithoutOneIsNotAsked() throws Exception {
    // Version 59.9.9.99.99 is refused, while 100.0.0.1.2 is accepted in the other tests;
    // completion is still reported, only without a user id.
    AkiraHost.installFacebookApp("59.9.9.99.99", "5", "token-5", "Ada", "https://pic/5");
    assertEquals(SSO_COMPLETED, signIn());
    assertNull(AkiraSSOHelper.getUserId());

    AkiraHost.installFacebookApp(null, "5", "token-5", "Ada", "https://pic/5");
    // Not awaited: the count below expects this second completion line to be captured by the time
    // startSSOAsyncHelper returns.
    AkiraSSOHelper.startSSOAsyncHelper();
    // Only lines exactly equal to the prefix are counted, so both sign-ins must have completed
    // with an empty suffix.
    assertEquals(2, output.lines().stream().filter(SSO_COMPLETED::equals).count());
    assertNull(AkiraSSOHelper.getUserId());
  }

  @Test
  public void fbConnectReadsTheAccountAgainWhenHorizonChangesIt() throws Exception {
    AkiraHost.installHorizon(AkiraHost.pinnedHorizonCertificate(), "4", "token-4");
    // init takes the account installed at that moment; the test requires that reinstalling it and
    // idling the main looper makes the helper pick up the new token and user id.
    FbConnectHelper.init(RuntimeEnvironment.getApplication());
    assertEquals("token-4", FbConnectHelper.getFbAuthToken());

    AkiraHost.installHorizon(AkiraHost.pinnedHorizonCertificate(), "6", "token-6");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("token-6", FbConnectHelper.getFbAuthToken());
    assertEquals("6", FbConnectHelper.getFbUserId());
  }
}
