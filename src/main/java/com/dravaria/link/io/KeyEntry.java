/*
 * An immutable pair of a key value and its algorithm name, built by KeyChainHandler for each Key
 * element.
 */
package com.dravaria.link.io;

/**
 * One key of the sandbox key chain and its algorithm, "AES128" or "AES256".
 */
final class KeyEntry {
    final String key;
    final String algorithm;

    KeyEntry(String key, String algorithm) {
        this.key = key;
        this.algorithm = algorithm;
    }
}
