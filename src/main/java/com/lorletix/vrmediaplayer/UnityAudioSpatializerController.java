/*
 * Holds audio spatialization settings. Setters called from the Unity side write the fields, and
 * the AudioSpatializerController getters return them unchanged, so an array passed in is the same
 * array handed back. Two getters return constants instead of stored state (audio device on, async
 * consumer off), and a buffer underrun is only logged. No method synchronizes, so a value written
 * on one thread and read on another has no visibility guarantee.
 */
package com.lorletix.vrmediaplayer;

import com.lorletix.vrmediaplayer.audio.AudioSpatializerController;

/**
 * Holds the audio spatializer state set from Unity.
 */
public class UnityAudioSpatializerController implements AudioSpatializerController {

    private static final String TAG = "Unity";

    // Audio spatialization state.
    private float[] headOrientationMatrix;
    private float[] sourcePositions;
    private float attenuationGain;
    private boolean isSpatializationEnabled;
    private boolean is360Screen;

    private boolean isFocusEnabled;
    private float offFocusLeveldB;
    private float focusWidthDegrees;

    public UnityAudioSpatializerController() {
        super();
        // Defaults to the 4×4 identity matrix as 16 floats, meaning no head rotation.
        headOrientationMatrix = new float[] { 1, 0, 0, 0,
                                              0, 1, 0, 0,
                                              0, 0, 1, 0,
                                              0, 0, 0, 1 };
        // Starts as an empty array, not null, so a reader before the first set sees no source
        // positions.
        sourcePositions = new float[0];
        // Unit gain leaves the level unchanged.
        attenuationGain = 1.0f;

        isSpatializationEnabled = true;
        is360Screen = false;
        isFocusEnabled = false;
        // Zero dB and zero degrees are placeholders, because focus starts disabled.
        offFocusLeveldB = 0.0f;
        focusWidthDegrees = 0.0f;
    }

    public void setHeadOrientationMatrix(float[] matrix) {
        // Stores the caller's array itself, so later writes to that array show through
        // getHeadOrientationMatrix.
        headOrientationMatrix = matrix;
    }

    public void setSourcePositions(float[] positions) {
        sourcePositions = positions;
    }

    public void setAttenuationGain(float gain) {
        attenuationGain = gain;
    }

    public void setIsSpatializationEnabled(boolean isSpatializationEnabled) {
        this.isSpatializationEnabled = isSpatializationEnabled;
    }

    public void setIsFocusEnabled(boolean isFocusEnabled) {
        this.isFocusEnabled = isFocusEnabled;
    }

    public void setOffFocusLeveldB(float offFocusLeveldB) {
        this.offFocusLeveldB = offFocusLeveldB;
    }

    public void setFocusWidthDegrees(float focusWidthDegrees) {
        this.focusWidthDegrees = focusWidthDegrees;
    }

    public void setIs360Screen(boolean is360Screen) {
        this.is360Screen = is360Screen;
    }

    // Implements AudioSpatializerController.
    @Override
    public float[] getHeadOrientationMatrix() {
        return headOrientationMatrix;
    }

    @Override
    public float[] getSourcePositions() {
        return sourcePositions;
    }

    @Override
    public float getAttenuationGain() {
        return attenuationGain;
    }

    @Override
    public boolean getIsSpatializationEnabled() {
        return isSpatializationEnabled;
    }

    @Override
    public boolean getUseAudioDevice() {
        // Fixed to true; no setter changes it.
        return true;
    }

    @Override
    public boolean getFocusEnabled() {
        return isFocusEnabled;
    }

    @Override
    public float getOffFocusLeveldB() {
        return offFocusLeveldB;
    }

    @Override
    public float getFocusWidthDegrees() {
        return focusWidthDegrees;
    }

    @Override
    public boolean getUseAsyncConsumer() {
        return false;
    }

    @Override
    public boolean getIs360Screen() {
        return is360Screen;
    }

    @Override
    public void onBufferUnderrun(int count) {
        // Underruns are only logged with their count; no state changes.
        VrLog.e(TAG, "UnityAudioSpatializerController: buffer underrun, " + count);
    }
}
