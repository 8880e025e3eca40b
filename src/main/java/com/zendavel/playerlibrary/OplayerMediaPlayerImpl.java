/*
 * Every method is inherited from VlcMediaPlayerImpl, and only the runtime class differs. Any type
 * check must therefore test this class before its parent, or the parent's branch would take it.
 */
package com.zendavel.playerlibrary;

import android.content.Context;

/**
 * The software-decoding audio player (MEDIAPLAYER_TYPE_OPLAYER) for the formats that the platform
 * player cannot play (QMediaPlayerFactory's OPLAYER_SUPPORT_FORMAT). It decodes on the libVLC
 * engine, as VlcMediaPlayerImpl does, and is told apart from it by its class
 * (QMediaPlayerFactory.getPlayerType tests for it before VlcMediaPlayerImpl).
 */
public class OplayerMediaPlayerImpl extends VlcMediaPlayerImpl {

	public OplayerMediaPlayerImpl(Context context) {
		super(context);
	}
}
