package device;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.media.MediaDrm;

import java.util.HashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's DRM (android.media.MediaDrm), which Robolectric lacks: a Robolectric
 * shadow, installed by robolectric.properties. A session opens at once; a key request carries no
 * URL of its own, so the caller's license server is asked; any response is taken as the keys of
 * an offline key set, whose id is "keys of " and the response. Nothing is decrypted.
 */
@Implements(MediaDrm.class)
public class ShadowMediaDrm {
  @Implementation
  protected byte[] openSession() {
    return new byte[] {1};
  }

  @Implementation
  protected MediaDrm.KeyRequest getKeyRequest(byte[] scope, byte[] init, String mimeType,
      int keyType, HashMap<String, String> optionalParameters) {
    MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
    ReflectionHelpers.setField(request, "mData", new byte[] {2});
    ReflectionHelpers.setField(request, "mDefaultUrl", "");
    ReflectionHelpers.setField(request, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
    return request;
  }

  @Implementation
  protected byte[] provideKeyResponse(byte[] scope, byte[] response) {
    return ("keys of " + new String(response, UTF_8)).getBytes(UTF_8);
  }
}
