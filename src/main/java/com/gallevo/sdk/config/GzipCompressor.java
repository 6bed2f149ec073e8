/*
 * Gzip-compresses a byte array entirely in memory and returns the compressed bytes, or null if
 * writing to the gzip stream throws an IOException.
 */
package com.gallevo.sdk.config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public final class GzipCompressor {

    public static byte[] gzip(final byte[] data) {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            final GZIPOutputStream outStream = new GZIPOutputStream(bos);
            outStream.write(data);

            // Closing the gzip stream writes its trailer, so it must happen before toByteArray
            // reads the buffer.
            outStream.close();
            bos.close();
        } catch (final IOException ex) {
            return null;
        }

        return bos.toByteArray();
    }

}
