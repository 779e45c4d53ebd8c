/*
 * Direction a finished touch moved the content, found by comparing offsets at touch down and
 * release.
 */
package com.appyet.view.observablescrollview;

public enum ScrollState {
    /** Not scrolled since the touch began. */
    STOP,
    /** The content moved up: the finger went up, towards later rows. */
    UP,
    /** The content moved down, towards earlier rows. */
    DOWN
}
