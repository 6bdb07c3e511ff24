package com.lorletix.vrmediaplayer.audio;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * Reads the spatial audio focus settings from a movie's metadata XML: the elements FocusEnabled,
 * OffFocusLeveldB, OffFocusLevel and FocusWidthDegrees, at any depth. An off-focus level in dB
 * counts as given when it is negative; otherwise the level (a share from 0 to 1) applies.
 */
public class Mp4Parser {

  public static class ParserException extends Exception {

    public ParserException(Throwable cause) {
      super(cause);
    }
  }

  private final boolean focusEnabled;
  private final float offFocusLeveldB;
  private final float offFocusLevel;
  private final float focusWidthDegrees;

  public Mp4Parser(String metadataXml) throws ParserException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      Document document = factory.newDocumentBuilder()
          .parse(new InputSource(new StringReader(metadataXml)));
      focusEnabled = Boolean.parseBoolean(value(document, "FocusEnabled", "false"));
      offFocusLeveldB = Float.parseFloat(value(document, "OffFocusLeveldB", "0"));
      offFocusLevel = Float.parseFloat(value(document, "OffFocusLevel", "1"));
      focusWidthDegrees = Float.parseFloat(value(document, "FocusWidthDegrees", "90"));
    } catch (Exception e) {
      throw new ParserException(e);
    }
  }

  public boolean getFocusEnabled() {
    return focusEnabled;
  }

  public float getOffFocusLeveldB() {
    return offFocusLeveldB;
  }

  public float getOffFocusLevel() {
    return offFocusLevel;
  }

  public float getFocusWidthDegrees() {
    return focusWidthDegrees;
  }

  private static String value(Document document, String name, String defaultValue) {
    NodeList nodes = document.getElementsByTagName(name);
    return nodes.getLength() == 0 ? defaultValue : nodes.item(0).getTextContent().trim();
  }
}
