// Stand-in for the maker's crypto library: the error of a vault operation.
package com.syratec.crypto.customer.vault;

public class VaultException extends Exception {

    public VaultException(String message) {
        super(message);
    }

    public VaultException(String message, Throwable cause) {
        super(message, cause);
    }
}
