/*
 * Holds two package-private, mutable static int settings: a slide timeout of 90 and a fade
 * duration of 30.
 */
package com.ixneren.slideshow.paywall;

abstract class PayWallConstants {
    static int slideTimeout = 90;
    static int fadeDuration = 30;

}
