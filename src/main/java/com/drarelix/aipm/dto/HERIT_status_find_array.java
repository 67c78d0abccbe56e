/*
 * Gson target for a reply whose body is a "devices" array of HERIT_device; ResultData wraps it for
 * that case.
 */
package com.drarelix.aipm.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class HERIT_status_find_array implements Serializable{
	private static final long serialVersionUID = 1L;
	@SerializedName("devices")
	private ArrayList<HERIT_device> devices;

	/**
	 * getstatus and setstatus read and write the list mapped from "devices"; it is null when the
	 * key is absent.
	 */
	public ArrayList<HERIT_device> getstatus() {
		return this.devices;
	}
	public void setstatus(ArrayList<HERIT_device> devices) {
		this.devices = devices;
	}
}
