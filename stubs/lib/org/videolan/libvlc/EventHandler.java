/*
 * Stand-in for org.videolan.libvlc.EventHandler of the native VLC library (libVLC for Android,
 * 0.x API). The player's events go to every added Handler as a Message (what 0) whose data Bundle
 * holds the int "event" (one of the constants below).
 */
package org.videolan.libvlc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class EventHandler {
    public static final int MediaPlayerPlaying          = 0x104;
    public static final int MediaPlayerPaused           = 0x105;
    public static final int MediaPlayerStopped          = 0x106;
    public static final int MediaPlayerEndReached       = 0x109;
    public static final int MediaPlayerEncounteredError = 0x10a;
    public static final int MediaPlayerPositionChanged  = 0x10c;
    public static final int MediaPlayerVout             = 0x112;

    private static final EventHandler sInstance = new EventHandler();

    private final ArrayList<Handler> mEventHandlers = new ArrayList<Handler>();

    public static EventHandler getInstance() {
        return sInstance;
    }

    public synchronized void addHandler(Handler handler) {
        if (!mEventHandlers.contains(handler))
            mEventHandlers.add(handler);
    }

    public synchronized void removeHandler(Handler handler) {
        mEventHandlers.remove(handler);
    }

    /** Sends one event to every handler (called by LibVLC). */
    synchronized void callback(int event) {
        for (Handler handler : mEventHandlers) {
            Bundle data = new Bundle();
            data.putInt("event", event);
            Message msg = Message.obtain();
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }
}
