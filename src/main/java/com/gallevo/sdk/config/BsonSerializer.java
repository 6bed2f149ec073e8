package com.gallevo.sdk.config;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes maps as BSON documents (little-endian, as bsonspec.org lays them out), the form
 * SQSUploader sends each batch of data points in. A value may be a map (embedded document), a list
 * (array), a string, a boolean, null, a byte array (generic binary), an Integer, Short or Byte
 * (int32), a Long (int64) or a Float or Double (double).
 */
public final class BsonSerializer {
    public static final BsonSerializer INSTANCE = new BsonSerializer();

    private final Encoder encoder = new Encoder();

    private BsonSerializer() {
    }

    public Encoder getEncoder() {
        return encoder;
    }

    public static final class Encoder {
        private Encoder() {
        }

        /**
         * Writes the map as one document at the buffer's position and moves the position past it.
         * A buffer too small for it throws BufferOverflowException, a value of any other type
         * IllegalArgumentException.
         */
        public void serialize(ByteBuffer buffer, Map<String, Object> document) {
            // The caller's buffer is left in little-endian order after the call.
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            writeDocument(buffer, document);
        }

        private static void writeDocument(ByteBuffer buffer, Map<?, ?> document) {
            int start = buffer.position();
            // The document's size comes first; it is known only once the elements are written.
            buffer.putInt(0);
            for (Map.Entry<?, ?> entry : document.entrySet()) {
                // Keys of any type are written as String.valueOf, so a null key is written as
                // "null".
                writeElement(buffer, String.valueOf(entry.getKey()), entry.getValue());
            }
            buffer.put((byte) 0);
            // The absolute put leaves the position alone. The size counts its own 4 bytes, the
            // elements and the closing 0: an empty map is 5 bytes, 05 00 00 00 00.
            buffer.putInt(start, buffer.position() - start);
        }

        private static void writeElement(ByteBuffer buffer, String name, Object value) {
            if (value == null) {
                // Null has no value bytes, only the type and the name.
                writeName(buffer, 0x0A, name);
            } else if (value instanceof String) {
                writeName(buffer, 0x02, name);
                byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
                // The length includes the closing 0: "ab" is written as length 3, then 'a', 'b',
                // 0.
                buffer.putInt(bytes.length + 1);
                buffer.put(bytes);
                buffer.put((byte) 0);
            } else if (value instanceof Boolean) {
                writeName(buffer, 0x08, name);
                buffer.put((byte) ((Boolean) value ? 1 : 0));
            } else if (value instanceof Integer || value instanceof Short
                    || value instanceof Byte) {
                writeName(buffer, 0x10, name);
                // Short and Byte are widened to int32, so a reader gets them back as int32.
                buffer.putInt(((Number) value).intValue());
            } else if (value instanceof Long) {
                writeName(buffer, 0x12, name);
                buffer.putLong((Long) value);
            } else if (value instanceof Float || value instanceof Double) {
                writeName(buffer, 0x01, name);
                // A Float is widened to a double, so it reads back as a double.
                buffer.putDouble(((Number) value).doubleValue());
            } else if (value instanceof byte[]) {
                writeName(buffer, 0x05, name);
                buffer.putInt(((byte[]) value).length);
                // Subtype 0, generic binary, goes between the length and the bytes. The length
                // does not count it.
                buffer.put((byte) 0);
                buffer.put((byte[]) value);
            } else if (value instanceof Map) {
                writeName(buffer, 0x03, name);
                writeDocument(buffer, (Map<?, ?>) value);
            } else if (value instanceof List) {
                // An array is a document whose keys are the indexes "0", "1", ...
                List<?> list = (List<?>) value;
                Map<String, Object> elements = new LinkedHashMap<>();
                // For example, ["x", "y"] becomes {"0": "x", "1": "y"}.
                for (int i = 0; i < list.size(); i++) {
                    elements.put(String.valueOf(i), list.get(i));
                }
                writeName(buffer, 0x04, name);
                writeDocument(buffer, elements);
            } else {
                throw new IllegalArgumentException(
                        "Cannot write " + value.getClass().getName() + " as BSON");
            }
        }

        private static void writeName(ByteBuffer buffer, int type, String name) {
            buffer.put((byte) type);
            // A name is written as its UTF-8 bytes followed by a 0, with no length prefix.
            buffer.put(name.getBytes(StandardCharsets.UTF_8));
            buffer.put((byte) 0);
        }
    }
}
