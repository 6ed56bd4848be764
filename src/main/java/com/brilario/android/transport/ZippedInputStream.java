/*
 * Copies all of the source stream into a temporary file, opens that file as a zip archive, moves
 * forward to the entry named "data.xml", and then serves every read from that entry alone. The
 * constructor does all the copying and searching before it returns, and it deletes the temp file
 * on any failure. close deletes the temp file after closing the streams. The source stream is only
 * read here and is never closed.
 */
package com.brilario.android.transport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Преобразует поток, данные которого хранятся в zip, в поток данных data.xml
 */
public class ZippedInputStream extends InputStream {

    private static final String TEMP_HOME = "/data/data/com.brilario.mt/tmp";

    private InputStream inputStream = null;
    private File tempFile;
    private ZipInputStream zipInputStream;

    public ZippedInputStream(InputStream is) throws IOException {
        byte[] buf = new byte[4096];

        File tmpHome = new File(TEMP_HOME);
        if (!tmpHome.exists()) {
            tmpHome.mkdirs();
        }

        // The file name joins the current time in milliseconds with the thread id, so two threads
        // that start in the same millisecond still get different files.
        tempFile = new File(tmpHome, new Date().getTime() + "_" + Thread.currentThread().getId() + ".tmp");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tempFile);
            int count;
            while (true) {
                // Interruption is checked before each chunk of up to 4096 bytes, and any partly
                // written file is removed.
                if (Thread.currentThread().isInterrupted()) {
                    fos.close();
                    tempFile.delete();
                    throw new InterruptedIOException();
                }
                count = is.read(buf);
                // A read that returns -1 at end of stream ends the copy.
                if (count <= 0) {
                    break;
                }
                fos.write(buf, 0, count);
            }
        } catch (IOException e) {
            // The partly written file is closed and deleted before the error is rethrown.
            if (fos != null) {
                fos.close();
            }
            tempFile.delete();
            throw e;
        }
        fos.close();

        inputStream = new FileInputStream(tempFile);
        zipInputStream = new ZipInputStream(inputStream);
        try {
            while (true) {
                // Entries are checked one after another; the first whose full name is exactly
                // "data.xml" stops the loop, which leaves the stream at the start of that entry's
                // data.
                ZipEntry ze = zipInputStream.getNextEntry();
                if (ze == null) {
                    throw new IOException("File data.xml does not found");
                }
                if (ze.getName().equals("data.xml")) {
                    break;
                }
            }
        } catch (IOException e) {
            // Closing the zip stream also closes the file stream under it, so the temp file can
            // then be deleted.
            zipInputStream.close();
            tempFile.delete();
            throw e;
        }
    }

    @Override
    public int read() throws IOException {
        // Only this single-byte read checks for interruption; the other read methods pass straight
        // through to the zip stream.
        if (Thread.currentThread().isInterrupted()) {
            close();
            throw new InterruptedIOException();
        }
        return zipInputStream.read();
    }

    @Override
    public int read(byte[] buf) throws IOException {
        // Returns -1 at the end of the data.xml entry, because ZipInputStream reports end of data
        // for each entry separately.
        return zipInputStream.read(buf);
    }

    @Override
    public int read(byte[] buf, int offset, int count) throws IOException {
        return zipInputStream.read(buf, offset, count);
    }

    @Override
    public long skip(long count) throws IOException {
        return zipInputStream.skip(count);
    }

    @Override
    public int available() throws IOException {
        // ZipInputStream returns 1 until the current entry is used up and 0 after that, not a byte
        // count.
        return zipInputStream.available();
    }

    @Override
    public void reset() throws IOException {
        // ZipInputStream does not support mark, so this call throws IOException.
        zipInputStream.reset();
    }

    @Override
    public void close() throws IOException {
        // Both streams are closed before the file is deleted, so that no open handle is left on
        // the temp file.
        super.close();
        zipInputStream.close();
        inputStream.close();
        tempFile.delete();
    }
}
