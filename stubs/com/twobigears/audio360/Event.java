package com.twobigears.audio360;

/** Stand-in for the Audio360 SDK's engine events (not served): the errors the app reports. */
public enum Event {
  ERROR_BUFFER_UNDERRUN, ERROR_QUEUE_STARVATION
}
