/*
 * An immutable snapshot of the keys, stamped with the time it was built; a holder checks isExpired
 * to decide when to read the keys again.
 */
package com.dravaria.link.io;

import java.util.Map;

/**
 * The sandbox keys read from the VPN client: the OU name, the current key index and the key chain
 * (key index to KeyEntry). They expire after a while, so that they are read again.
 */
final class SandboxKeys {
    /**
     * 10 * 60 * 1000 = 600000 ms, that is, ten minutes.
     */
    private static final long LIFETIME_MS = 10 * 60 * 1000;

    private final String ouName;
    private final String keyIndex;
    private final Map keyChain;
    private final long loadedAt = System.currentTimeMillis();

    SandboxKeys(String ouName, String keyIndex, Map keyChain) {
        this.ouName = ouName;
        this.keyIndex = keyIndex;
        this.keyChain = keyChain;
    }

    String getOuName() {
        return ouName;
    }

    String getKeyIndex() {
        return keyIndex;
    }

    Map getKeyChain() {
        return keyChain;
    }

    boolean isExpired() {
        // The comparison is strictly greater, so a snapshot exactly 600000 ms old still counts as
        // valid.
        return System.currentTimeMillis() - loadedAt > LIFETIME_MS;
    }
}
