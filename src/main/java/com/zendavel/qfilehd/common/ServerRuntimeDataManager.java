package com.zendavel.qfilehd.common;

import com.zendavel.qfilehd.controller.ServerController;

/**
 * Holds one process-wide ServerController. The getter returns null until the setter has been
 * called.
 */
public class ServerRuntimeDataManager {
	private static ServerController serverController;
	public ServerRuntimeDataManager(){
		
	}
	public static void setServerController(ServerController serverController){
		ServerRuntimeDataManager.serverController = serverController;
	}
	public static ServerController getServerController(){
		return serverController;
	}
}
