/*
 * Encodes a string with the named charset once, when constructed, and returns those same bytes; an
 * unknown charset name makes the constructor throw.
 */
package de.miralor.gamr.network;

import java.io.UnsupportedEncodingException;

public class StringEntity {
    private byte[] data;

    public StringEntity(String data, String charset) throws UnsupportedEncodingException {
        this.data = data.getBytes(charset);
    }

    public byte[] getEncodedByteData() {
        return data;
    }
}
