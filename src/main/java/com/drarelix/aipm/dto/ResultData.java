/*
 * Holds a parsed server reply together with a command string; each constructor sets exactly one of
 * the two payload types, so the other getter returns null.
 */
package com.drarelix.aipm.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ResultData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * No constructor sets command, so it stays null until setCommand is called.
     */
    @SerializedName("command")
    private String command;

    /**
     * Which payload is present depends only on the constructor that was called, and there are no
     * setters to switch it later.
     */
    private HERIT_Response_single HERIT_Response_single;
    private HERIT_status_find_array HERIT_status_find_array;

    public ResultData(HERIT_Response_single HERIT_Response_single){
        this.HERIT_Response_single = HERIT_Response_single;
    }

    public ResultData(HERIT_status_find_array HERIT_status_find_array){
        this.HERIT_status_find_array = HERIT_status_find_array;
    }
    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public HERIT_Response_single getHERIT_Response_single() {
        return HERIT_Response_single;
    }

    public HERIT_status_find_array getHERIT_status_find_array() {
        return HERIT_status_find_array;
    }

}
