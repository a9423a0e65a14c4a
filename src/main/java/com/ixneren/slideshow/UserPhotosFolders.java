/*
 * Shared single instance that reports one permission name, "user_photos", to anything using it as
 * a PermissionProvider.
 */
package com.ixneren.slideshow;

import app.permissions.PermissionProvider;

public class UserPhotosFolders implements PermissionProvider {

    private static UserPhotosFolders INSTANCE = new UserPhotosFolders();

    public static UserPhotosFolders getInstance() {
        return INSTANCE;
    }

    @Override
    public String[] getPermissions() {
        return new String[] { "user_photos" };
    }
}
