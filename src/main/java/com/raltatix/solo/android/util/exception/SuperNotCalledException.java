/*
 * Unchecked exception that only forwards its message to AndroidRuntimeException.
 */
package com.raltatix.solo.android.util.exception;

import android.util.AndroidRuntimeException;

public class SuperNotCalledException extends AndroidRuntimeException {

    public SuperNotCalledException(String msg) {
        super(msg);
    }
}
