package com.facebook.voiceplatform.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * The client's state, sent with the client info as "clientState". Callers extend it with their
 * own fields, which are written as ClientInfo's are; the base alone is written as {}.
 */
@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.ANY,
    getterVisibility = JsonAutoDetect.Visibility.NONE,
    setterVisibility = JsonAutoDetect.Visibility.NONE)
public class ClientStateBase {
}
