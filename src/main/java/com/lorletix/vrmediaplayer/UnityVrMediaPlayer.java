/*
 * Adapts VrMediaPlayer for Unity. It plugs in a UnityPlayerController, a
 * UnityAudioSpatializerController whose setters are exposed here as pass-through methods, and an
 * inner adaptive viewport controller. Unity supplies the rendering Surface through
 * setVideoSurface, which must happen before the base class asks for it in prepareMovieSurface.
 * Unity also supplies yaw and pitch through setHeadOrientation, and the viewport controller
 * returns them as its prediction. Each viewport change is recorded in a size-capped map keyed by
 * release time, and getVrMetadata returns the entry in force at a given time.
 */
package com.lorletix.vrmediaplayer;

import android.content.Context;
import android.media.AudioManager;
import android.view.Surface;

import com.lorletix.vrmediaplayer.mpd.VrMetadata;

import java.util.Map;
import java.util.TreeMap;

import okhttp3.OkHttpClient;

/**
 * UnityVrMediaPlayer implementation of VrMediaPlayer
 */
public class UnityVrMediaPlayer extends VrMediaPlayer{

    // Oldest frame metadata entries are dropped once this many are stored.
    private static final int MAX_FRAME_METADATAS = 61;
    private static final String TAG = "Unity";
    private static final String TAG_PREFIX = "[Android] ";

    private final UnityAudioSpatializerController spatializerController;
    private Surface videoSurface;
    /**
     * Keyed by release time in nanoseconds; a TreeMap gives floor lookups and cheap removal of the
     * oldest key.
     */
    private TreeMap<Long, VrMetadata> frameMetadatas = new TreeMap<Long, VrMetadata>();
    private float[] latestHeadOrientation; // set yaw, pitch; roll is not used

    public UnityVrMediaPlayer(Context context) {
        // This constructor creates a new OkHttpClient for each player instance.
        super(context, new UnityPlayerController(),
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE),
                new DataSourceProvider(new OkHttpClient()));
        spatializerController = new UnityAudioSpatializerController();
        // Runs after super, so the base player exists before the controllers are attached to it.
        init();
    }

    public UnityVrMediaPlayer(Context context, DataSourceProvider dataSourceProvider) {
        super(context, new UnityPlayerController(),
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE),
                dataSourceProvider);
        spatializerController = new UnityAudioSpatializerController();
        init();
    }

    private void init() {
        setAdaptiveViewportController(new AdaptiveViewportControllerImpl());
        setAudioSpatializerController(spatializerController);
        // Yaw, pitch and roll start at zero until the first setHeadOrientation call.
        latestHeadOrientation = new float[3];
    }

    @Override
    public void setPlayWhenReady(boolean isPlay) {
        ((UnityPlayerController) playerController).setPlayWhenReady(isPlay);
        // The flag is stored in the controller first, so a value set before the base player exists
        // is kept; it is forwarded only once exoPlayer is set.
        if (exoPlayer != null) {
            super.setPlayWhenReady(isPlay);
        }
    }

    public void setSpatializerHeadOrientationMatrix(float[] matrix) {
        this.spatializerController.setHeadOrientationMatrix(matrix);
    }

    public void setSourcePositions(float[] positions) {
        this.spatializerController.setSourcePositions(positions);
    }

    public void setAttenuationGain(float gain) {
        this.spatializerController.setAttenuationGain(gain);
    }

    public void setIsSpatializationEnabled(boolean isSpatializationEnabled) {
        this.spatializerController.setIsSpatializationEnabled(isSpatializationEnabled);
    }

    public void setIsFocusEnabled(boolean isFocusEnabled) {
        this.spatializerController.setIsFocusEnabled(isFocusEnabled);
    }

    public void setOffFocusLeveldB(float offFocusLeveldB) {
        this.spatializerController.setOffFocusLeveldB(offFocusLeveldB);
    }

    public void setFocusWidthDegrees(float focusWidthDegrees) {
        this.spatializerController.setFocusWidthDegrees(focusWidthDegrees);
    }

    public void setIs360Screen(boolean is360Screen) {
        this.spatializerController.setIs360Screen(is360Screen);
    }

    public void setVideoSurface(Surface surface) {
        VrLog.d(TAG, TAG_PREFIX + "setVideoSurface");
        videoSurface = surface;
    }

    // Implements VrMediaPlayer.
    @Override
    protected Surface prepareMovieSurface() {
        if (videoSurface != null) {
            VrLog.d(TAG, TAG_PREFIX + "prepareMovieSurface");
            return videoSurface;
        } else {
            // Fails if Unity has not yet called setVideoSurface.
            throw new IllegalStateException("Video surface has not been initialized");
        }
    }

    @Override
    public void release() {
        // The base player is released first; clearing the map afterwards makes getVrMetadata
        // return the default metadata.
        super.release();
        frameMetadatas.clear();
    }

    public class AdaptiveViewportControllerImpl implements AdaptiveViewportController {
        public float[] getHeadOrientationPrediction(double timeDeltaSeconds) {
            float[] orientation = new float[3];
            // Returns a copy so callers cannot change the stored value; timeDeltaSeconds is
            // ignored, so the prediction is simply the last value set.
            System.arraycopy(latestHeadOrientation, 0, orientation, 0, 3);
            return orientation;
        }

        public void onViewportChange(String viewportType, VrMetadata vrMetadata,
                                     long releaseTimeNs) {
            VrLog.d(TAG, TAG_PREFIX + "onViewportChange "+viewportType+", "
                    +vrMetadata+", releaseTimeNs "+releaseTimeNs);
            // Removes the smallest keys until there is room. For example, with 61 entries stored,
            // one is removed, leaving 60, and the put then brings the map back to 61.
            while (!frameMetadatas.isEmpty() && frameMetadatas.size() >= MAX_FRAME_METADATAS) {
                frameMetadatas.pollFirstEntry();
            }
            frameMetadatas.put(releaseTimeNs, vrMetadata);
        }
    }

    public void setHeadOrientation(float yaw, float pitch) {
        // Roll is fixed at 0; a new array replaces the old one instead of being overwritten.
        latestHeadOrientation = new float[] {yaw, pitch, 0};
    }

    public VrMetadata getVrMetadata(long releaseTimeNs) {
        // floorEntry returns the entry with the largest key not above the given time. With entries
        // at 100 and 200 ns, asking for 150 gives the 100 entry; asking for 50 finds none and
        // returns all-zero metadata.
        Map.Entry<Long,VrMetadata> timeMetadata= frameMetadatas.floorEntry(releaseTimeNs);
        return (timeMetadata != null) ? timeMetadata.getValue()
                : new VrMetadata(0.0f, 0.0f, 0, 0);
    }
}
