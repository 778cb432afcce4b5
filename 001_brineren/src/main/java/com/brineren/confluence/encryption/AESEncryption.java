/*
 * Encrypts and decrypts text with a key text, using AES in GCM mode. encrypt and decrypt share the
 * same key derivation, nonce length and tag size, so a value that encrypt produced can only be
 * read by decrypt with the same key text. Any failure reaches callers as the one checked
 * AESEncryptionException.
 */
package com.brineren.confluence.encryption;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (GCM) encryption of a text with a key text: the AES key is the SHA-256 hash of the key text,
 * and the result is the Base64 of a random 12-byte nonce followed by the cipher text. Only the same
 * key text decrypts it.
 */
public final class AESEncryption {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    /**
     * decrypt reads exactly this many leading bytes as the nonce, so encrypt must write a nonce of
     * the same length.
     */
    private static final int NONCE_LENGTH = 12;

    /**
     * GCM appends a tag of this size (16 bytes) to the cipher text. Example: "abc" encrypts to 3 +
     * 16 = 19 bytes; with the 12-byte nonce that is 31 bytes, which is 44 Base64 characters.
     */
    private static final int TAG_BITS = 128;

    private static final SecureRandom RANDOM = new SecureRandom();

    private AESEncryption() {
    }

    public static String encrypt(String text, String key) throws AESEncryptionException {
        try {
            byte[] nonce = new byte[NONCE_LENGTH];
            // A fresh nonce on each call means the same text and key give a different result every
            // time. GCM must never reuse a nonce under one key.
            RANDOM.nextBytes(nonce);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, nonce));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(nonce.length + encrypted.length).put(nonce).put(encrypted).array());
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new AESEncryptionException("Cannot encrypt the text", e);
        }
    }

    public static String decrypt(String encryptedText, String key) throws AESEncryptionException {
        try {
            byte[] data = Base64.getDecoder().decode(encryptedText);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Input shorter than the nonce, or invalid Base64, raises a runtime exception here or
            // above. A wrong key or altered data fails the tag check in doFinal. Each of these is
            // wrapped below.
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, data, 0, NONCE_LENGTH));
            return new String(cipher.doFinal(data, NONCE_LENGTH, data.length - NONCE_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new AESEncryptionException("Cannot decrypt the text", e);
        }
    }

    private static SecretKeySpec secretKey(String key) throws GeneralSecurityException {
        // SHA-256 always yields 32 bytes, so a key text of any length gives an AES-256 key.
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
    }
}
