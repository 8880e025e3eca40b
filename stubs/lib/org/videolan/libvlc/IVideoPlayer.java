/*
 * Stand-in for org.videolan.libvlc.IVideoPlayer of the native VLC library (libVLC for Android,
 * 0.x API): the view that receives the video size. The stand-in renders no video, so it never
 * calls it.
 */
package org.videolan.libvlc;

public interface IVideoPlayer {
    void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den);
}
