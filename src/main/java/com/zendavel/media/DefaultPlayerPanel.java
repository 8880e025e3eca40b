/*
 * Sends play, pause, forward, backward, stop and the three touch gestures to the single-item
 * fragment in container, which PlayerPanel.setContainer fills in. Until that field is set, those
 * calls throw NullPointerException.
 */
package com.zendavel.media;

/**
 * Default player panel implement.
 */
public class DefaultPlayerPanel extends PlayerPanel {
	private static final long serialVersionUID = 4285377395818546501L;


	/**
	 * Play.
	 */
	@Override
	public void play() {
		container.play();
			
	}
	/**
	 * Pause.
	 */
	@Override
	public void pause() {
		container.pause();
	}
	/**
	 * Forward.
	 */
	@Override
	public void forward() {
		container.forward();
	}
	/**
	 * Backward.
	 */
	@Override
	public void backward() {
		container.backward();
	}
	
	/**
	 * Stop.
	 */
	public void stop() {
		container.stop();
	}

	/**
	 * Gesture values are passed on exactly as received; any interpretation happens in the
	 * fragment.
	 */
	@Override
	public void doSeekTouch(float coef, float gesturesize, boolean seek) {
		container.doSeekTouch(coef, gesturesize, seek);
	}
	@Override
	public void doVolumeTouch(float y_changed) {
		container.doVolumeTouch(y_changed);
	}
	@Override
	public void doBrightnessTouch(float y_changed) {
		container.doBrightnessTouch(y_changed);
	}
	@Override
	public void next() {
		
	}
	@Override
	public void previous() {
		
	}

}
