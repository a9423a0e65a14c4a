/*
 * Static JobListener accessor; as written it always returns null.
 */
package app.tasks;

import com.ixneren.photosuite.jobs.JobListener;

public abstract class JobProvider {
  public static JobListener getJobs() {
    return null;
  }
}
