// Stand-in for the maker's crypto library: the error of a failed decryption.
package com.syratec.crypto;

public class DecryptionException extends Exception {

    public DecryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
