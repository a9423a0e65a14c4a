// Stand-in for Firebase Cloud Storage: a bucket with no server behind it; every upload fails
// through its failure listeners (see StorageReference.putBytes).
package com.google.firebase.storage;

public class FirebaseStorage {
    private final String bucketUrl;

    private FirebaseStorage(String bucketUrl) {
        this.bucketUrl = bucketUrl;
    }

    public static FirebaseStorage getInstance(String bucketUrl) {
        return new FirebaseStorage(bucketUrl);
    }

    public StorageReference getReference() {
        return new StorageReference(bucketUrl, "");
    }
}
