/*
 * ISO-8859-1 maps each character from 0 to 255 to one byte of the same value, so character 255
 * becomes byte 0xff.
 */
package com.apptimize;

import java.nio.charset.StandardCharsets;

final class StringCodec {
    private StringCodec() {
    }

    // A string that carries bytes holds one byte in each character.
    static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }
}
