package com.brilario.core.xsync.core;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.kxml2.wap.WbxmlSerializer;

/**
 * kxml2's WBXML serializer with string-table offsets counted in bytes.
 * <p>
 * kxml2 2.3.0 also registers the part of a string from its last space on, for reuse, at the
 * string's offset plus that space's character index. The string table is UTF-8, so after a
 * non-ASCII letter that offset points into the middle of the earlier string. Its table here
 * moves such an entry to the byte offset of the same part.
 */
public class ByteOffsetWbxmlSerializer extends WbxmlSerializer {

    public ByteOffsetWbxmlSerializer() {
        try {
            Field table = WbxmlSerializer.class.getDeclaredField("stringTable");
            table.setAccessible(true);
            table.set(this, new ByteOffsets());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** String table entries; a part of the string entered last is placed at its byte offset. */
    private static class ByteOffsets extends Hashtable<Object, Object> {
        private String last;
        private int lastOffset;

        @Override
        public synchronized Object put(Object key, Object value) {
            String s = (String) key;
            int offset = (Integer) value;
            int start = last == null ? -1 : last.length() - s.length();
            if (start >= 0 && last.endsWith(s) && offset == lastOffset + start) {
                offset = lastOffset + last.substring(0, start).getBytes(StandardCharsets.UTF_8).length;
            } else {
                last = s;
                lastOffset = offset;
            }
            return super.put(key, offset);
        }
    }
}
