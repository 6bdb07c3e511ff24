package com.google.android.exoplayer.util;

/** Stand-in for ExoPlayer v1's Predicate (ExoPlayer r1.x is not served). */
public interface Predicate<T> {

  boolean evaluate(T input);
}
