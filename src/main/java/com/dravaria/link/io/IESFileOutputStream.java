/*
 * Buffers every written byte in memory and writes nothing to disk until close. Close encrypts the
 * whole buffer in one go and writes the result to the sandbox location built from the file's
 * parent path and file name. A stream that is never closed therefore leaves no file, and each
 * close rewrites the target with the full buffer.
 */
package com.dravaria.link.io;

import com.dravaria.link.IESException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the sandbox copy of an IESFile: the bytes are gathered, and on close they are encrypted
 * with IESSandboxUtils.sandboxEncrypt and written at the file's sandbox path.
 */
public class IESFileOutputStream extends OutputStream {
    private final IESFile file;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    public IESFileOutputStream(IESFile file) {
        this.file = file;
    }

    @Override
    public void write(int b) {
        data.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        data.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        try {
            // sandboxEncrypt takes text, so the buffer is turned into a String with the platform
            // default charset first.
            byte[] encrypted = IESSandboxUtils.sandboxEncrypt(new String(data.toByteArray()));
            File target = new File(IESSandboxUtils.sandboxPath(
                    IESSandboxUtils.parentPath(file.path), IESSandboxUtils.fileName(file.path)));
            // mkdirs creates this parent's sandbox folder on the first write; its result is
            // ignored, so an existing folder does not stop the write.
            target.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(target)) {
                out.write(encrypted);
            }
        } catch (IESException e) {
            // An IESException, for example code 51 before init or 9502 without the key provider,
            // is wrapped so that close keeps the IOException signature of OutputStream.
            throw new IOException(e);
        }
    }
}
