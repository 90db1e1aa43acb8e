// Stand-in for Firebase Storage's StorageException with the error codes the app reads.
package com.google.firebase.storage;

import com.google.firebase.FirebaseException;

public class StorageException extends FirebaseException {
    /**
     * Only two of Firebase's error codes exist here, so failures that Firebase reports with other
     * codes, such as permission errors, come out of from() as ERROR_UNKNOWN.
     */
    public static final int ERROR_UNKNOWN = -13000;
    public static final int ERROR_OBJECT_NOT_FOUND = -13010;

    private final int errorCode;
    private final int httpResultCode;

    StorageException(int errorCode, String message, int httpResultCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.httpResultCode = httpResultCode;
    }

    static StorageException notFound() {
        return new StorageException(ERROR_OBJECT_NOT_FOUND, "Object does not exist at location.", 404, null);
    }

    static StorageException from(Exception e) {
        if (e instanceof StorageException) return (StorageException) e;
        return new StorageException(ERROR_UNKNOWN, "An unknown error occurred, please check the HTTP result code and inner exception for server response.", 0, e);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getHttpResultCode() {
        return httpResultCode;
    }
}
