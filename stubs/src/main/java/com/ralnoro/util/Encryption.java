// Stand-in for the platform's password encoding of job macros. The DM server side decodes the
// value again, so this is a plain two-way encoding (Base64 of the UTF-8 text), not secrecy.
package com.ralnoro.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encodes secrets passed on to data jobs.
 */
public final class Encryption {

    private Encryption() {
    }

    /** The Base64 form of the text; null stays null. */
    public static String encrypt(String text) {
        return text == null ? null : Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
