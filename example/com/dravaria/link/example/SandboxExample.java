/*
 * Runs the sandbox API end to end on a Robolectric application. The order of steps is required:
 * init must run before any SDK call, and the provider must be registered and loaded with keys
 * before the first sandbox call reads them. The example then stores a file in the sandbox, browses
 * it, encrypts a plain file for upload, and round-trips one string through sandboxEncrypt and
 * sandboxDecrypt.
 */
package com.dravaria.link.example;

import android.content.Context;

import com.dravaria.link.IESSDK;
import com.dravaria.link.io.IESSandboxUtils;
import com.dravaria.link.stubs.VpnClientProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The embedding app's part, under Robolectric: start the SDK, let the VPN client stand-in serve
 * two keys, then use the sandbox. Run it with: mvn -B -q test -Dtest=SandboxExample
 */
@RunWith(RobolectricTestRunner.class)
public class SandboxExample {

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        IESSDK.init(app);
        // Registering the provider under its authority makes the content resolver send the key
        // queries to it. Without it, sandbox calls throw IESException 9502, as
        // IESSandboxUtilsTest.sandboxErrors shows.
        Robolectric.setupContentProvider(VpnClientProvider.class, VpnClientProvider.AUTHORITY);
        // The chain holds the keys with Index 7 and Index 8, and the last argument names 8 as the
        // current key index.
        VpnClientProvider.serveSandboxKeys(app.getContentResolver(), "vpn-key1", "ou-finance",
                "<KeyChain><Key><Index>7</Index><Algorithm>AES128</Algorithm><Value>k7-2026</Value></Key>"
                        + "<Key><Index>8</Index><Algorithm>AES256</Algorithm><Value>k8-2026</Value></Key></KeyChain>",
                "8");

        IESSandboxUtils.saveAsSandbox("/docs/report.txt", "quarterly figures: 42".getBytes());
        System.out.println("sandbox folders: " + Arrays.toString(IESSandboxUtils.list()));
        System.out.println("files in /docs: " + Arrays.toString(IESSandboxUtils.listFile("/docs")));
        System.out.println("/docs/report.txt is in the sandbox: "
                + IESSandboxUtils.isSandBoxFile("/docs/report.txt"));

        File notes = new File(app.getFilesDir(), "notes.txt");
        Files.write(notes.toPath(), "meeting notes".getBytes());
        // For a plain file, uploadFile returns the encrypted bytes and writes no sandbox copy, so
        // isEncrypted is expected to print true.
        byte[] upload = IESSandboxUtils.uploadFile(notes.getPath());
        System.out.println("upload of notes.txt: " + upload.length + " bytes, encrypted: "
                + IESSandboxUtils.isEncrypted(new String(upload)));

        byte[] encrypted = IESSandboxUtils.sandboxEncrypt("a secret line");
        // 16 is IESFile.magicLength, the length of the sandbox mark, so this prints that many
        // leading bytes; output shorter than 16 bytes would make the String constructor throw.
        System.out.println("sandboxEncrypt: " + encrypted.length + " bytes, starting "
                + new String(encrypted, 0, 16));
        System.out.println("sandboxDecrypt: " + IESSandboxUtils.sandboxDecrypt(encrypted));
    }
}
