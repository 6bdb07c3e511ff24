/*
 * Parses an MPD XML string into a DOM once, in the constructor, and then reads audio channel
 * layouts from it. The value attribute of every AudioChannelConfiguration element is mapped to an
 * AudioChannelLayout. Layouts are kept in order of first appearance, and duplicates and UNKNOWN
 * results are dropped. Any failure while building or parsing is wrapped in MpdParserException.
 */
package com.lorletix.vrmediaplayer.audio;

import android.annotation.TargetApi;

import java.io.StringReader;
import java.util.LinkedHashSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

@TargetApi(8)
public class AudioChannelLayoutMpdParser {

  private static final String AUDIO_CHANNEL_CONFIGURATION_TAG = "AudioChannelConfiguration";
  private static final String AUDIO_CHANNEL_CONFIGURATION_ATTRIBUTE = "value";

  private final Document mDocument;

  public AudioChannelLayoutMpdParser(final String mpdXml) throws MpdParserException {
    try {
      final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      try {
        // Refusing doctype declarations stops DTDs and their entities from being processed; a
        // parser that rejects this feature name is still used.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      } catch (ParserConfigurationException e) {
        // parser does not support this feature; it does not resolve doctypes either
      }
      dbf.setExpandEntityReferences(false);
      final DocumentBuilder db = dbf.newDocumentBuilder();
      mDocument = db.parse(new InputSource(new StringReader(mpdXml)));
    } catch (Exception e) {
      throw new MpdParserException(e);
    }
  }

  public LinkedHashSet<AudioChannelLayout> getAudioChannelLayouts() {
    final LinkedHashSet<AudioChannelLayout> audioChannelLayouts = new LinkedHashSet<>();

    // Searches the whole document at any depth, in document order, so the set's order follows the
    // XML.
    final NodeList nodeList = mDocument.getElementsByTagName(AUDIO_CHANNEL_CONFIGURATION_TAG);
    for (int idx = 0; idx < nodeList.getLength(); idx++) {
      final Node currentNode = nodeList.item(idx);
      final Node attribute = currentNode.getAttributes()
                                 .getNamedItem(AUDIO_CHANNEL_CONFIGURATION_ATTRIBUTE);
      // Elements without a value attribute are skipped rather than treated as UNKNOWN.
      if (attribute != null) {
        AudioChannelLayout audioChannelLayout =
            AudioChannelLayout.fromChannelConfiguration(attribute.getNodeValue());
        if (audioChannelLayout != AudioChannelLayout.UNKNOWN) {
          audioChannelLayouts.add(audioChannelLayout);
        }
      }
    }
    return audioChannelLayouts;
  }

  /**
   * Returns the first recognised layout in document order, or UNKNOWN when none was found; it
   * reparses the element list on each call.
   */
  public AudioChannelLayout getFirstAudioChannelLayout() {
    AudioChannelLayout audioChannelLayout = AudioChannelLayout.UNKNOWN;

    LinkedHashSet<AudioChannelLayout> audioChannelLayouts = getAudioChannelLayouts();
    if (!audioChannelLayouts.isEmpty()) {
      audioChannelLayout = audioChannelLayouts.iterator().next();
    }
    return audioChannelLayout;
  }

  public static class MpdParserException extends java.lang.Exception {

    public MpdParserException(Throwable throwable) {
      super(throwable);
    }
  }
}
