package com.facebook.proxygen;

/**
 * Stand-in for proxygen's PersistentSSLCacheSettings (Liger, not served): the settings of a cache
 * file, which the OkHttp hand-off has no use for.
 */
public class PersistentSSLCacheSettings {
  public static class Builder {
    public Builder(String fileName) {
    }

    public Builder capacity(int capacity) {
      return this;
    }

    public Builder syncInterval(int syncInterval) {
      return this;
    }

    public Builder enableCrossDomainTickets(boolean enabled) {
      return this;
    }

    public PersistentSSLCacheSettings build() {
      return new PersistentSSLCacheSettings();
    }
  }
}
