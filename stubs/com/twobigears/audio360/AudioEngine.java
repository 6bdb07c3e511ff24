package com.twobigears.audio360;

import android.content.Context;

/**
 * Stand-in for the Audio360 SDK's AudioEngine (not served): an engine that plays nothing. It keeps
 * its settings, whether it runs (start, suspend), the listener's rotation (printed when set) and
 * its event listener, and hands out spatialiser queues.
 */
public class AudioEngine {
  private final EngineInitSettings settings;
  private boolean running;
  private TBVector listenerForward;
  private TBVector listenerUp;
  private EventListener eventListener;

  private AudioEngine(EngineInitSettings settings) {
    this.settings = settings;
  }

  public static AudioEngine create(EngineInitSettings settings, Context context) {
    return new AudioEngine(settings);
  }

  public SpatDecoderQueue createSpatDecoderQueue() {
    return new SpatDecoderQueue();
  }

  /** Nothing is played, so no output adds latency. */
  public double getOutputLatencyMs() {
    return 0;
  }

  public void start() {
    running = true;
  }

  public void suspend() {
    running = false;
  }

  /** Prints the rotation it keeps, as the native stand-ins print what they receive. */
  public void setListenerRotation(TBVector forward, TBVector up) {
    listenerForward = forward;
    listenerUp = up;
    System.out.println("Audio360 AudioEngine.setListenerRotation forward " + listenerForward
        + " up " + listenerUp + (running ? " running" : " suspended"));
  }

  /** An engine that plays nothing never underruns, so the listener hears no event. */
  public void setEventListener(EventListener eventListener) {
    this.eventListener = eventListener;
  }
}
