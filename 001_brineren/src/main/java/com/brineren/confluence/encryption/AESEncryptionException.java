package com.brineren.confluence.encryption;

/**
 * A text could not be encrypted or decrypted with the given key.
 */
public class AESEncryptionException extends Exception {
    private static final long serialVersionUID = 1L;

    public AESEncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
