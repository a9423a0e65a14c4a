// Stand-in for Firebase Cloud Storage's StorageReference: a path in a bucket. There is no storage
// server, so putBytes hands back an upload that has failed.
package com.google.firebase.storage;

import java.io.IOException;

public class StorageReference {
    private final String bucketUrl;
    private final String path;

    StorageReference(String bucketUrl, String path) {
        this.bucketUrl = bucketUrl;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString.startsWith("/") ? pathString.substring(1) : pathString;
        return new StorageReference(bucketUrl, path.isEmpty() ? child : path + "/" + child);
    }

    public UploadTask putBytes(byte[] bytes, StorageMetadata metadata) {
        return new UploadTask(new IOException(
                "No storage server: " + bytes.length + " bytes for " + bucketUrl + "/" + path + " not uploaded"));
    }
}
