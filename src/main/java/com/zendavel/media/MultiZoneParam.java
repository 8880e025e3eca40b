/*
 * A plain serializable holder with public fields and no checks; the time and length stay in
 * milliseconds throughout.
 */
package com.zendavel.media;

import java.io.Serializable;

/**
 * State of an item that plays on a remote output (multi-zone mode): its current time and length
 * in milliseconds and the remote volume (0-100). The player fragments read and write the fields
 * directly, and it travels in their arguments as "multiZoneParam".
 */
public class MultiZoneParam implements Serializable {
	/**
	 * A fixed serialVersionUID keeps saved arguments readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	public long itemLength = 0;
	public long itemTime   = 0;
	public int  volume     = 0;

	/**
	 * The arguments come in the order length, time, volume; itemTime arrives as an int and widens
	 * to long.
	 */
	public MultiZoneParam(long itemLength, int itemTime, int volume) {
		this.itemLength = itemLength;
		this.itemTime = itemTime;
		this.volume = volume;
	}
}
