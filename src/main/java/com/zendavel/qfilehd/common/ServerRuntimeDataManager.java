package com.zendavel.qfilehd.common;

import android.os.Handler;
import android.os.Looper;

import com.zendavel.qfilehd.controller.ServerController;

/**
 * Holds one process-wide ServerController. The getter returns null until the setter has been
 * called. The server handler runs posted work on the main thread.
 */
public class ServerRuntimeDataManager {
	private static ServerController serverController;
	private static final Handler serverHandler = new Handler(Looper.getMainLooper());
	public ServerRuntimeDataManager(){
		
	}
	public static void setServerController(ServerController serverController){
		ServerRuntimeDataManager.serverController = serverController;
	}
	public static ServerController getServerController(){
		return serverController;
	}
	public static Handler getserverHandler(){
		return serverHandler;
	}
}
