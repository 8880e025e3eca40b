/*
 * Finds devices in the kernel ARP table and tells whether one of them is the drive. getClientList
 * reads /proc/net/arp on a new thread, probes each entry, and delivers the reachable ones as
 * Client objects on the main looper. isClientConnected builds on it: it matches each client's MAC
 * against the given MAC minus one and posts the match, or null, to the main looper as well.
 */
package com.zendavel.qfilehd.TOGODrive.hotspot;

import android.content.Context;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;

public class ClientScanner {
	
	private Context context;
	/**
	 * Last client matched by isClientConnected. It is never reset, so on a reused scanner an
	 * earlier match would still be reported.
	 */
	private Client client = null;
	
	public ClientScanner(Context context) {
		this.context = context;
	}
	
	public interface FinishScanListener {
		public void didFinishScan(ArrayList<Client> clientsArray);
	}
	
	public interface FinishDetectListener {
		public void didFinishDetectConnect(Client client);
	}
	
	public class Client {
		private String ip;
		private String type;
		private String flag;
		private String mac;
		private String device;
		
		private void setIp(String ip) {
			this.ip = ip;
		}
		
		public String getIp() {
			return ip;
		}
		
		private void setType(String type) {
			this.type = type;
		}
		
		public String getType() {
			return type;
		}
		
		private void setFlag(String flag) {
			this.flag = flag;
		}
		
		public String getFlag() {
			return flag;
		}
		
		private void setMac(String mac) {
			this.mac = mac;
		}
		
		public String getMac() {
			return mac;
		}
		
		private void setDevice(String device) {
			this.device = device;
		}
		
		public String getDevice() {
			return device;
		}
	}
	
	public void getClientList(final FinishScanListener listener) {
		Runnable scanThread = new Runnable() {
			
			@Override
			public void run() {
				int timeout = 500;
		        BufferedReader br = null;
		        final ArrayList<Client> list = new ArrayList<Client>();
		        String line;
		        
		        try {
		            br = new BufferedReader( new FileReader("/proc/net/arp") );
		            while ((line = br.readLine()) != null) {
		                // Splits on runs of spaces into IP, HW type, flags, MAC, mask and device.
		                // The header line fails the MAC pattern because its fourth token is
		                // "type".
		                String[] splitted = line.split(" +");
		                
		                if ((splitted != null) && (splitted.length >= 4)) {
		                    String mac = splitted[3];
		                    if (mac.matches("..:..:..:..:..:..")) {
		                        // Each entry is probed with a 500 ms timeout, so a scan can take
		                        // about half a second per listed address.
		                        boolean isReachable = InetAddress.getByName(splitted[0]).isReachable(timeout);

		                        if (isReachable){
		                        	Client client = new Client();
		                        	client.setIp(splitted[0]);
		                        	client.setType(splitted[1]);
		                        	client.setFlag(splitted[2]);
		                        	client.setMac(splitted[3]);
		                        	client.setDevice(splitted[5]);
		                        	list.add(client);
		                        }
		                    }
		                }
		            }
		        } catch (Exception e) {
		            e.printStackTrace();
		        } finally {
		            try {
		            	if (br != null)
		            		br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
		        }

				// Results are delivered on the main thread, so listeners may touch views.
				Handler handler = new Handler(context.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.didFinishScan(list);
					}
				});
			}
		};
		
		Thread thread = new Thread(scanThread);
		thread.start();
	}
	
	public void isClientConnected(final String mac, final FinishDetectListener listener) {
		getClientList(new FinishScanListener() {
			@Override
			public void didFinishScan(ArrayList<Client> clientsArray) {
				for (Client client : clientsArray) {
					
					String qgenieLanMac = mac;
					
					// the expected client MAC is the given MAC minus one
					String[] subStringMac = qgenieLanMac.split(":");
					int index = 1;
					// Subtracts one from the last octet, with borrow. For example
					// 00:11:22:33:44:5a gives 0x5a-1 = 59, so 001122334459. For ...:44:00, 0-1 =
					// -1 prints as "ffffffff", so that octet becomes ff and the borrow moves left
					// to 44, giving 0011223343ff.
					Integer intLanMac = Integer.parseInt(subStringMac[subStringMac.length - index],16);
					String hexIntLandMac = String.format("%02x", intLanMac-1);
					 
					while(hexIntLandMac.equalsIgnoreCase("ffffffff")&&index<subStringMac.length)
					{
						subStringMac[subStringMac.length - index] = "ff";
						index = index + 1;
						intLanMac = Integer.parseInt(subStringMac[subStringMac.length - index],16);
						hexIntLandMac = String.format("%02x", intLanMac-1);
					}
					subStringMac[subStringMac.length - index] = hexIntLandMac;
					
					// Joined without colons to compare, ignoring case, with the client's MAC after
					// its colons are removed.
					String macNumber = "";
					for(int i = 0; i< subStringMac.length; i++)
					{
						macNumber = macNumber + subStringMac[i];
					}
					
					// If several clients match, the last one wins. With no match the field keeps
					// its earlier value, which is null on a new scanner.
					if (macNumber.equalsIgnoreCase(client.getMac().replace(":", ""))) {
						ClientScanner.this.client = client;
					}
				}
				
				Handler handler = new Handler(context.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.didFinishDetectConnect(ClientScanner.this.client);
					}
				});
			}
		});
	}
}
