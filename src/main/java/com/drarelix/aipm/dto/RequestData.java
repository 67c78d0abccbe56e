/*
 * Request envelope for the server: it bundles an account, device data and app version info.
 * Callers fill it through setters, and the nested RequestJsonSerializer, once registered with
 * Gson, builds the JSON by hand instead of following the field annotations. The serializer writes
 * only account, exactly one of "device" or "devices", and info, so name and id never reach its
 * output.
 */
package com.drarelix.aipm.dto;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class RequestData implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("name")
    private String name;

    @SerializedName("account")
    private HERIT_Login_Request account;

    @SerializedName("device")
    private HERIT_device regdevice;

    /**
     * reg_device and regdevice both go out under the key "device"; the serializer decides which
     * one is used.
     */
    @SerializedName("reg_device")
    private Register_device reg_device;

    @SerializedName("status")
    private ArrayList<HERIT_device> status;

    @SerializedName("info")
    private AppVersionInfoVO info;

    /**
     * device_arr has no SerializedName and is never written itself; it only chooses between
     * sending regdevice as "device" and status as "devices".
     */
    private boolean device_arr = false;

    @SerializedName("id")
    private String id;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public HERIT_Login_Request getaccount(){
        return this.account;
    }
    public void setaccount(HERIT_Login_Request account){
        this.account = account;
    }

    public HERIT_device getregdevice(){
        return this.regdevice;
    }
    public void setregdevice(HERIT_device regdevice){
        this.regdevice = regdevice;
    }

    public ArrayList<HERIT_device> getstatus(){
        return this.status;
    }
    public void setstatus(ArrayList<HERIT_device> status){
        this.status = status;
    }

    public boolean getdevice_arr(){
        return this.device_arr;
    }
    public void setdevice_arr(boolean device_arr){
        this.device_arr = device_arr;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Register_device getReg_device() {
        return reg_device;
    }

    public void setReg_device(Register_device reg_device) {
        this.reg_device = reg_device;
    }
    public AppVersionInfoVO getInfo() {
        return info;
    }

    public void setInfo(AppVersionInfoVO info) {
        this.info = info;
    }

    /**
     * JSON 컬렉션 데이터 포맷
     */
    public static class RequestJsonSerializer implements JsonSerializer<RequestData> {

        @Override
        public JsonElement serialize(RequestData src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject object = new JsonObject();

            object.add("account", context.serialize(src.getaccount()));
            // Priority order: a non-null reg_device always wins; otherwise device_arr false sends
            // regdevice as "device" and true sends status as "devices". Example: reg_device null,
            // device_arr true and two devices in status give a "devices" array of two and no
            // "device" key.
            if(src.getReg_device() != null){
                object.add("device", context.serialize(src.getReg_device()));
            } else if(!src.getdevice_arr()){
                object.add("device", context.serialize(src.getregdevice()));
            } else {
                object.add("devices", context.serialize(src.getstatus()));
            }
            // info is added on every path, after the device entry.
            object.add("info", context.serialize(src.getInfo()));
            return object;
        }
    }

}
