/*
 * Gson target for a reply that carries one object: six string fields take the listed JSON keys,
 * and ResultData wraps one instance through its matching constructor.
 */
package com.drarelix.aipm.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class HERIT_Response_single implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The Java field is mqttKey but the JSON key stays mqtt_key; getmqtt_key and setmqtt_key are
	 * the accessors for it.
	 */
	@SerializedName("mqtt_key")
	private String mqttKey;

	@SerializedName("temp_key")
	private String temp_key;

	@SerializedName("device_id")
	private String device_id;

	@SerializedName("reason")
	private String reason;

	@SerializedName("result")
	private String result;

	@SerializedName("status")
	private String status;

	public String getmqtt_key(){
		return this.mqttKey;
	}
	public void setmqtt_key(String mqtt_key){
		this.mqttKey = mqtt_key;
	}
	public String gettemp_key(){
		return this.temp_key;
	}
	public void settemp_key(String temp_key){
		this.temp_key = temp_key;
	}
	public String getreason() {
		return this.reason;
	}
	public String get_reg_status() {
		return this.status;
	}
	/**
	 * set_reg_status takes no argument and returns status, so it reads the field just as
	 * get_reg_status does; no method here writes reason or status.
	 */
	public String set_reg_status() {
		return this.status;
	}
	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getDevice_id() {
		return device_id;
	}

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}

	@Override
	public String toString(){
		// Only reason is printed.
		return "Logindata [reason=" + reason + "]";
	}
}
