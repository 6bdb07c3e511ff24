package com.facebook.akira.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;

/**
 * Captures the lines printed to System.out while a test runs (what the Unity stand-in and the
 * native stand-ins receive), still echoing them.
 */
public class OutputCapture extends ExternalResource {
  private final List<String> mLines = new ArrayList<>();
  private PrintStream mOriginal;

  @Override
  protected void before() {
    mOriginal = System.out;
    System.setOut(new PrintStream(new ByteArrayOutputStream() {
      @Override
      public synchronized void flush() {
        String text = toString();
        reset();
        for (String line : text.split("\n")) {
          if (!line.isEmpty()) {
            synchronized (mLines) {
              mLines.add(line);
            }
            mOriginal.println(line);
          }
        }
      }
    }, true));
  }

  @Override
  protected void after() {
    System.setOut(mOriginal);
  }

  public List<String> lines() {
    synchronized (mLines) {
      return new ArrayList<>(mLines);
    }
  }

  /** Runs the main looper until a line starting with the prefix is printed; returns that line. */
  public String await(String prefix, long timeoutMs) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMs;
    do {
      shadowOf(Looper.getMainLooper()).idle();
      for (String line : lines()) {
        if (line.startsWith(prefix)) {
          return line;
        }
      }
      Thread.sleep(10);
    } while (System.currentTimeMillis() < end);
    fail("no line starting with \"" + prefix + "\" in " + lines());
    return null;
  }
}
