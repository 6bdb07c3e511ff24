/*
 * The HTTP verbs a request can carry; the Builder defaults to GET.
 */
package com.facebook.akira.http.protocol;

public enum HttpMethod {
  GET,
  POST,
  DELETE
}
