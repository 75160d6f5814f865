/*
 * Checked exception whose only content is the message passed to Exception.
 */
package com.nortetix.safetynet;

public class UsernameUnavailableException extends Exception {
    public UsernameUnavailableException(String errorMessage) {
        super(errorMessage);
    }
}
