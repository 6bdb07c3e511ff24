package com.facebook.proxygen;

import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for proxygen's EventBase (Liger, not served): the HTTP thread's loop, which runs until
 * terminate(). OkHttp's own threads do the network work.
 */
public class EventBase {
  private final CountDownLatch mTerminated = new CountDownLatch(1);

  void loop() {
    while (mTerminated.getCount() > 0) {
      try {
        mTerminated.await();
      } catch (InterruptedException e) {
        // keep looping until terminated
      }
    }
  }

  public void terminate() {
    mTerminated.countDown();
  }
}
