/*
 * Stand-in for org.videolan.libvlc.LibVlcException of the native VLC library (libVLC for
 * Android, 0.x API): thrown when the player cannot be initialised.
 */
package org.videolan.libvlc;

public class LibVlcException extends Exception {
    private static final long serialVersionUID = 1L;

    public LibVlcException(String message) {
        super(message);
    }
}
