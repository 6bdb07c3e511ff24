package com.lorletix.vrmediaplayer.audio;

/**
 * Consumes a renderer's output, either on the caller's thread or on a worker thread of its own.
 * The worker runs while enabled, each time consume() signals it or, when it is not to wait for
 * signals, over and over; an exception it meets is thrown by the next maybeThrowLastException.
 */
abstract class OutputBufferConsumer<E extends Exception> {

  private static final long IDLE_WAIT_MS = 5;

  private final boolean async;
  private final boolean waitForSignal;
  private final Object lock = new Object();
  private volatile boolean enabled;
  private volatile Exception lastException;
  private boolean signalled;
  private Thread worker;

  OutputBufferConsumer(boolean async, boolean waitForSignal) {
    this.async = async;
    this.waitForSignal = waitForSignal;
  }

  protected abstract void consumeSynchronously() throws E;

  public boolean isAsync() {
    return async;
  }

  public void enable() {
    enabled = true;
    if (async && worker == null) {
      worker = new Thread(new Runnable() {
        @Override
        public void run() {
          work();
        }
      }, "OutputBufferConsumer");
      worker.start();
    }
  }

  public void disable() {
    enabled = false;
    Thread stopping = worker;
    worker = null;
    if (stopping != null) {
      synchronized (lock) {
        lock.notifyAll();
      }
      try {
        stopping.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  public void consume() throws E {
    if (!async) {
      consumeSynchronously();
      return;
    }
    synchronized (lock) {
      signalled = true;
      lock.notifyAll();
    }
  }

  @SuppressWarnings("unchecked")
  public void maybeThrowLastException() throws E {
    Exception exception = lastException;
    if (exception != null) {
      lastException = null;
      if (exception instanceof RuntimeException) {
        throw (RuntimeException) exception;
      }
      throw (E) exception;
    }
  }

  private void work() {
    while (enabled) {
      synchronized (lock) {
        while (enabled && waitForSignal && !signalled) {
          try {
            lock.wait();
          } catch (InterruptedException e) {
            return;
          }
        }
        signalled = false;
      }
      try {
        if (enabled) {
          consumeSynchronously();
        }
        if (!waitForSignal) {
          Thread.sleep(IDLE_WAIT_MS);
        }
      } catch (InterruptedException e) {
        return;
      } catch (Exception e) {
        lastException = e;
      }
    }
  }
}
