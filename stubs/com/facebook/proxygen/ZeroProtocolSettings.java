package com.facebook.proxygen;

/**
 * Stand-in for proxygen's ZeroProtocolSettings (Liger, not served): the settings of proxygen's own
 * zero round-trip protocol, which OkHttp does not speak.
 */
public class ZeroProtocolSettings {
  public static class Builder {
    public Builder setEnabled(boolean enabled) {
      return this;
    }

    public Builder setEnforceExpiration(boolean enforce) {
      return this;
    }

    public Builder setZeroRttEnabled(boolean enabled) {
      return this;
    }

    public Builder setRetryEnabled(boolean enabled) {
      return this;
    }

    public Builder setTlsFallback(int fallback) {
      return this;
    }

    public Builder setPersistentCacheEnabled(boolean enabled) {
      return this;
    }

    public Builder setPersistentCacheSettings(PersistentSSLCacheSettings settings) {
      return this;
    }

    public ZeroProtocolSettings build() {
      return new ZeroProtocolSettings();
    }
  }
}
