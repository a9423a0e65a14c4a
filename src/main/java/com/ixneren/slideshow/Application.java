package com.ixneren.slideshow;

/**
 * The app's Application class: runs the start-up of the parts in the build.
 */
public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
