/*
 * Plain holder; message stays null until a sender sets it.
 */
package com.zendavel.common.util;

import android.os.Message;

/**
 * EventBus event that carries a Message (what and obj) to its subscribers.
 */
public class MessageEvent {
	public Message message;
}
