/*
 * Holds the plain path from which IESFileOutputStream derives a sandbox location, and package
 * constants for sandbox data: the mark length, the size of the tag length field, and an 8-byte tag
 * key, 8 bytes being the key size CryptoUtils' DES needs.
 */
package com.dravaria.link.io;

/**
 * A file of the app, named by its plain path, whose sandbox copy IESFileOutputStream writes.
 */
public class IESFile {
    /** The length of the sandbox mark, "iES_SandBox_eypt". */
    static final int magicLength = 16;
    /** The size of the tag length field, as NetUtils.intToBytes writes it. */
    static final int lengthFieldSize = 4;
    /** The 8-byte key of the sandbox tag. */
    static final byte[] SECRET_KEY = "iES#tag8".getBytes();

    final String path;
    String domainName;

    public IESFile(String path) {
        this.path = path;
    }
}
