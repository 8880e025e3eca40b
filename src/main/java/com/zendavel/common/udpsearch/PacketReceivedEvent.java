/*
 * Single-method listener; each call gets its own freshly copied reply bytes.
 */
package com.zendavel.common.udpsearch;

/**
 * Called by UDPControllPoint on its listening thread for each reply it receives.
 */
public interface PacketReceivedEvent {
	void fire(PacketReceivedEventParam packetReceivedEventParam);
}
