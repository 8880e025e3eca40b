/*
 * Abstract, serializable base for panels that turn user commands into calls on a player fragment.
 * It holds two fragment references, one single-item and one playlist, each filled by its own
 * setter. Each subclass reads only the reference its commands go to, so the other may stay null.
 */
package com.zendavel.media;

import java.io.Serializable;

public abstract class PlayerPanel implements Serializable {
	private static final long serialVersionUID = 3129665721467529383L;
	protected QnapPlayerFragment container;
	protected QnapPlayListPlayerFragment playListContainer;
	
	/**
	 * Protected, so only subclasses and classes in com.zendavel.media can wire a panel.
	 */
	protected void setContainer(QnapPlayerFragment container) {
		this.container = container;
	}
	
	/**
	 * Works like setContainer but fills the playlist reference, which DefaultPlayListPlayerPanel
	 * reads.
	 */
	protected void setPlayListContainer(QnapPlayListPlayerFragment container) {
		this.playListContainer = container;
	}
	
	/**
	 * Every command below is abstract, so each concrete panel supplies all ten.
	 */
	public abstract void play();
	public abstract void pause();
	public abstract void forward();
	public abstract void backward();
	public abstract void stop();
	public abstract void doSeekTouch(float coef, float gesturesize, boolean seek);
	public abstract void doVolumeTouch(float y_changed);
	public abstract void doBrightnessTouch(float y_changed);
	public abstract void next();
	public abstract void previous();
}
