// Stand-in for Firebase Cloud Storage's StorageMetadata: content type and custom metadata of an
// upload.
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

public class StorageMetadata {
    private final String contentType;
    private final Map<String, String> customMetadata;

    private StorageMetadata(String contentType, Map<String, String> customMetadata) {
        this.contentType = contentType;
        this.customMetadata = customMetadata;
    }

    public static class Builder {
        private String contentType;
        private final Map<String, String> customMetadata = new HashMap<>();

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setCustomMetadata(String key, String value) {
            customMetadata.put(key, value);
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata(contentType, new HashMap<>(customMetadata));
        }
    }
}
