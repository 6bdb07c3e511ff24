package com.facebook.akira.http.protocol;

import java.util.List;

/**
 * One HTTP header: a name and its value.
 */
public class Header {
  public final String name;
  public final String value;

  public Header(String name, String value) {
    this.name = name;
    this.value = value;
  }

  /** The first header of that name, in any case as in HTTP, or null. */
  static Header find(List<Header> headers, String name) {
    for (Header header : headers) {
      if (header.name.equalsIgnoreCase(name)) {
        return header;
      }
    }
    return null;
  }
}
