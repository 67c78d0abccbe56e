/*
 * Gson-mapped "msg" body of a device: a string under key "o" and a list of HERIT_device_msg_arr
 * entries under key "e".
 */
package com.drarelix.aipm.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class HERIT_device_msg implements Serializable{

	private static final long serialVersionUID = 1L;

	@SerializedName("o")
	private String o;
	/**
	 * Gson leaves e null when the JSON has no "e" key; gete returns the list itself, so changes
	 * made through it change this object.
	 */
	@SerializedName("e")
	private ArrayList<HERIT_device_msg_arr> e;

	public String geto() {
		return this.o;
	}
	public void seto(String o) {
		this.o = o;
	}
	public ArrayList<HERIT_device_msg_arr> gete() {
		return this.e;
	}
	public void sete(ArrayList<HERIT_device_msg_arr> e) {
		this.e = e;
	}

	@Override
	public String toString(){
		return "Logindata [reason=" + o + "]";
	}
}
