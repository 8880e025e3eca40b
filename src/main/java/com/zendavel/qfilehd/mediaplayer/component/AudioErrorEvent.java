/*
 * Integer codes for audio playback outcomes: zero means success and every failure code is
 * negative.
 */
package com.zendavel.qfilehd.mediaplayer.component;

public interface AudioErrorEvent {
    int EVENT_OK = 0;
    int EVENT_NO_NETWORK = -1;
    int EVENT_EXCEPTION = -2;
    int EVENT_INTERRUPT = -3;
    int EVENT_USB_DEVICE_ERROR = -4;
}
