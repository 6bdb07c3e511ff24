/*
 * Checks whether an installed package is signed by one of two fixed trusted certificates. It looks
 * up the package's signing info through the package manager captured at construction.
 */
package com.lorletix.fbconnecthelper.trustedpackages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class OculusPackageVerifier {

  private static final List<Signature> OCULUS_SIGNATURES =
      Arrays.asList(
          OculusTrustedCertificates.OCULUS_HORIZON_DEBUG_SIGNATURE,
          OculusTrustedCertificates.OCULUS_HORIZON_RELEASE_SIGNATURE);

  private final PackageManager mPackageManager;

  public OculusPackageVerifier(Context context) {
    mPackageManager = context.getPackageManager();
  }

  /*
   * Only allow a hard-coded list of Oculus-signed packages.
   */
  public boolean isManagedFirstPartyPackage(final String packageName) {
    boolean result = false;
    try {
      @SuppressLint("PackageManagerGetSignatures")
      PackageInfo info = mPackageManager.getPackageInfo(packageName,
          PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA);
      // Only the first signature is compared, and a package without signature info fails the
      // check.
      if (info != null && info.signatures != null && info.signatures.length > 0) {
        Signature actualSignature = info.signatures[0];
        // Matching either list entry is enough, and the loop stops at the first match.
        for (Signature expectedSignature : OCULUS_SIGNATURES) {
          if (expectedSignature.toCharsString().equals(actualSignature.toCharsString())) {
            result = true;
            break;
          }
        }
      }
    } catch (Exception e) {
      // Any lookup failure, such as getPackageInfo throwing for a package that is not installed,
      // is logged and reported as false rather than rethrown.
      Log.e("PackageVerifier", "package: " + packageName + " is not a verified package: " + e
          .getMessage());
    }
    return result;
  }
}
