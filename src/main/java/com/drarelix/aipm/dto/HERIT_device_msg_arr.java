/*
 * One entry of a device message's "e" array: three strings mapped to keys r, n and sv, read and
 * written through plain getters and setters.
 */
package com.drarelix.aipm.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class HERIT_device_msg_arr implements Serializable{
	private static final long serialVersionUID = 1L;

	@SerializedName("r")
	private String r;

	@SerializedName("n")
	private String n;

	@SerializedName("sv")
	private String sv;

	public String getn(){
		return this.n;
	}
	public void setn(String n) {
		this.n = n;
	}
	public String getsv() {
		return this.sv;
	}
	public void setsv(String sv) {
		this.sv = sv;
	}
	public String getr(){
		return this.r;
	}
	public void setr(String r){
		this.r = r;
	}
	@Override
	public String toString(){
		// Only n is printed, under the label "reason".
		return "Logindata [reason=" + n + "]";
	}
}
