package com.facebook.proxygen;

import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for proxygen's HTTPThread (Liger, not served): runs the event base on the thread that
 * runs it, until the event base is terminated.
 */
public class HTTPThread implements Runnable {
  private final CountDownLatch mInitialized = new CountDownLatch(1);
  private volatile EventBase mEventBase;

  @Override
  public void run() {
    mEventBase = new EventBase();
    mInitialized.countDown();
    mEventBase.loop();
  }

  public void waitForInitialization() throws InterruptedException {
    mInitialized.await();
  }

  public EventBase getEventBase() {
    return mEventBase;
  }
}
