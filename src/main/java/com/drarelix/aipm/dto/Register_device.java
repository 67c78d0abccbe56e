/*
 * Carries one device of a registration request as Gson JSON. Callers fill the fields through the
 * setters, and Gson writes each field under its @SerializedName key. There are no getters, so the
 * object only goes out. A field that is never set stays null, and Gson's default settings leave
 * null fields out of the JSON.
 */
package com.drarelix.aipm.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Device of a registration request (netset, nbiotset, inclusion and its check); goes out under
 * the "device" key.
 */
public class Register_device implements Serializable {

	private static final long serialVersionUID = 1L;

	@SerializedName("mac")
	private String mac;

	@SerializedName("longitude")
	private String longitude;

	@SerializedName("latitude")
	private String latitude;

	@SerializedName("company")
	private String company;

	@SerializedName("model_id")
	private String model_id;

	/**
	 * Holds the hub's full device id when a device pairs through a hub, such as
	 * DAWONDNS-G200_ZB-0011223344ff in the tests.
	 */
	@SerializedName("hub_device_id")
	private String hub_device_id;

	@SerializedName("status")
	private String status;

	public void setMac(String mac) {
		this.mac = mac;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public void setModel_id(String model_id) {
		this.model_id = model_id;
	}

	public void setHub_device_id(String hub_device_id) {
		this.hub_device_id = hub_device_id;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
