package com.twobigears.audio360;

/** Stand-in for the Audio360 SDK's AudioObject (not served): a sound source that an event names. */
public class AudioObject {
}
