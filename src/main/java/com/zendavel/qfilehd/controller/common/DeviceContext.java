/*
 * Holds one device's identity and connection strings as mutable fields with plain getters and
 * setters. The constructor fills six of them; svcUrl, eth and plMd5 stay empty strings until their
 * setters run.
 */
package com.zendavel.qfilehd.controller.common;

public class DeviceContext {
	private String deviceId="";
	private String deviceName="";
	private String mac="";
	private String protoVers="";
	private String model="";
	private String deviceType="";
	private String svcUrl="";
	private String eth="";
	/**
	 * Kept as a plain string with no format check; it shares its name with the pl_md5 query
	 * parameter of the playlist goto template.
	 */
	private String plMd5="";
	
	/**
	 * Arguments are stored as given, so a null argument replaces the "" default with null.
	 */
	public DeviceContext(String id, String name, String mac, String protover, String model, String deviceType){
		this.deviceId=id;
		this.deviceName=name;
		this.mac=mac;
		this.protoVers=protover;
		this.model=model;
		this.deviceType=deviceType;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	/**
	 * getDeviceMac/setDeviceMac and getMac/setMac read and write the same mac field, so a change
	 * made through either pair shows in both.
	 */
	public String getDeviceMac() {
		return mac;
	}
	
	public void setDeviceMac(String mac) {
		this.mac=mac;
	}

	public String getDeviceProtoVer() {
		return protoVers;
	}
	
	public void setDeviceProtoVer(String protoVers){
		this.protoVers=protoVers;
	}
	
	public String getDeviceModel(){
		return model;
	}
	
	public void setDeviceModel(String model){
		this.model=model;
	}
	
	public String getDeviceType(){
		return deviceType;
	}
	
	public void setDeviceType(String deviceType){
		this.deviceType=deviceType;
	}
	
	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}
	
	public String getSvcUrl() {
		return svcUrl;
	}

	public void setSvcUrl(String svcUrl) {
		this.svcUrl = svcUrl;
	}

	public String getEth() {
		return eth;
	}

	public void setEth(String eth) {
		this.eth = eth;
	}

	public String getPlMd5() {
		return plMd5;
	}

	public void setPlMd5(String plMd5) {
		this.plMd5 = plMd5;
	}

	
	
}
