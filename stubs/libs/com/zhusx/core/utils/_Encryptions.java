// Stand-in for zhusx core _Encryptions: hex-encoded message digests and symmetric encryption.
package com.zhusx.core.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class _Encryptions {
    public enum Digest {
        MD5
    }

    public enum Symmetry {
        AES_ECB_PKCS5("AES", "AES/ECB/PKCS5Padding");

        final String algorithm;
        final String transformation;

        Symmetry(String algorithm, String transformation) {
            this.algorithm = algorithm;
            this.transformation = transformation;
        }
    }

    /** Lowercase hex of the digest of the UTF-8 bytes of data. */
    public static String encodeHex(Digest digest, String data) {
        try {
            return hex(MessageDigest.getInstance(digest.name()).digest(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Encrypts the UTF-8 bytes of data with the UTF-8 bytes of key and returns lowercase hex. */
    public static String encodeHex(Symmetry symmetry, String key, String data) {
        try {
            Cipher cipher = Cipher.getInstance(symmetry.transformation);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), symmetry.algorithm));
            return hex(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        return sb.toString();
    }
}
