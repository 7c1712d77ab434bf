/*
 * Hashes the bytes with SHA-256 and renders the 32-byte digest as 64 lowercase hex characters. The
 * %02x format keeps leading zeros and prints negative bytes as two digits, so byte 0x0a gives 0a
 * and byte -1 gives ff.
 */
package com.apptimize;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class HashUtil {
    private HashUtil() {
    }

    // The hex of the bytes' SHA-256 digest.
    static String hex(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
