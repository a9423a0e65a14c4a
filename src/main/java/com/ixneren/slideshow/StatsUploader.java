/*
 * Compresses a bitmap to JPEG at quality 65 and uploads the bytes to Firebase Storage under
 * "stats/" in the given bucket, with an image content type and optional custom metadata pairs. The
 * upload runs in the background; the method returns as soon as the listeners are registered, and
 * those listeners only build a message that is never used.
 */
package com.ixneren.slideshow;

import android.graphics.Bitmap;

import app.util.Pair;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.util.List;

public abstract class StatsUploader {
  private static final String TAG = "n";
  
  static void uploadSample(String bucketUrl, Bitmap bmp, final String path, List<Pair<String, String>> metadata) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    bmp.compress(Bitmap.CompressFormat.JPEG, 65, baos);
    byte[] data = baos.toByteArray();
    
    // The path is relative to the bucket root: path "a/b.jpg" is stored at "stats/a/b.jpg".
    StorageReference ref = FirebaseStorage.getInstance(bucketUrl)
        .getReference()
        .child("stats/" + path);

    StorageMetadata.Builder builder = new StorageMetadata.Builder();
    builder.setContentType("image/jpg");
    // A null metadata list is allowed and skips the custom entries; each pair becomes one
    // key/value entry.
    if (metadata != null) {
      for (Pair<String, String> m : metadata) {
        builder.setCustomMetadata(m.getFirst(), m.getSecond());
      }
    }
    
    StorageMetadata storageMdetadata = builder.build();

    // putBytes starts the upload at once. Listeners added without an executor run on the main
    // thread when it completes.
    UploadTask task = ref.putBytes(data, storageMdetadata);
    task.addOnFailureListener(new OnFailureListener() {

      @Override
      public void onFailure(Exception e) {
        new StringBuilder().append("Failed to upload sample to: ").append(path);
      }
    })
    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {

      @Override
      public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
        new StringBuilder().append("Uploaded sample to: ").append(path);
      }
    });
  }
}
