/*
 * Covers IESSandboxUtils against a Robolectric application whose VPN provider serves an OU, a
 * two-key chain and a current key index. Saving, uploading and encrypting follow one rule: plain
 * input is encrypted, while input already recognised as sandbox data is kept byte for byte. The
 * tests also cover browsing and the 950x error codes. Keys are cached in a static field, so setUp
 * clears it before each test.
 */
package com.dravaria.link.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dravaria.link.IESException;
import com.dravaria.link.IESSDK;
import com.dravaria.link.stubs.VpnClientProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IESSandboxUtilsTest {
    /**
     * The two keys have different algorithms, so a test can switch the current index and check
     * that data made under either key still decrypts.
     */
    static final String KEY_CHAIN = "<KeyChain>"
            + "<Key><Index>1</Index><Algorithm>AES128</Algorithm><Value>first-key</Value></Key>"
            + "<Key><Index>2</Index><Algorithm>AES256</Algorithm><Value>second-key</Value></Key>"
            + "</KeyChain>";
    private static final String TEXT = "a plain text that the app keeps";

    private Context context;

    @Before
    public void setUp() throws Exception {
        // the keys are kept across calls; each test starts without them
        Field keys = IESSandboxUtils.class.getDeclaredField("sandboxKeys");
        keys.setAccessible(true);
        // Setting the field to null makes the next sandbox call read the keys served in the
        // current test.
        keys.set(null, null);
        context = RuntimeEnvironment.getApplication();
        IESSDK.init(context);
    }

    /**
     * The empty index and "2" give different ciphertexts for the same text, as
     * encryptThenDecryptGivesTheDataBackWithEitherKey asserts.
     */
    private void serveVpnClient(String currentIndex) {
        Robolectric.setupContentProvider(VpnClientProvider.class, VpnClientProvider.AUTHORITY);
        VpnClientProvider.serveSandboxKeys(context.getContentResolver(), "param-k8", "ou-sales",
                KEY_CHAIN, currentIndex);
    }

    /**
     * The path is built with sandboxPath, the same helper IESFileOutputStream writes to, so the
     * test reads exactly the stored bytes.
     */
    private static byte[] sandboxFile(String parent, String name) throws Exception {
        return Files.readAllBytes(new File(IESSandboxUtils.sandboxPath(parent, name)).toPath());
    }

    @Test
    public void saveDataEncryptsPlainDataAndCopiesEncryptedData() throws Exception {
        serveVpnClient("");
        IESSandboxUtils.saveAsSandbox("/docs/a.txt", TEXT.getBytes());

        byte[] saved = sandboxFile("/docs", "a.txt");
        // isEncrypted takes a String, so the saved bytes are converted first.
        assertTrue(IESSandboxUtils.isEncrypted(new String(saved)));
        assertEquals(TEXT, IESSandboxUtils.sandboxDecrypt(saved));

        // Saving bytes that are already sandbox data copies them unchanged rather than encrypting
        // them again, and the following assertion checks the copy byte for byte.
        IESSandboxUtils.saveAsSandbox("/new/b.txt", saved);
        assertArrayEquals(saved, sandboxFile("/new", "b.txt"));
    }

    @Test
    public void saveStreamEncryptsPlainDataAndCopiesEncryptedData() throws Exception {
        serveVpnClient("");
        IESSandboxUtils.saveAsSandbox("/docs/a.txt", new ByteArrayInputStream(TEXT.getBytes()));

        byte[] saved = sandboxFile("/docs", "a.txt");
        assertEquals(TEXT, IESSandboxUtils.sandboxDecrypt(saved));

        IESSandboxUtils.saveAsSandbox("/new/b.txt", new ByteArrayInputStream(saved));
        assertArrayEquals(saved, sandboxFile("/new", "b.txt"));

        // The 5-byte input is shorter than the 16-byte IESFile.magicLength, and it is still stored
        // encrypted and decrypts back.
        IESSandboxUtils.saveAsSandbox("/docs/c.txt", new ByteArrayInputStream("short".getBytes()));
        assertEquals("short", IESSandboxUtils.sandboxDecrypt(sandboxFile("/docs", "c.txt")));
    }

    @Test
    public void uploadFileEncryptsPlainFileAndKeepsEncryptedFile() throws Exception {
        serveVpnClient("");
        File plain = new File(context.getFilesDir(), "plain.txt");
        Files.write(plain.toPath(), TEXT.getBytes());

        // For a plain file, uploadFile returns ciphertext, and the next assertion shows that it
        // writes no sandbox copy.
        byte[] upload = IESSandboxUtils.uploadFile(plain.getPath());
        assertEquals(TEXT, IESSandboxUtils.sandboxDecrypt(upload));
        assertFalse(new File(IESSandboxUtils.sandboxPath(plain.getParent(), "plain.txt")).exists());

        File encrypted = new File(context.getFilesDir(), "encrypted.txt");
        Files.write(encrypted.toPath(), upload);
        // A file that already holds sandbox data is returned exactly as stored.
        assertArrayEquals(upload, IESSandboxUtils.uploadFile(encrypted.getPath()));
    }

    @Test
    public void encryptThenDecryptGivesTheDataBackWithEitherKey() throws Exception {
        serveVpnClient("");
        byte[] first = IESSandboxUtils.sandboxEncrypt(TEXT);
        assertTrue(IESSandboxUtils.isEncrypted(new String(first)));
        assertFalse(IESSandboxUtils.isEncrypted(TEXT));
        assertEquals(TEXT, IESSandboxUtils.sandboxDecrypt(first));

        // Calling setUp again drops the cached keys; otherwise the keys read for the empty index
        // would be reused within the SandboxKeys lifetime, and index "2" would never be read.
        setUp();
        serveVpnClient("2");
        byte[] second = IESSandboxUtils.sandboxEncrypt(TEXT);
        // The same text under a different current index gives different bytes.
        assertFalse(Arrays.equals(first, second));
        assertEquals(TEXT, IESSandboxUtils.sandboxDecrypt(second));
        // Output made before the switch still decrypts, so decryption is not tied to the current
        // index alone.
        assertEquals(TEXT, IESSandboxUtils.sandboxDecrypt(first));
    }

    @Test
    public void browseListsParentsAndNamesOfSavedFiles() throws Exception {
        serveVpnClient("");
        IESSandboxUtils.saveAsSandbox("/docs/a.txt", TEXT.getBytes());
        IESSandboxUtils.saveAsSandbox("/docs/b.txt", TEXT.getBytes());

        // Two files under one parent give a single entry, and list returns it as the plain parent
        // path.
        assertArrayEquals(new String[] {"/docs"}, IESSandboxUtils.list());
        String[] names = IESSandboxUtils.listFile("/docs");
        // The test does not rely on the order of listFile, so it sorts the names first.
        Arrays.sort(names);
        assertArrayEquals(new String[] {"a.txt", "b.txt"}, names);
        assertTrue(IESSandboxUtils.isSandBoxFile("/docs/a.txt"));
        assertFalse(IESSandboxUtils.isSandBoxFile("/docs/c.txt"));
    }

    @Test
    public void sandboxErrors() throws Exception {
        // No provider has been registered yet, so reading the keys fails with 9502.
        assertEquals(9502, assertThrows(IESException.class,
                () -> IESSandboxUtils.sandboxEncrypt(TEXT)).getCode());

        serveVpnClient("");
        // Plain bytes are not sandbox data, so decrypting them gives 9503.
        assertEquals(9503, assertThrows(IESException.class,
                () -> IESSandboxUtils.sandboxDecrypt(TEXT.getBytes())).getCode());
        // A path with no folder part gives 9501.
        assertEquals(9501, assertThrows(IESException.class,
                () -> IESSandboxUtils.isSandBoxFile("no-folder.txt")).getCode());
    }
}
