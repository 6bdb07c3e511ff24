/*
 * Keeps audio, memory and platform settings as fields; setters store values and getters return the
 * held objects.
 */
package com.twobigears.audio360;

/**
 * Stand-in for the Audio360 SDK's engine settings (not served): audio, memory and platform
 * settings that AudioEngine.create is given.
 */
public class EngineInitSettings {
  private final AudioSettings audioSettings = new AudioSettings();
  private final PlatformSettings platformSettings = new PlatformSettings();
  private MemorySettings memorySettings = new MemorySettings();

  public AudioSettings getAudioSettings() {
    return audioSettings;
  }

  public MemorySettings getMemorySettings() {
    return memorySettings;
  }

  public void setMemorySettings(MemorySettings memorySettings) {
    this.memorySettings = memorySettings;
  }

  public PlatformSettings getPlatformSettings() {
    return platformSettings;
  }

  public static class AudioSettings {
    private int sampleRate = 48000;

    public void setSampleRate(int sampleRate) {
      this.sampleRate = sampleRate;
    }
  }

  public static class PlatformSettings {
    private boolean useAndroidFastPath;

    public void setUseAndroidFastPath(boolean useAndroidFastPath) {
      this.useAndroidFastPath = useAndroidFastPath;
    }
  }
}
