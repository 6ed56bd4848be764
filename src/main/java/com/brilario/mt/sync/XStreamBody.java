package com.brilario.mt.sync;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * A request body that XStream writes straight into the connection as UTF-8 XML, so a document with
 * large attachments is never held whole in memory.
 */
public class XStreamBody {

    private final Object object;
    private final XStream xs;
    private long size = 0;

    public XStreamBody(Object object, XStream xs) {
        this.object = object;
        this.xs = xs;
    }

    /**
     * Writes the XML declaration and the object; the stream is left open.
     */
    public void writeTo(OutputStream out) throws IOException {
        final long[] count = {0};
        Writer w = new OutputStreamWriter(new FilterOutputStream(out) {
            @Override
            public void write(int b) throws IOException {
                out.write(b);
                count[0]++;
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                count[0] += len;
            }
        }, "UTF-8");
        try {
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            xs.toXML(object, w);
        } catch (XStreamException e) {
            throw new IOException(e.getMessage(), e);
        }
        w.flush();
        size = count[0];
    }

    /**
     * Bytes written by the last writeTo.
     */
    public long getSize() {
        return size;
    }
}
