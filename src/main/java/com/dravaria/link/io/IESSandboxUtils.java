/*
 * Encrypts strings into a self-describing sandbox format and stores data under a per-app sandbox
 * directory on external storage. Key material is loaded lazily from a content provider:
 * ensureInitialized fills the shared static sandboxKeys and sandboxTag, which sandboxEncrypt and
 * sandboxDecrypt then read, and it requires the SDK to be initialized first. The encrypted layout
 * is the mark bytes, a length field, an encrypted tag naming the key index, a four-byte remainder
 * field, then AES/ECB ciphertext. The save and upload helpers check the leading mark to decide
 * whether bytes are copied as they are into the sandbox path or encrypted through
 * IESFileOutputStream.
 */
package com.dravaria.link.io;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.dravaria.link.ErrorLogger;
import com.dravaria.link.IESException;
import com.dravaria.link.IESSDK;
import com.dravaria.link.NetUtils;
import com.dravaria.link.util.CryptoUtils;
import com.dravaria.link.util.EncodingUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class IESSandboxUtils {
    /**
     * Compared against the first IESFile.magicLength bytes of any data to tell sandbox-encrypted
     * content from plain content.
     */
    private static final String SANDBOX_ENCRYPTED_MARK = "iES_SandBox_eypt";
    /**
     * Encrypted tag written into every ciphertext; always rebuilt together with sandboxKeys so its
     * key index matches the key in use.
     */
    private static String sandboxTag;
    /**
     * Cached key set shared by all calls; replaced when it is null or reports itself expired.
     */
    private static SandboxKeys sandboxKeys;

    /**
     * 生成沙箱标签
     * 沙箱标签包含：用户名、域名、ou(机构)名、配置的加密时用的的Key的索引
     *
     * @param sandboxKey 沙箱KEY信息
     */
    private static String buildTag(SandboxKeys sandboxKey) throws IESException {
        // The tag is an XML fragment with UserName, DomainName, OUName and KeyIndex elements;
        // failed user or domain lookups leave those elements empty, but a missing OU name or key
        // index aborts with error 9505.
        StringBuffer tag = new StringBuffer();
        // 用户名
        tag.append("<tag>").append("<UserName>");
        // A failure here only leaves UserName empty, because the tag is still usable for
        // decryption without it.
        try {
            tag.append(IESSDK.getUserName());
        } catch (IESException e) {
        }
        // 域名
        tag.append("</UserName>").append("<DomainName>");
        try {
            tag.append(IESSDK.getDomain());
        } catch (IESException e) {
        }
        // ou名
        tag.append("</DomainName>").append("<OUName>");
        String ouName = sandboxKey.getOuName();
        if (TextUtils.isEmpty(ouName)) {
            throw new IESException(9505);
        }
        tag.append(ouName);
        // keyIndex
        tag.append("</OUName>").append("<KeyIndex>");
        String keyIndex = sandboxKey.getKeyIndex();
        if (TextUtils.isEmpty(keyIndex)) {
            throw new IESException(9505);
        }
        // The key index is encrypted on its own before the whole tag is encrypted with
        // IESFile.SECRET_KEY, so parseKeyIndex has to decrypt twice to read it back.
        tag.append(new String(CryptoUtils.encrypt(keyIndex, "srv&cu14".getBytes())));
        tag.append("</KeyIndex>").append("</tag>");
        return new String(CryptoUtils.encrypt(tag.toString(), IESFile.SECRET_KEY));
    }

    /**
     * 检测是否初始化
     *
     * @throws IESException 未初始化
     */
    private static void ensureInitialized() throws IESException {
        // Error 51 means the SDK is not initialized; no key loading is attempted in that case.
        if (!IESSDK.isIesInit()) {
            throw new IESException(51);
        }

        if (sandboxKeys == null || sandboxKeys.isExpired()) {
            // Keys and tag are refreshed in this order because buildTag reads the ou name and key
            // index from the newly loaded keys.
            sandboxKeys = loadKeyChain();
            sandboxTag = buildTag(sandboxKeys);
        }
    }

    /**
     * 写文件
     *
     * @param path 写入的路径
     * @param data 写入的数据
     */
    public static void saveAsSandbox(final String path, final byte[] data) {
        try {
            // Null or empty data writes nothing, and no sandbox file is created.
            if (data == null || data.length == 0)
                return;

            byte[] magic = new byte[IESFile.magicLength];
            // Data shorter than magicLength leaves the rest of magic as zero bytes, so the
            // comparison fails and the data is treated as plain.
            System.arraycopy(data, 0, magic, 0, Math.min(data.length, IESFile.magicLength));
            // Already-encrypted data is copied byte for byte to the sandbox path, so it is never
            // encrypted a second time.
            if (SANDBOX_ENCRYPTED_MARK.equals(new String(magic))) {// 是iES沙箱加密过的文件
                FileOutputStream fileOutputStream = null;
                try {
                    // The sandbox path puts the encoded parent directory in one folder, which may
                    // not exist yet.
                    new File(sandboxPath(parentPath(path), fileName(path))).getParentFile().mkdirs();
                    fileOutputStream = new FileOutputStream(sandboxPath(parentPath(path), fileName(path)));
                    fileOutputStream.write(data);
                    fileOutputStream.flush();

                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                } finally {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                }
            } else {// 不是iES沙箱加密过的文件
                // Plain data is encrypted by IESFileOutputStream on its way to the file.
                IESFile iesFile = new IESFile(path);
                IESFileOutputStream iesFOS = null;

                try {
                    iesFOS = new IESFileOutputStream(iesFile);
                    iesFOS.write(data);
                    iesFOS.flush();

                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                } finally {
                    if (iesFOS != null) {
                        iesFOS.close();
                    }
                }
            }
        } catch (Exception ex) {
            // Every failure, including error 9501 for a path without a separator, is only logged;
            // the caller gets no signal that nothing was written.
            ErrorLogger.logException(ex);
        }
    }

    /**
     * 写文件
     *
     * @param path  写入的路径
     * @param input 写入的流
     */
    public static void saveAsSandbox(final String path, final InputStream input) {
        try {
            byte[] magic = new byte[IESFile.magicLength];
            int magicRead = input.read(magic);
            // An empty stream writes nothing.
            if (magicRead == -1)
                return;

            if (SANDBOX_ENCRYPTED_MARK.equals(new String(magic))) {// 是iES沙箱加密过的文件
                FileOutputStream fileOutputStream = null;
                try {
                    new File(sandboxPath(parentPath(path), fileName(path))).getParentFile().mkdirs();
                    fileOutputStream = new FileOutputStream(sandboxPath(parentPath(path), fileName(path)));
                    // Only the magicRead bytes actually read are forwarded, so a short first read
                    // does not add zero bytes to the output.
                    fileOutputStream.write(magic, 0, magicRead);
                    fileOutputStream.flush();

                    // Copies the rest in 2 KB chunks, flushing after each one.
                    byte[] buff = new byte[1024 * 2];
                    int len = 0;
                    while ((len = input.read(buff)) != -1) {
                        fileOutputStream.write(buff, 0, len);
                        fileOutputStream.flush();
                    }
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                } finally {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                }
            } else {// 不是iES沙箱加密过的文件
                IESFile iesFile = new IESFile(path);
                IESFileOutputStream iesFOS = null;
                try {
                    iesFOS = new IESFileOutputStream(iesFile);
                    iesFOS.write(magic, 0, magicRead);
                    iesFOS.flush();

                    byte[] buff = new byte[1024 * 2];
                    int len = 0;
                    while ((len = input.read(buff)) != -1) {
                        iesFOS.write(buff, 0, len);
                        iesFOS.flush();
                    }
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                } finally {
                    if (iesFOS != null) {
                        iesFOS.close();
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } finally {
            // The input is always closed here, whatever the outcome, so callers must not reuse the
            // stream.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * 读文件
     *
     * @param path 文件路径
     * @return 返回文件字节数组
     */
    public static byte[] uploadFile(String path) {
        // Returns the content in sandbox-encrypted form for upload: encrypted files are read
        // whole, while plain files are first encrypted into a temporary sandbox copy that is read
        // back and then deleted. Returns null when the path does not exist or any step fails.
        FileInputStream fileInputStream = null;
        FileInputStream fileInput = null;
        RandomAccessFile randomAccessFile = null;
        byte[] fileBytes = null;
        File sandboxFile = new File(path);
        if (sandboxFile.exists()) {
            File sandboxCopy = null;
            try {
                randomAccessFile = new RandomAccessFile(sandboxFile, "r");
                byte[] magic = new byte[IESFile.magicLength];
                // Only the leading mark is read here; the full content is read by a separate
                // stream opened on the same file.
                randomAccessFile.read(magic);
                if (SANDBOX_ENCRYPTED_MARK.equals(new String(magic))) {
                    fileInputStream = new FileInputStream(sandboxFile);
                    // available() is used as the file length, so the whole file is read in one
                    // call.
                    int byteSize = fileInputStream.available();
                    fileBytes = new byte[byteSize];
                    fileInputStream.read(fileBytes);
                } else { //明文文件，拷贝到沙箱再次上传
                    fileInputStream = new FileInputStream(sandboxFile);
                    int plainSize = fileInputStream.available();
                    byte[] plainBytes = new byte[plainSize];
                    fileInputStream.read(plainBytes);
                    IESFile iesFile = new IESFile(path);
                    IESFileOutputStream iesFOS = new IESFileOutputStream(iesFile);
                    iesFOS.write(plainBytes);
                    iesFOS.flush();
                    iesFOS.close();
                    // The encrypted copy is read back from the sandbox path derived from the same
                    // path that IESFile was given.
                    sandboxCopy = new File(sandboxPath(parentPath(path), fileName(path)));
                    fileInput = new FileInputStream(sandboxCopy);
                    int copySize = fileInput.available();
                    fileBytes = new byte[copySize];
                    fileInput.read(fileBytes);
                }
            } catch (FileNotFoundException e) {
                ErrorLogger.logException(e);
            } catch (IOException e) {
                ErrorLogger.logException(e);
            } catch (Exception e) {
                ErrorLogger.logException(e);
            } finally {
                if (randomAccessFile != null) {
                    try {
                        randomAccessFile.close();
                    } catch (IOException e) {
                        ErrorLogger.logException(e);
                    }
                }
                if (fileInput != null) {
                    try {
                        fileInput.close();
                    } catch (IOException e) {
                        ErrorLogger.logException(e);
                    }
                }
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        ErrorLogger.logException(e);
                    }
                }
                // 只有明文文件会生成沙箱副本
                if (sandboxCopy != null) {
                    sandboxCopy.delete();
                }
            }

        }
        return fileBytes;

    }

    /**
     * Writes the mark, the tag length, the tag, the plaintext character count modulo 16 (37
     * characters give 5), then the AES ciphertext under the current key. Throws error 51 when the
     * SDK is not initialized, or 9502 when keys cannot be loaded.
     */
    public static byte[] sandboxEncrypt(String data) throws IESException {
        ensureInitialized();

        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            // 写入魔法
            out.write(SANDBOX_ENCRYPTED_MARK.getBytes());
            // 写入沙箱标签长度
            out.write(NetUtils.intToBytes(sandboxTag.length()));
            // 写入沙箱标签
            out.write(sandboxTag.getBytes());
            // 写入密文余数
            out.write(NetUtils.intToBytes(data.length() % 16));
            // 写入密文
            KeyEntry keyEntry = (KeyEntry) sandboxKeys.getKeyChain().get(sandboxKeys.getKeyIndex());
            String key = keyEntry.key;
            String algorithm = keyEntry.algorithm;
            // Fits the key to the size named by the algorithm, for example 16 characters for
            // AES128.
            key = padKey(key, algorithm);
            out.write(aesEncrypt(data, key.getBytes()));

            return out.toByteArray();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }

        // Reached only after an exception, for example when aesEncrypt returned null and writing
        // it failed; the caller then receives the unencrypted bytes, without the mark.
        return data.getBytes();
    }

    /**
     * Reverses sandboxEncrypt: it checks the mark, reads the tag to learn which key index was
     * used, and decrypts the trailing ciphertext with that key. Throws error 9503 for a missing
     * mark and 9502 for an unknown key index; input shorter than the header makes the array copies
     * throw.
     */
    public static String sandboxDecrypt(byte[] encrypt) throws IESException {
        ensureInitialized();

        // 取得魔法数
        byte[] magic = new byte[IESFile.magicLength];
        System.arraycopy(encrypt, 0, magic, 0, IESFile.magicLength);
        // 检查魔法数
        if (!SANDBOX_ENCRYPTED_MARK.equals(new String(magic))) {
            throw new IESException(9503);
        }

        // 取得文件KEY信息(tag)的长度
        byte[] tagLength = new byte[IESFile.lengthFieldSize];
        System.arraycopy(encrypt, IESFile.magicLength, tagLength, 0, IESFile.lengthFieldSize);
        // 取得文件KEY信息
        byte[] tag = new byte[NetUtils.bytesToInt(tagLength)];
        System.arraycopy(encrypt, IESFile.magicLength + IESFile.lengthFieldSize, tag, 0, tag.length);
        // The key index comes from the data itself, so content encrypted under an older index
        // still decrypts as long as that index remains in the loaded key chain.
        String keyIndex = parseKeyIndex(CryptoUtils.decrypt(tag, IESFile.SECRET_KEY));

        KeyEntry keyEntry = (KeyEntry) sandboxKeys.getKeyChain().get(keyIndex);
        if (keyEntry == null) {
            throw new IESException(9502);
        }

        String key = keyEntry.key;
        String algorithm = keyEntry.algorithm;

        // 取得加密内容
        byte[] encryptedData = new byte[encrypt.length - IESFile.magicLength - IESFile.lengthFieldSize - tag.length - 4];
        System.arraycopy(encrypt, encrypt.length - encryptedData.length, encryptedData, 0, encryptedData.length);
        // 打补丁
        key = padKey(key, algorithm);
        return aesDecrypt(encryptedData, key.getBytes());
    }

    /**
     * Only the string prefix is checked, so keys are never loaded here and a plain string that
     * happens to start with the mark also returns true.
     */
    public static boolean isEncrypted(String data) throws IESException {
        if (!IESSDK.isIesInit()) {
            throw new IESException(51);
        }
        return data.startsWith(SANDBOX_ENCRYPTED_MARK);
    }

    /**
     * Extracts the KeyIndex element from the decrypted tag and decrypts its value; returns null on
     * any parse or decryption error. The handler writes the domain into the throwaway IESFile it
     * is given.
     */
    private static String parseKeyIndex(String xml) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            KeyIndexHandler keyIndexHandler = new KeyIndexHandler(new IESFile(null));
            InputSource inputSource = new InputSource();
            inputSource.setCharacterStream(new StringReader(xml));
            SAXParser parser = factory.newSAXParser();
            parser.parse(inputSource, keyIndexHandler);

            return CryptoUtils.decrypt(keyIndexHandler.getKeyIndex().getBytes(), "srv&cu14".getBytes());
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

        return null;
    }

    /**
     * Returns the map built by KeyChainHandler, or null when parsing fails; the failure is only
     * logged.
     */
    private static Map parseKeyChain(String xml) throws IESException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            KeyChainHandler keyChainHandler = new KeyChainHandler();
            InputSource inputSource = new InputSource();
            inputSource.setCharacterStream(new StringReader(xml));
            SAXParser parser = factory.newSAXParser();
            parser.parse(inputSource, keyChainHandler);

            return keyChainHandler.getKeyChain();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

        return null;
    }

    /**
     * Converts an algorithm like "AES256" to a size of 256 / 8 = 32 characters; a 10-character key
     * is kept and followed by 22 NUL characters, and a longer key is cut off. Any non-AES name or
     * non-numeric suffix throws error 9502.
     */
    static String padKey(String key, String algorithm) throws IESException {
        if (algorithm.startsWith("AES")) {
            try {
                int keySize = Integer.parseInt(algorithm.substring(3)) / 8;

                char[] keyBytes = key.toCharArray(); // 现在的Key
                char[] kb = new char[keySize]; // 修复后的Key
                for (int i = 0; i < kb.length; i++) {
                    kb[i] = 0;
                }

                System.arraycopy(keyBytes, 0, kb, 0, keySize > keyBytes.length ? keyBytes.length : keySize);

                return new String(kb);
            } catch (Exception e) {
            }
        }

        throw new IESException(9502, "not support algorithm : " + algorithm);
    }

    /**
     * AES加密
     *
     * @param data 数据明文
     * @param key  密钥
     * @return 返回密文
     */
    private static byte[] aesEncrypt(String data, byte[] key) {
        // Returns null when the cipher cannot be set up or encryption fails; sandboxEncrypt then
        // fails on the null write and falls back to returning the plain bytes.
        Cipher cipher = null;
        byte[] enc = null;

        try {
            SecretKeySpec sks = new SecretKeySpec(key, "AES");
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, sks);
        } catch (Exception e) {
            return enc;
        }

        try {
            enc = cipher.doFinal(data.getBytes());
        } catch (Exception e) {
        }

        return enc;
    }

    /**
     * AES解密
     *
     * @param data 数据密文
     * @param key  密钥
     * @return 返回明文
     */
    private static String aesDecrypt(byte[] data, byte[] key) {
        // Returns null on any failure, for example a padding error when the key does not match the
        // one used for encryption.
        Cipher cipher;
        try {
            SecretKeySpec sks = new SecretKeySpec(key, "AES");
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, sks);

        } catch (Throwable t) {
            return null;
        }

        String dec = null;
        try {
            byte[] decrypt = cipher.doFinal(data);
            if (decrypt != null) {
                dec = new String(decrypt);
            }
        } catch (Exception e) {
            return null;
        }

        return dec;
    }

    /**
     * Reads one provider row holding the encrypted key chain, the OU name and an optional current
     * index. The chain is decrypted twice, first with the key from fetchParamKey and then with the
     * fixed literal key, before parsing. Any failure, including a null or empty cursor, ends in
     * error 9502.
     */
    private static SandboxKeys loadKeyChain() throws IESException {
        Uri uri = Uri.parse("content://com.inode.provider.SslvpnProvider/sandboxManager");
        ContentResolver contentResolver = IESSDK.getContext().getContentResolver();
        Cursor cursor = null;

        try {
            cursor = contentResolver.query(uri, null, null, null, null);
            if (!cursor.moveToFirst()) {
                ErrorLogger.logMessage("cursor.moveToFirst() failed.");
                throw new IESException(9502);
            }

            int columnIndex = cursor.getColumnIndex("BoxKeyChain");
            String boxKeyChain = cursor.getString(columnIndex);
            columnIndex = cursor.getColumnIndex("OUName");
            String ouName = cursor.getString(columnIndex);

            boxKeyChain = CryptoUtils.decrypt(CryptoUtils.decrypt(boxKeyChain.getBytes(), fetchParamKey()).getBytes(), "srv&cu14".getBytes());
            Map keyChain = parseKeyChain(boxKeyChain);

            String keyIndex = null;
            // An empty CurrentIndex falls back to the first key in the map's iteration order.
            if (TextUtils.isEmpty(keyIndex = cursor.getString(cursor.getColumnIndex("CurrentIndex")))) {
                Set keySet = keyChain.keySet();
                String[] keys = new String[keySet.size()];
                keySet.toArray(keys);
                keyIndex = keys[0];
            } else {
                keyIndex = CryptoUtils.decrypt(keyIndex.getBytes(), "srv&cu14".getBytes());
            }

            return new SandboxKeys(ouName, keyIndex, keyChain);
        } catch (Exception e) {
            ErrorLogger.logException(e);
            throw new IESException(9502);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Fetches the VALUE column of the param_file_key row and decodes it into the key bytes for the
     * outer key chain layer; any failure ends in error 9502.
     */
    private static byte[] fetchParamKey() throws IESException {
        Uri paramUri = Uri.parse("content://com.inode.provider.SslvpnProvider/inodeparam");
        Uri paramFileKeyUri = Uri.withAppendedPath(paramUri, "param_file_key");
        ContentResolver contentResolver = IESSDK.getContext().getContentResolver();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(paramFileKeyUri, null, null, null, null);
            if (!cursor.moveToFirst()) {
                ErrorLogger.logMessage("cursor.moveToFirst() failed.");
                throw new IESException(9502);
            }

            int columnIndex = cursor.getColumnIndex("VALUE");
            String paramFileKey = cursor.getString(columnIndex);
            return CryptoUtils.decode(paramFileKey).getBytes();
        } catch (Exception e) {
            ErrorLogger.logException(e);
            throw new IESException(9502);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Builds the same layout as sandboxPath but under an extra "tmp" folder.
     */
    static String tmpPath(String parentPath, String name) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (!path.endsWith(File.separator)) {
            path = path + File.separator;
        }
        // The whole parent path is encoded into one folder name, so "/a/b/c.txt" becomes the
        // folder encode("/a/b") holding "c.txt", and nested directories are flattened.
        path = path + "iES" + File.separator + "file" + File.separator + "tmp" + File.separator + "com.dravaria" + File.separator + new String(EncodingUtils.encode(parentPath.getBytes())) + File.separator + name;
        return path;
    }

    /**
     * All sandbox files live one level below the app folder: the encoded parent directory, then
     * the plain file name.
     */
    static String sandboxPath(String parentPath, String name) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (!path.endsWith(File.separator)) {
            path = path + File.separator;
        }

        path = path + "iES" + File.separator + "file" + File.separator + "com.dravaria" + File.separator + new String(EncodingUtils.encode(parentPath.getBytes())) + File.separator + name;

        return path;
    }

    /**
     * Returns everything before the last separator: "/a/b.txt" gives "/a" and "/b.txt" gives "".
     * Throws error 9501 for an empty path or one with no separator.
     */
    static String parentPath(String path) throws IESException {
        if (TextUtils.isEmpty(path)) {
            throw new IESException(9501);
        }

        int idx = path.lastIndexOf(File.separatorChar);
        if (idx != -1) {
            return path.substring(0, idx);
        }

        throw new IESException(9501);
    }

    /**
     * Returns everything after the last separator, so "/a/" gives ""; the same inputs as
     * parentPath throw error 9501.
     */
    static String fileName(String path) throws IESException {
        if (TextUtils.isEmpty(path)) {
            throw new IESException(9501);
        }

        int idx = path.lastIndexOf(File.separatorChar);
        if (idx != -1) {
            return path.substring(idx + 1);
        }

        throw new IESException(9501);
    }

    /**
     * 列出沙箱目录下的文件/空目录
     */
    public static String[] list() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (!path.endsWith(File.separator)) {
            path = path + File.separator;
        }
        path = path + "iES" + File.separator + "file" + File.separator + "com.dravaria";

        File dir = new File(path);
        String[] files = dir.list();
        String[] fileList = new String[files != null ? files.length : 0];
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                fileList[i] = new String(EncodingUtils.decode(files[i].getBytes()));
            }
            return fileList;
        } else {
            return fileList;
        }
    }

    /**
     * 判断是否是沙箱文件
     */
    public static boolean isSandBoxFile(String path) throws IESException {
        boolean sandbox = false;
        File file = new File(sandboxPath(parentPath(path), fileName(path)));
        if (!file.exists()) {
            return sandbox;
        }
        RandomAccessFile randomAccessFile = null;
        try {
            randomAccessFile = new RandomAccessFile(file, "r");
            byte[] magic = new byte[IESFile.magicLength];
            randomAccessFile.read(magic);
            if (SANDBOX_ENCRYPTED_MARK.equals(new String(magic))) {// 是iES沙箱加密过的文件
                sandbox = true;
            }
        } catch (FileNotFoundException e) {// 没有找到文件
        } catch (IOException e) {
        } finally {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                }
            }
        }
        return sandbox;
    }

    /**
     * 列出沙箱文件(路径为沙箱文件夹的第二层)
     */
    public static String[] listFile(String parentPath) {
        // 取的沙箱路径
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        File file = new File(path + File.separator + "iES" + File.separator + "file" + File.separator + "com.dravaria" + File.separator + new String(EncodingUtils.encode(parentPath.getBytes())));
        if (file.exists()) {
            return file.list();
        }
        return null;
    }
}
