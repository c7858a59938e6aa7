/*
 * A SAX handler that gathers element text in a single buffer. The buffer is emptied at each start
 * tag, appended to by characters, and read trimmed at each end tag. End tags named Index,
 * Algorithm and Value store their text in fields, and the Key end tag combines the latest three
 * into a KeyEntry filed under the index. Element names are compared case-insensitively against the
 * qualified name.
 */
package com.dravaria.link.io;

import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the plain key chain XML, a KeyChain element of Key elements that each hold an Index, an
 * Algorithm and a Value, into a map from key index to KeyEntry, in the order of the keys.
 */
final class KeyChainHandler extends DefaultHandler {
    /**
     * The LinkedHashMap keeps the XML order, so Index 7 followed by Index 8 iterates as 7, 8; a
     * repeated Index replaces the earlier KeyEntry but keeps its first position.
     */
    private final Map<String, KeyEntry> keyChain = new LinkedHashMap<>();
    private StringBuilder text;
    private String index;
    private String algorithm;
    private String value;

    @Override
    public final void startDocument() throws SAXException {
        super.startDocument();
        // The buffer is only created here, so the handler works only when driven by a parser,
        // which calls startDocument before any other event.
        text = new StringBuilder();
    }

    @Override
    public final void startElement(String uri, String localName, String name,
                                   Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);
        // Because the buffer is cleared at every start tag, the text read at a Key end tag is only
        // what follows its last child, so only leaf elements yield values.
        text.setLength(0);
    }

    @Override
    public final void endElement(String uri, String localName, String name)
            throws SAXException {
        super.endElement(uri, localName, name);

        // Trimming drops the whitespace around a value, so indented XML still gives "7" for an
        // Index element.
        String str = text.toString().trim();
        if ("Index".equalsIgnoreCase(name)) {
            index = str;
        } else if ("Algorithm".equalsIgnoreCase(name)) {
            algorithm = str;
        } else if ("Value".equalsIgnoreCase(name)) {
            value = str;
        } else if ("Key".equalsIgnoreCase(name)) {
            keyChain.put(index, new KeyEntry(value, algorithm));
        }
    }

    @Override
    public final void characters(char[] ch, int start, int length)
            throws SAXException {
        super.characters(ch, start, length);
        // A parser may deliver one element's text in several chunks, so the chunks are appended
        // rather than assigned.
        text.append(ch, start, length);
    }

    Map<String, KeyEntry> getKeyChain() {
        return keyChain;
    }
}
