package com.brilario.mt.sync;

import android.util.Log;

import com.brilario.mt.MT;
import com.brilario.mt.dom.bind.BindAttachment;
import com.brilario.mt.entity.DocumentAttachment;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import org.kxml.generator.runtime.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;

/**
 * Writes a document's attachment with its file inside, for the upload of the document:
 * {@code <Attachment id="12" name="IMG_1.jpg" contentType="image/jpeg"
 * created="2024-05-02T10:15:00" md5="..." annotation="...">BASE64 OF THE FILE</Attachment>}.
 * annotation, contentType, created and md5 are left out when not set; a lost file gives an empty
 * element. The file is read and encoded piece by piece, so the body streams.
 */
public class XSAttachmentConverter implements Converter {

    // a multiple of 3, so the pieces' Base64 joins without padding in between
    private static final int PIECE = 3 * 16 * 1024;

    @Override
    public boolean canConvert(Class type) {
        return BindAttachment.class.equals(type);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        long id = ((BindAttachment) source).getInternalUid();
        DocumentAttachment a = MT.pm().find(DocumentAttachment.class, id);
        if (a == null) {
            throw new ConversionException("DocumentAttachment not found, id=" + id);
        }
        writer.addAttribute("id", Long.toString(id));
        writer.addAttribute("name", a.getImgName());
        attribute(writer, "contentType", a.getContentType());
        attribute(writer, "created", a.getCreated() != null
                ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(a.getCreated()) : null);
        attribute(writer, "md5", a.getMd5());
        attribute(writer, "annotation", a.getAnnotation());
        File file = new File(a.getImgPath() + a.getImgName());
        if (!file.exists()) {
            Log.w("ASSISTEX", "Attachment file not found: " + file);
            return;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[PIECE];
                int len;
                while ((len = fill(in, buf)) > 0) {
                    byte[] piece = buf;
                    if (len < buf.length) {
                        piece = new byte[len];
                        System.arraycopy(buf, 0, piece, 0, len);
                    }
                    writer.setValue(new String(Base64.encode(piece)));
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new ConversionException("Unable to read attachment " + file, e);
        }
    }

    private static void attribute(HierarchicalStreamWriter writer, String name, String value) {
        if (value != null) {
            writer.addAttribute(name, value);
        }
    }

    /**
     * Reads until the buffer is full or the stream ends, so only the last piece is short.
     */
    private static int fill(InputStream in, byte[] buf) throws IOException {
        int len = 0;
        int n;
        while (len < buf.length && (n = in.read(buf, len, buf.length - len)) > 0) {
            len += n;
        }
        return len;
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        return new BindAttachment(Long.parseLong(reader.getAttribute("id")));
    }
}
