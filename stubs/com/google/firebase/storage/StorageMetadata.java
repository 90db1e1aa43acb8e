// Stand-in for Firebase Storage's StorageMetadata: an object's name, path, size and times.
package com.google.firebase.storage;

/**
 * Firebase's class also carries the bucket, content type, hashes and custom metadata, which this
 * stub does not have.
 */
public class StorageMetadata {
    private final String name;
    private final String path;
    private final long sizeBytes;
    private final long creationTimeMillis;
    private final long updatedTimeMillis;

    StorageMetadata(String name, String path, long sizeBytes, long creationTimeMillis, long updatedTimeMillis) {
        this.name = name;
        this.path = path;
        this.sizeBytes = sizeBytes;
        this.creationTimeMillis = creationTimeMillis;
        this.updatedTimeMillis = updatedTimeMillis;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    public long getCreationTimeMillis() {
        return creationTimeMillis;
    }

    public long getUpdatedTimeMillis() {
        return updatedTimeMillis;
    }
}
