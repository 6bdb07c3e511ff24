/*
 * Hands out per-video sequence numbers starting at 1 from one shared instance, keeping counters
 * for at most 200 video ids, evicting the least recently used.
 */
package com.facebook.akira.videoplayer;

import java.util.LinkedHashMap;
import java.util.Map;

public class SequenceNumberCache extends LinkedHashMap<String, Integer> {
  private static SequenceNumberCache sequenceNumberCache = new SequenceNumberCache();

  private static final int MAX_CACHE = 200;
  private static final float LOAD_FACTOR = 0.75f;

  public static SequenceNumberCache get() {
    return sequenceNumberCache;
  }

  private SequenceNumberCache() {
    super(MAX_CACHE, LOAD_FACTOR, true);
  }

  /**
   * Synchronized so that concurrent callers never get the same number; an evicted id restarts at
   * 1.
   */
  public synchronized int getNextSequenceNumber(String videoId) {
    Integer seqNum = get(videoId);
    seqNum = seqNum == null ? 0 : seqNum;
    seqNum += 1;
    put(videoId, seqNum);
    return seqNum;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<String, Integer> eldest) {
    return size() > MAX_CACHE;
  }
}
