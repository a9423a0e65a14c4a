/*
 * Bundles the EGL display, config and context a GL worker needs, in one of two forms: the public
 * constructor fills the android.opengl fields, and the package-private one fills the
 * javax.microedition.khronos fields plus the EGL10 wrapper. The fields of the form not chosen stay
 * null.
 */
package com.ixneren.common.android.video;

import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;

import javax.microedition.khronos.egl.EGL10;

/**
 * Holds either the android.opengl EGL objects or their javax.microedition.khronos counterparts.
 */
public class EglContextInfo {

	public EglContextInfo(EGLContext aEglContext, EGLDisplay eglDisplay, EGLConfig eglConfig) {
		eglWrapper = null;
		this.eglDisplay = eglDisplay;
		this.eglConfig = eglConfig;
		eglContext = aEglContext;
	}

	javax.microedition.khronos.egl.EGLDisplay eglDisplayCompat;
	javax.microedition.khronos.egl.EGLConfig eglConfigCompat;
	javax.microedition.khronos.egl.EGLContext eglContextCompat;
	/**
	 * Null when the android.opengl form was used, so a non-null value shows that the compat fields
	 * are the ones filled.
	 */
	EGL10 eglWrapper;

	EglContextInfo(javax.microedition.khronos.egl.EGLContext aEglContext, javax.microedition.khronos.egl.EGLDisplay eglDisplay,
			javax.microedition.khronos.egl.EGLConfig configSpec, EGL10 eglWrapper) {
		eglDisplayCompat = eglDisplay;
		eglConfigCompat = configSpec;
		eglContextCompat = aEglContext;
		this.eglWrapper = eglWrapper;
	}

	EGLDisplay eglDisplay;
	EGLConfig eglConfig;
	EGLContext eglContext;
}
