/*
 * SAX handler that pulls values out of the decrypted sandbox tag XML. Text is buffered between
 * events, and at each closing element the trimmed text goes to keyIndex for KeyIndex, or into the
 * given IESFile's domainName for DomainName; UserName and OUName are passed over.
 */
package com.dravaria.link.io;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

final class KeyIndexHandler extends DefaultHandler {
    /**
     * Stays empty until a KeyIndex element closes.
     */
    private String keyIndex = "";
    private StringBuilder text;
    private IESFile file;

    KeyIndexHandler(IESFile file) {
        this.file = file;
    }

    @Override
    public final void startDocument() throws SAXException {
        super.startDocument();
        text = new StringBuilder();
    }

    @Override
    public final void endDocument() throws SAXException {
        super.endDocument();
    }

    @Override
    public final void startElement(String uri, String localName, String name,
                                   Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);
        // Cleared at each opening tag, so a closing tag sees only text since the most recent
        // opening tag.
        text.setLength(0);
    }

    @Override
    public final void endElement(String uri, String localName, String name)
            throws SAXException {
        super.endElement(uri, localName, name);

        String str = text.toString().trim();
        if ("UserName".equalsIgnoreCase(name)) {
        } else if ("DomainName".equalsIgnoreCase(name)) {
            // Requires a non-null file object.
            file.domainName = str;
        } else if ("OUName".equalsIgnoreCase(name)) {
        } else if ("KeyIndex".equalsIgnoreCase(name)) {
            keyIndex = str;
        }
    }

    @Override
    public final void characters(char[] ch, int start, int length)
            throws SAXException {
        super.characters(ch, start, length);
        text.append(ch, start, length);
    }

    String getKeyIndex() {
        return keyIndex;
    }
}
