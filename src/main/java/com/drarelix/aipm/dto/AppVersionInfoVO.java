package com.drarelix.aipm.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * App version check payload; goes out under the "info" key.
 */
public class AppVersionInfoVO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The key names are the wire format; the version check test expects os_type "Android" and the
	 * version as given.
	 */
	@SerializedName("os_type")
	private String os_type;

	@SerializedName("version")
	private String version;

	public void setOs_type(String os_type) {
		this.os_type = os_type;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
