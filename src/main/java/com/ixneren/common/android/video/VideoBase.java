/*
 * An empty abstract base type with no members or behaviour.
 */
package com.ixneren.common.android.video;

public abstract class VideoBase {
}
