package com.twobigears.audio360;

/**
 * Stand-in for the Audio360 SDK's spatialiser queue (not served): where a sink's audio goes; the
 * engine plays nothing, so it holds nothing.
 */
public class SpatDecoderQueue {
}
