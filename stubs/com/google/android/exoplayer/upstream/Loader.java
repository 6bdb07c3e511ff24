package com.google.android.exoplayer.upstream;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the fork's Loader of ExoPlayer v1 (not served): runs loadables on background
 * threads and reports on the starting thread's looper. Besides the current load it keeps the
 * fork's "next" load, which can become the current one, and loads without a slot (parallel ones
 * with callbacks, background ones without).
 */
public final class Loader {

  private static final int MAX_LOADS_WITHOUT_SLOT = 2;

  public interface Loadable {

    void cancelLoad();

    boolean isLoadCanceled();

    void load() throws IOException, InterruptedException;
  }

  public interface Callback {

    void onLoadCompleted(Loadable loadable);

    void onLoadCanceled(Loadable loadable);

    void onLoadError(Loadable loadable, IOException e);
  }

  private final ExecutorService executor;
  private final Set<Loadable> loadsWithoutSlot = ConcurrentHashMap.newKeySet();
  private Loadable current;
  private Loadable next;

  public Loader(String threadName) {
    executor = Executors.newCachedThreadPool(runnable -> new Thread(runnable, threadName));
  }

  public boolean isLoading() {
    return current != null;
  }

  public boolean isNextLoading() {
    return next != null;
  }

  /**
   * Nothing checks that a load is already running, unlike ExoPlayer v1's Loader, whose
   * startLoading fails a state check in that case.
   */
  public void startLoading(Loadable loadable, Callback callback) {
    current = loadable;
    run(loadable, callback);
  }

  public void startNextLoading(Loadable loadable, Callback callback) {
    next = loadable;
    run(loadable, callback);
  }

  public void startParallelLoading(Loadable loadable, Callback callback) {
    loadsWithoutSlot.add(loadable);
    run(loadable, callback);
  }

  public void startBackgroundLoading(Loadable loadable) {
    loadsWithoutSlot.add(loadable);
    run(loadable, null);
  }

  /** Makes the next load the current one, when nothing is current. */
  public boolean maybeSetNextLoaderAsCurrent() {
    if (current != null || next == null) {
      return false;
    }
    current = next;
    next = null;
    return true;
  }

  public boolean hasFreeThreads(boolean parallelMode) {
    return loadsWithoutSlot.size() < (parallelMode ? MAX_LOADS_WITHOUT_SLOT - 1
        : MAX_LOADS_WITHOUT_SLOT);
  }

  public void cancelLoading() {
    if (current != null) {
      current.cancelLoad();
    }
  }

  public void cancelNextLoading() {
    if (next != null) {
      next.cancelLoad();
    }
  }

  public void release() {
    cancelLoading();
    cancelNextLoading();
    for (Loadable loadable : loadsWithoutSlot) {
      loadable.cancelLoad();
    }
    executor.shutdown();
  }

  private void run(Loadable loadable, Callback callback) {
    Looper looper = Looper.myLooper();
    // Without a looper on the calling thread, results go to the main looper; ExoPlayer v1's Loader
    // instead requires the calling thread to have one.
    Handler handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    executor.execute(() -> {
      IOException error = null;
      try {
        loadable.load();
      } catch (IOException e) {
        error = e;
      } catch (InterruptedException e) {
        loadable.cancelLoad();
      } catch (RuntimeException e) {
        // ExoPlayer v1's Loader wraps such exceptions in its UnexpectedLoaderException, not a
        // plain IOException.
        error = new IOException(e);
      }
      IOException finalError = error;
      handler.post(() -> finished(loadable, callback, finalError));
    });
  }

  private void finished(Loadable loadable, Callback callback, IOException error) {
    if (loadable == current) {
      current = null;
    } else if (loadable == next) {
      next = null;
    }
    loadsWithoutSlot.remove(loadable);
    if (callback == null) {
      return;
    }
    if (loadable.isLoadCanceled()) {
      callback.onLoadCanceled(loadable);
    } else if (error != null) {
      callback.onLoadError(loadable, error);
    } else {
      callback.onLoadCompleted(loadable);
    }
  }
}
