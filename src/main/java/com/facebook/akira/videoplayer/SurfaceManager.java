package com.facebook.akira.videoplayer;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Handler;
import android.util.Pair;
import android.view.Surface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// Pools Surfaces backed by external OES textures that are updated from Unity's render thread.
public class SurfaceManager {
  private static final String TAG = "SurfaceManager";

  private static SurfaceManager surfaceManager = new SurfaceManager();

  public static SurfaceManager get() {
    return surfaceManager;
  }

  /**
   * Must be called from the thread owning the GL context. It creates queued surfaces and then
   * latches frames for every active surface.
   */
  public static void update() {
    surfaceManager.updateSurfaces();
  }

  // Surface and SurfaceTexture are often referred to as 'surface'.
  // Actual GL Textures are often referred to as 'tex' or 'texName'.

  public abstract static class Callback implements Runnable {
    protected Surface newSurface;
    protected int newTexName;

    public void set(Surface newSurface, int newTexName) {
      this.newSurface = newSurface;
      this.newTexName = newTexName;
    }
  }

  private final Object lock = new Object();

  // allocateSurface() requests that are waiting for a surface to be created on the next update().
  private final List<Runnable> requests = new ArrayList<Runnable>();

  // Active and free maps provide a mapping between Surface and SurfaceTexture.
  private final Map<Surface, Pair<Integer, SurfaceTexture>> activeMap =
      new HashMap<Surface, Pair<Integer, SurfaceTexture>>();
  private final Map<Surface, Pair<Integer, SurfaceTexture>> freeMap =
      new HashMap<Surface, Pair<Integer, SurfaceTexture>>();

  private SurfaceManager() {
  }

  private Pair<Integer, SurfaceTexture> createSurfaceTexture() {
    int texName = createExternalTexture();    // GL
    SurfaceTexture surfaceTexture = new SurfaceTexture(texName);
    return Pair.create(texName, surfaceTexture);
  }

  private int createExternalTexture() {
    // Texture target required by SurfaceTexture (OES_EGL_image_external).
    final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;

    int[] retTex = new int[1];

    GLES20.glGenTextures(retTex.length, retTex, 0);
    GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, retTex[0]);
    GLES20.glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER,
        GLES20.GL_NEAREST);
    GLES20.glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER,
        GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S,
        GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T,
        GLES20.GL_CLAMP_TO_EDGE);

    return retTex[0];
  }

  /**
   * Hands out a free Surface, or queues the creation of a new one until the next update().
   */
  public void allocateSurface(final Handler handler, final Callback callback) {
    synchronized (lock) {
      // With no free surface, the callback fires only after the next update(). Without one it
      // never fires.
      if (freeMap.isEmpty()) {
        // A new Surface will be created for the requested callback on the next update()
        requests.add(new Runnable() {
          @Override
          public void run() {
            // Create the surface and texture on the thread calling update(), which owns the GL context
            Pair<Integer, SurfaceTexture> surfaceTexture = createSurfaceTexture();
            Surface surface = new Surface(surfaceTexture.second);

            // Post the callback to the requested handler using the newly created Surface
            synchronized (lock) {
              postCallback(handler, callback, surface, surfaceTexture);
            }
          }
        });
      } else {
        // Take Surface from free pool
        Iterator<Map.Entry<Surface, Pair<Integer, SurfaceTexture>>> it = freeMap.entrySet().iterator();
        // Any free entry may be chosen, since HashMap order is unspecified.
        Map.Entry<Surface, Pair<Integer, SurfaceTexture>> el = it.next();
        Surface surface = el.getKey();
        Pair<Integer, SurfaceTexture> surfaceTexture = el.getValue();
        freeMap.remove(surface);

        // Post the callback to the requested handler using the found free Surface
        postCallback(handler, callback, surface, surfaceTexture);
      }
    }
  }

  /**
   * Callers hold the lock. The surface is marked active before posting, so the next update()
   * latches its frames.
   */
  private void postCallback(Handler handler, Callback callback, Surface surface, Pair<Integer, SurfaceTexture> surfaceTexture) {
    activeMap.put(surface, surfaceTexture);
    callback.set(surface, surfaceTexture.first);
    handler.post(callback);
  }

  /**
   * Unknown or already freed surfaces are ignored. Freed ones keep their texture and are handed
   * out again by allocateSurface.
   */
  public void freeSurface(Surface surface) {
    synchronized (lock) {
      Pair<Integer, SurfaceTexture> pair = activeMap.get(surface);
      if (pair != null) {
        // Move Surface to free pool
        activeMap.remove(surface);
        freeMap.put(surface, pair);
      }
    }
  }

  private void updateSurfaces() {
    synchronized (lock) {
      if (!requests.isEmpty()) {
        for (Runnable runnable : requests) {
          runnable.run();
        }
        requests.clear();
      }

      // Update all active surfaces
      for (Map.Entry<Surface, Pair<Integer, SurfaceTexture>> entry : activeMap.entrySet()) {
        // updateTexImage needs the GL context in which the texture was created, which is why this
        // runs on the update() thread.
        entry.getValue().second.updateTexImage();
      }
    }
  }
}
