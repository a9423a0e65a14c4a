// Stand-in for Firebase Cloud Storage's StorageMetadata: content type and custom metadata of an
// upload, taken and not kept, since no upload is ever made.
package com.google.firebase.storage;

public class StorageMetadata {

    private StorageMetadata() {
    }

    public static class Builder {
        public Builder setContentType(String contentType) {
            return this;
        }

        public Builder setCustomMetadata(String key, String value) {
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata();
        }
    }
}
