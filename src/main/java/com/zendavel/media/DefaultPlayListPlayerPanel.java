/*
 * Forwards every playback and touch-gesture command unchanged to the playlist fragment held in
 * playListContainer, which PlayerPanel.setPlayListContainer fills in. The panel keeps no state of
 * its own, so it must be wired before its first call. While that field is still null, each method
 * throws NullPointerException.
 */
package com.zendavel.media;

/**
 * Default playlist player panel implement.
 */
public class DefaultPlayListPlayerPanel extends PlayerPanel {

    private static final long serialVersionUID = 4285377395818546501L;

    /**
     * Play.
     */
    @Override
    public void play() {
        playListContainer.play();
    }

    /**
     * Pause.
     */
    @Override
    public void pause() {
        playListContainer.pause();
    }

    /**
     * Forward.
     */
    @Override
    public void forward() {
        playListContainer.forward();
    }

    /**
     * Backward.
     */
    @Override
    public void backward() {
        playListContainer.backward();
    }

    /**
     * Stop.
     */
    @Override
    public void stop() {
        playListContainer.stop();
    }

    /**
     * Seek, volume and brightness gestures pass their raw values through untouched, and this panel
     * applies no scaling of its own.
     */
    @Override
    public void doSeekTouch(float coef, float gesturesize, boolean seek) {
        playListContainer.doSeekTouch(coef, gesturesize, seek);
    }

    @Override
    public void doVolumeTouch(float y_changed) {
        playListContainer.doVolumeTouch(y_changed);
    }

    @Override
    public void doBrightnessTouch(float y_changed) {
        playListContainer.doBrightnessTouch(y_changed);
    }

    @Override
    public void next() {
        playListContainer.next();
    }

    @Override
    public void previous() {
        playListContainer.previous();
    }

}
