/*
 * Builds the IPInfoItem for a verified connection. When host equals realCurrentIP, it uses that
 * address and picks the port from the server's port mode; otherwise it uses realCurrentIP and
 * picks the port from the caller's isInternalPort flag. Every item gets -1 as its third argument
 * and true as its last.
 */
package com.zendavel.qfilehd.common.component;

public class LoginUtil {

	public static IPInfoItem getConnetItem(Server server, String host, String realCurrentIP, boolean instantlyVerified, int connectType, boolean isInternalPort)
	{
		IPInfoItem connectedItem = null;
		// host must not be null, since equals is called on it.
		if(host.equals(realCurrentIP))
		{
			// port modes 0 and 2 use the internal port
			if (server.getHostUseInputPortMode() == Server.INTERNAL_PORT_FIRST ||
				server.getHostUseInputPortMode() == Server.INTERNAL_PORT_ONLY) {
				connectedItem = new IPInfoItem(host,
											   server.getUserInputInternalPort(),
											   -1,
											   connectType,
											   IPInfoItem.InternalPort,
											   instantlyVerified,
											   true );
			}
			else {
				// Any port mode other than the two internal ones takes the user's external port.
				connectedItem = new IPInfoItem(host,
											   server.getUserInputExternalPort(),
											   -1,
											   connectType,
											   IPInfoItem.ExternalPort,
											   instantlyVerified,
											   true );
			}
		}
		else
		{
			// Here the server's port mode is ignored and only the caller's flag picks the port.
			if (isInternalPort) {
				connectedItem = new IPInfoItem(realCurrentIP,
											   server.getUserInputInternalPort(),
											   -1,
											   connectType,
											   IPInfoItem.InternalPort,
											   instantlyVerified,
											   true);
			}
			else {
				connectedItem = new IPInfoItem(realCurrentIP,
											   server.getUserInputExternalPort(),
											   -1,
											   connectType,
											   IPInfoItem.ExternalPort,
											   instantlyVerified,
											   true);
			}
		}
		return connectedItem;
	}

}
