package com.twobigears.audio360;

/** Stand-in for the Audio360 SDK's event listener (not served): hears the engine's events. */
public interface EventListener {
  void onNewEvent(Event event);

  void onNewEvent(Event event, AudioObject audioObject);
}
