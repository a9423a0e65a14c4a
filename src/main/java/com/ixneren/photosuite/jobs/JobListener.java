/*
 * Declares an empty interface with no methods or constants.
 */
package com.ixneren.photosuite.jobs;

public interface JobListener {
}
