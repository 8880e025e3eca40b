/*
 * Callback told about player status changes through an update code, and about changes at a
 * position.
 */
package com.zendavel.qfilehd.mediaplayer.component;

public interface AudioPlayerStatusListener {

    public void onPlayerStatusChanged(int updateView);

    public void notifyChange(int position);
}
