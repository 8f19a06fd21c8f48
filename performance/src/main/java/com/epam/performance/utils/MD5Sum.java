/*
 * Hashes a stream in 8 KiB chunks until read returns -1, then formats the 16-byte digest two hex
 * digits per byte. The stream is left open at its end; closing it is up to the caller.
 */
package com.epam.performance.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of everything a stream holds, read to its end, as 32 lowercase hex digits.
 */
public class MD5Sum {

    private final InputStream input;

    public MD5Sum(InputStream input) {
        this.input = input;
    }

    public String getMD5Sum() throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            // Every Java platform must provide MD5, so this case should not happen; it is passed
            // on as the method's IOException.
            throw new IOException(ex);
        }
        byte[] buf = new byte[8192];
        int bufread;
        while ((bufread = input.read(buf, 0, buf.length)) != -1) {
            md.update(buf, 0, bufread);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest()) {
            // %02x keeps leading zeros, e.g. byte 0x0a gives "0a", so 16 bytes always make 32
            // digits.
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }
}
