/*
 * Callback that receives an error code and a play index and answers with a boolean.
 */
package com.zendavel.qfilehd.mediaplayer.component;

public interface AudioErrorListener {
    public boolean onAudioError(int error, int playIndex);
}
