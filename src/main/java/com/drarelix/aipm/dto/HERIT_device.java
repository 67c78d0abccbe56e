/*
 * Gson-mapped device record: it holds identifiers, a group, SSID info and a nested
 * HERIT_device_msg. RequestData sends one as "device" or a list as "devices", and
 * HERIT_status_find_array reads a list of them from "devices".
 */
package com.drarelix.aipm.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class HERIT_device implements Serializable {

	private static final long serialVersionUID = 1L;

	@SerializedName("device_id")
	private String device_id;

	@SerializedName("group")
	private String group;

	@SerializedName("system_id")
    private String system_id;

	/**
	 * msg nests a HERIT_device_msg, which holds an "e" list of HERIT_device_msg_arr, so one device
	 * maps to three levels of JSON.
	 */
	@SerializedName("msg")
	private HERIT_device_msg msg;

	@SerializedName("ssid_info")
	private String ssid_info;

	public String getdevice_id() {
		return this.device_id;
	}
	public void setdevice_id(String device_id) {
		this.device_id = device_id;
	}
	public String getgroup() {
		return this.group;
	}
	public void setgroup(String group) {
		this.group = group;
	}
	public String getsystem_id(){
		return this.system_id;
	}
	public void setsystem_id(String system_id){
		this.system_id = system_id;
	}
	public HERIT_device_msg getmsg(){
		return this.msg;
	}
	public void setmsg(HERIT_device_msg msg){
		this.msg = msg;
	}

	@Override
	public String toString(){
		// Only device_id is printed, under the label "reason".
		return "Logindata [reason=" + device_id + "]";
	}

	public String getSsid_info() {
		return ssid_info;
	}

	public void setSsid_info(String ssid_info) {
		this.ssid_info = ssid_info;
	}
}
