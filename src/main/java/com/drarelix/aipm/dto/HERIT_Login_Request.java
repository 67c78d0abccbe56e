/*
 * Gson-mapped account payload: seven string fields take the snake_case JSON keys named in their
 * SerializedName annotations, and plain getters and setters read and write them. RequestData holds
 * one instance under "account", and its serializer writes it through the Gson context.
 */
package com.drarelix.aipm.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class HERIT_Login_Request implements Serializable {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Each annotation pins the JSON key, so renaming a Java field leaves the wire name unchanged,
	 * while editing an annotation changes what the server receives.
	 */
	@SerializedName("user_id")
    private String user_id;
    @SerializedName("sso_token")
	private String sso_token;
    @SerializedName("app_id")
    private String app_id;
    @SerializedName("fcm_token")
	private String fcm_token;
    @SerializedName("app_type")
	private String app_type;
	@SerializedName("terminal_id")
	private String terminal_id;
	@SerializedName("user_ssid_info")
	private String user_ssid_info;

	public String getuser_id() {
		return this.user_id;
	}
	public void setuser_id(String user_id) {
		this.user_id = user_id;
	}
	public String getsso_token() {
		return this.sso_token;
	}
	public void setsso_token(String sso_token) {
		this.sso_token = sso_token;
	}
	public String getapp_id() {
		return this.app_id;
	}
	public void setapp_id(String app_id) {
		this.app_id = app_id;
	}
	public String getfcm_token() {
		return this.fcm_token;
	}
	public void setfcm_token(String fcm_token) {
		this.fcm_token = fcm_token;
	}
	public String getterminal_id() {
		return this.terminal_id;
	}
	public void setterminal_id(String terminal_id) {
		this.terminal_id = terminal_id;
	}
	public String getapp_type() {
		return this.app_type;
	}
	public void setapp_type(String app_type) {
		this.app_type = app_type;
	}

	@Override
	public String toString() {
		// Only user_id appears, under the label "reason", so logging an instance never prints the
		// token fields.
		return "Logindata [reason=" + user_id + "]";
	}

	public String getUser_ssid_info() {
		return user_ssid_info;
	}

	public void setUser_ssid_info(String user_ssid_info) {
		this.user_ssid_info = user_ssid_info;
	}
}
