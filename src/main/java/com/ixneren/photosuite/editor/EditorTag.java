/*
 * An empty interface with no members, usable only as a type.
 */
package com.ixneren.photosuite.editor;

public interface EditorTag {
}
