// Stand-in for Firebase Cloud Storage's UploadTask: with no storage server every upload has
// failed, and its failure listeners are told (on the main looper).
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    UploadTask(Exception failure) {
        setException(failure);
    }

    /** The state of an upload when it finished; none finishes with the stand-in. */
    public class TaskSnapshot {
        private TaskSnapshot() {
        }
    }
}
