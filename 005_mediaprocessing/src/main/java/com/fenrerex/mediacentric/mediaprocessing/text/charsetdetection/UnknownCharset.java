/*
 * Represents a charset by a caller-given canonical name with no aliases; containment checks,
 * decoding and encoding all throw UnsupportedOperationException, so it only carries a name.
 */
package com.fenrerex.mediacentric.mediaprocessing.text.charsetdetection;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

public class UnknownCharset extends Charset {

    public UnknownCharset(String canonicalName) {
        // Charset rejects an illegal name here with IllegalCharsetNameException.
        super(canonicalName, new String[] {});
    }

    @Override
    public boolean contains(Charset cs) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public CharsetDecoder newDecoder() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public CharsetEncoder newEncoder() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
