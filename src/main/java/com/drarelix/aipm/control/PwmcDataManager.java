/*
 * Sends account and device requests to an HTTP API and reports each outcome through
 * OnPwmcDataCallback. Each public request method fills a fresh RequestData with DTOs, takes a URL
 * from serverConfig and a PwmcDataConfig command, and hands them to request, which starts a new
 * PwmcDataThread per call. The thread serializes the data with Gson and sends it as PUT or POST.
 * It then checks the status code, parses the body by command in getResultData, and calls the
 * success or fail receiver. Callbacks therefore run on that background thread, and calls made
 * close together may finish in any order.
 */
package com.drarelix.aipm.control;

import com.drarelix.aipm.config.PwmcDataConfig;
import com.drarelix.aipm.config.ServerConfig;
import com.drarelix.aipm.dto.AppVersionInfoVO;
import com.drarelix.aipm.dto.HERIT_Login_Request;
import com.drarelix.aipm.dto.HERIT_Response_single;
import com.drarelix.aipm.dto.HERIT_device;
import com.drarelix.aipm.dto.HERIT_device_msg;
import com.drarelix.aipm.dto.HERIT_device_msg_arr;
import com.drarelix.aipm.dto.HERIT_status_find_array;
import com.drarelix.aipm.dto.Register_device;
import com.drarelix.aipm.dto.RequestData;
import com.drarelix.aipm.dto.ResultData;
import com.drarelix.aipm.util.Logging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PwmcDataManager {

	/**
	 * Created once in the constructor; every request method reads its URL from it at call time.
	 */
	private ServerConfig serverConfig;

	/**
	 * Shared by all worker threads this manager starts; its methods are called from those threads,
	 * not from the thread that called a request method.
	 */
	private OnPwmcDataCallback onPwmcDataCallback;
	
	public PwmcDataManager(OnPwmcDataCallback onPwmcDataCallback) {
		this.onPwmcDataCallback = onPwmcDataCallback;
		this.serverConfig = new ServerConfig();
	}

	/**
	 * Returns at once; the HTTP call, parsing and callback all happen later on the new thread, so
	 * the caller gets no return value and cannot wait for or cancel the request.
	 */
	private void request(String command, String url, RequestData data) {
		PwmcDataThread pwmc = new PwmcDataThread(command, url, data);
		pwmc.start();
	}

	/**
	 * One-shot worker holding the command, URL and payload of a single request; the command string
	 * selects the HTTP method, how the body is parsed and which receiver is called.
	 */
	private class PwmcDataThread extends Thread{
		private Gson gson;
		private String url;
		private RequestData requestData;
		private OkHttpClient client;
		private String command;

		public PwmcDataThread(String command, String url, RequestData requestData) {
			this.command = command;
			this.url = url;
			this.requestData = requestData;
			// The registered RequestJsonSerializer decides the JSON shape of RequestData for both
			// the POST and the PUT body.
			gson = new GsonBuilder().registerTypeAdapter(RequestData.class, new RequestData.RequestJsonSerializer()).create();
		}

		public void run() {
			
			// A new client is built for each request with a 20 second connect timeout; a failed
			// connect or read surfaces as IOException below and is reported as FAIL_REQUEST.
			client = new OkHttpClient().newBuilder()
					.connectTimeout(20, TimeUnit.SECONDS)
					.build();
			Request.Builder builder = new Request.Builder();

			Logging.i("OkHttpClient", "@url:" + url);
		builder.url(url);
		builder.addHeader("cache-control", "no-cache");
		builder.addHeader("Content-Type", "application/json;");
		builder.addHeader("X-HIT-Version", "1.0");

			// SSID changes are sent as PUT, everything else as POST
			if (command.equals(PwmcDataConfig.CMD_SET_DEVSSID) || command.equals(PwmcDataConfig.CMD_CHG_USERSSID)) {
				builder.put(putRequestJsonBody());
			}else
			{
				builder.post(getRequestJsonBody());
			}


			try {
				// execute blocks this worker thread until the response arrives.
				Response response = client.newCall(builder.build()).execute();
				// The body is read before the status check so that failure callbacks can also pass
				// the raw server text.
				String responseToString = response.body().string();
				Logging.i("PwmcDataThread", "@command:" + command
						+ "@response code:" + response.code() + "@responseToString: " + responseToString);
				// Any status other than SUCCESS_CODE or CREATED_CODE counts as a failure and ends
				// the thread after one fail callback.
				if (response.code() != PwmcDataConfig.SUCCESS_CODE &&
						response.code() != PwmcDataConfig.CREATED_CODE) {

					Logging.i("PwmcDataThread fail code!!", response.code() +"  responseToString : "+responseToString);

					// The numeric code is compared as text with FAIL_404_FAIL and FAIL_401_FAIL;
					// on a match the code's own text is passed as failCode, while any other
					// non-success code is reported as FAIL_REQUEST_NOT_SUCCESS.
					if(String.valueOf(response.code()).equals(PwmcDataConfig.FAIL_404_FAIL)) {
						Logging.i("PwmcDataThread fail code2", response.code() +"  responseToString : "+responseToString);

						onPwmcDataCallback.onPwmcDataFailReceiver(String.valueOf(response.code()), command, responseToString);
						return;
					}else if(String.valueOf(response.code()).equals(PwmcDataConfig.FAIL_401_FAIL)){
						Logging.i("PwmcDataThread fail code3", response.code() +"  responseToString : "+responseToString);

						onPwmcDataCallback.onPwmcDataFailReceiver(String.valueOf(response.code()), command, responseToString);
						return;
					}else{
						Logging.i("PwmcDataThread fail code4", response.code() +"  responseToString : "+responseToString);

						onPwmcDataCallback.onPwmcDataFailReceiver(PwmcDataConfig.FAIL_REQUEST_NOT_SUCCESS, command, responseToString);
						return;
					}
				}

				Logging.i("PwmcDataThread", "SUCCESS_CODE : "+response.code() + " " + command);
				// For these four commands getResultData always builds a ResultData, so no null
				// check is made; a body that does not parse throws JsonSyntaxException instead.
				if (command.equals(PwmcDataConfig.CMD_REGISTER_DEVICE) ||
						command.equals(PwmcDataConfig.CMD_REGSUCCESS) ||
						command.equals(PwmcDataConfig.CMD_CHECK_VERSION) ||
						command.equals(PwmcDataConfig.CMD_REGISTER_CHECK_DEVICE)){

					ResultData resultData = getResultData(responseToString);
					resultData.setCommand(command);
					onPwmcDataCallback.onPwmcDataSuccessReceiver(resultData);
					Logging.i("PwmcDataThread", "PwmcDataThread : "+response.code() + " " + command);
				}else
				{
					// A command with no branch in getResultData gets null here and is reported as
					// FAIL_REQUEST_UNKNOWN with the raw body, even after a success status.
					ResultData resultData = getResultData(responseToString);
					Logging.i("PwmcDataThread", "resultData : "+resultData);
					if (resultData != null) {
						resultData.setCommand(command);
						onPwmcDataCallback.onPwmcDataSuccessReceiver(resultData);
					} else {
						onPwmcDataCallback.onPwmcDataFailReceiver(PwmcDataConfig.FAIL_REQUEST_UNKNOWN, command, responseToString);
					}
				}

			} catch (JsonSyntaxException jse) {

				// JsonSyntaxException is a RuntimeException, so it has to be caught before the
				// general Exception handler to get its own result; the fail callback receives
				// FAIL_RESPONSE and an empty data string.
				Logging.i("PwmcDataThread JsonSyntaxException!!", jse.getMessage());
				onPwmcDataCallback.onPwmcDataFailReceiver(PwmcDataConfig.FAIL_RESPONSE, command, "");
				return;

			} catch (IOException ie) {

				// Network errors, timeouts included, become FAIL_REQUEST with empty data.
				Logging.i("PwmcDataThread IOException!!", "100");
				onPwmcDataCallback.onPwmcDataFailReceiver(PwmcDataConfig.FAIL_REQUEST, command, "");
				return;

			} catch (Exception e) {
				// Any other exception, including the checked exceptions declared by
				// onPwmcDataSuccessReceiver, is only printed, so the callback hears nothing more
				// about this command.
				e.printStackTrace();
			}
		}

		/**
		 * Used for every command except the two SSID changes; it matches putRequestJsonBody apart
		 * from the log tag, and only the payload length is logged, not its content.
		 */
		private RequestBody getRequestJsonBody() {
			MediaType mediaType = MediaType.parse("application/json");
			String json =  gson.toJson(requestData);
			Logging.i("json_getRequestJsonBody", "length: " + json.length());
			return RequestBody.create(mediaType, json);
		}

		/**
		 * Body for the PUT branch taken by CMD_SET_DEVSSID and CMD_CHG_USERSSID.
		 */
		private RequestBody putRequestJsonBody() {
			MediaType mediaType = MediaType.parse("application/json");
			String json =  gson.toJson(requestData);
			Logging.i("json_putRequestJsonBody", "length: " + json.length());
			return RequestBody.create(mediaType, json);
		}

		// JsonTo<parse> -> Class<ResultData>
		private ResultData getResultData(String responseToString) throws JsonSyntaxException {
			// Starts as null, so a command without a matching branch returns null, which run
			// reports as an unknown failure.
			ResultData resultData = null;
			Logging.i("getResultData", "getResultData : "+command);
			Logging.i("getResultData", "getResultData : "+responseToString);

			if (command.equals(PwmcDataConfig.CMD_CHECK_VERSION))
			{
				Logging.i("CMD_CHECK_VERSION", command + " : " + responseToString);
				// The version check, representative change, device registration and registration
				// check responses all decode to HERIT_Response_single.
				HERIT_Response_single herit_response_single = gson.fromJson(responseToString, HERIT_Response_single.class);
				resultData = new ResultData(herit_response_single);

			}else if(command.equals(PwmcDataConfig.CMD_REPCHG_DEVICE))
			{
				Logging.i("CMD_REPCHG_DEVICE", command + " : " + responseToString);
				HERIT_Response_single herit_response_single = gson.fromJson(responseToString, HERIT_Response_single.class);
				resultData = new ResultData(herit_response_single);
			
			}else if(command.equals(PwmcDataConfig.CMD_REGISTER_DEVICE))
			{
				Logging.i("CMD_REGISTER_DEVICE", command + " : " + responseToString);
				HERIT_Response_single herit_response_single = gson.fromJson(responseToString, HERIT_Response_single.class);
				resultData = new ResultData(herit_response_single);

			}else if(command.equals(PwmcDataConfig.CMD_REGISTER_CHECK_DEVICE))
			{

				Logging.i("CMD_REGISTER_CHECK_DEVICE", command + " : " + responseToString);
				HERIT_Response_single herit_response_single = gson.fromJson(responseToString, HERIT_Response_single.class);
				resultData = new ResultData(herit_response_single);

			}
			else if(command.equals(PwmcDataConfig.CMD_REGSUCCESS))
			{

				Logging.i("CMD_REGSUCCESS", command+ " : " + responseToString);
				// CMD_REGSUCCESS responses decode to HERIT_status_find_array instead, matching the
				// device status array sent by requestRegSuccess.
				HERIT_status_find_array herit_status_find_array = gson.fromJson(responseToString, HERIT_status_find_array.class);
				resultData = new ResultData(herit_status_find_array);

				
			}

			return resultData;
		}
	}

	/**
	 * Implemented by the owner of this manager; normally one of its two methods is called per
	 * request.
	 */
	public interface OnPwmcDataCallback {
		/**
		 * The declared crypto exceptions land in run's catch-all and are only printed;
		 * UnsupportedEncodingException is an IOException, so if it is thrown here the FAIL_REQUEST
		 * fail callback follows the success call.
		 */
		void onPwmcDataSuccessReceiver(ResultData resultData) throws NoSuchPaddingException, InvalidAlgorithmParameterException, UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, InvalidKeyException;
		/**
		 * failCode is either the HTTP status as text or a PwmcDataConfig FAIL_ constant; data is
		 * the raw response body, or empty after parse and network errors.
		 */
		void onPwmcDataFailReceiver(String failCode, String command, String data);
	}

	/**
	 * Sends the OS type and the given version under info as CMD_CHECK_VERSION; the reply is parsed
	 * as HERIT_Response_single.
	 */
	public void requestLastAppVersion(String appVersion) {
		RequestData data = new RequestData();
		AppVersionInfoVO info = new AppVersionInfoVO();
		info.setOs_type(ServerConfig.OS);
		info.setVersion(appVersion);
		data.setInfo(info);
		String url = this.serverConfig.getCheckAppVersionURL();
		request(PwmcDataConfig.CMD_CHECK_VERSION, url, data);

	}

	/**
	 * Sends the account credentials plus the device MAC as device_id under regdevice, posted as
	 * CMD_REPCHG_DEVICE.
	 */
	public void requestReport(String id, String sso_token,String deviceMac, String terminal_id) {

		Logging.i("CMD_REPCHG_DEVICE","CMD_REPCHG_DEVICE");
		HERIT_device data_re_device = new HERIT_device();
		HERIT_Login_Request data_account = new HERIT_Login_Request();
		RequestData data = new RequestData();
		data_account.setuser_id(id);
		data_account.setsso_token(sso_token);
		data_account.setterminal_id(terminal_id);
		data.setaccount(data_account);
		data_re_device.setdevice_id(deviceMac);
		data.setregdevice(data_re_device);

		Logging.i("CMD_REPCHG_DEVICE", serverConfig.get_report_change_url());
		request(PwmcDataConfig.CMD_REPCHG_DEVICE, serverConfig.get_report_change_url(), data);

	}

	/**
	 * Only account data is sent, with the new SSID name carried in user_ssid_info;
	 * CMD_CHG_USERSSID makes the worker use PUT.
	 */
	public void requestChangeUserSsid(String id, String sso_token, String terminal_id, String ssidName) {

		Logging.i("CMD_REPCHG_DEVICE","CMD_REPCHG_DEVICE");
		HERIT_Login_Request data_account = new HERIT_Login_Request();
		RequestData data = new RequestData();
		data_account.setuser_id(id);
		data_account.setsso_token(sso_token);
		data_account.setterminal_id(terminal_id);
		data_account.setUser_ssid_info(ssidName);
		data.setaccount(data_account);

		Logging.i("CMD_CHG_USERSSID", serverConfig.setUserSsidUrl());
		request(PwmcDataConfig.CMD_CHG_USERSSID, serverConfig.setUserSsidUrl(), data);

	}

	/**
	 * Same account and regdevice shape as requestReport plus ssid_info; CMD_SET_DEVSSID selects
	 * PUT.
	 */
	public void requestChangeDeviceSsid(String id, String sso_token,String deviceMac, String terminal_id, String ssidName) {

		Logging.i("CMD_REPCHG_DEVICE","CMD_REPCHG_DEVICE");
		HERIT_device data_re_device = new HERIT_device();
		HERIT_Login_Request data_account = new HERIT_Login_Request();
		RequestData data = new RequestData();
		data_account.setuser_id(id);
		data_account.setsso_token(sso_token);
		data_account.setterminal_id(terminal_id);
		data.setaccount(data_account);
		data_re_device.setdevice_id(deviceMac);
		data_re_device.setSsid_info(ssidName);
		data.setregdevice(data_re_device);

		Logging.i("CMD_SET_DEVSSID", serverConfig.setDeviceSsidUrl());
		request(PwmcDataConfig.CMD_SET_DEVSSID, serverConfig.setDeviceSsidUrl(), data);

	}

	/**
	 * Registers a device with its MAC, coordinates and model, and the fixed
	 * ServerConfig.tcp_company, all under reg_device.
	 */
	public void requestNetset(String id, String sso_token,String terminal_id,String deviceMac, String model_id, String longitude, String latitude) {

		Logging.i("requestNetset","requestNetset");
		HERIT_Login_Request data_account = new HERIT_Login_Request();
		Register_device data_device = new Register_device();
		RequestData data = new RequestData();
		data_account.setuser_id(id);
		data_account.setsso_token(sso_token);
		data_account.setterminal_id(terminal_id);
		data.setaccount(data_account);
		data_device.setMac(deviceMac);
		data_device.setLongitude(longitude);
		data_device.setLatitude(latitude);
		data_device.setCompany(ServerConfig.tcp_company);
		data_device.setModel_id(model_id);

		data.setReg_device(data_device);

		Logging.i("requestNetset", serverConfig.get_Herit_netset_url());
		// Netset, NB-IoT set and inclusion all report back as CMD_REGISTER_DEVICE, so the callback
		// cannot tell them apart by command.
		request(PwmcDataConfig.CMD_REGISTER_DEVICE, serverConfig.get_Herit_netset_url(), data);

	}

	/**
	 * Payload is identical to requestNetset; only the URL differs.
	 */
	public void requestNbiotset(String id, String sso_token,String terminal_id,String deviceMac, String model_id, String longitude, String latitude) {

		Logging.i("requestNbiotSet","requestNbiotSet");
		HERIT_Login_Request data_account = new HERIT_Login_Request();
		Register_device data_device = new Register_device();
		RequestData data = new RequestData();
		data_account.setuser_id(id);
		data_account.setsso_token(sso_token);
		data_account.setterminal_id(terminal_id);
		data.setaccount(data_account);
		data_device.setMac(deviceMac);
		data_device.setLongitude(longitude);
		data_device.setLatitude(latitude);
		data_device.setCompany(ServerConfig.tcp_company);
		data_device.setModel_id(model_id);

		data.setReg_device(data_device);

		Logging.i("requestNbiotSet", serverConfig.get_Herit_nbiotset_url());
		request(PwmcDataConfig.CMD_REGISTER_DEVICE, serverConfig.get_Herit_nbiotset_url(), data);

	}

	/**
	 * Like requestNetset, but it also names the hub device that the new device joins through.
	 */
	public void requestInclusion(String id, String sso_token,String terminal_id,String hub_id,String model_id,String deviceMac, String longitude, String latitude) {

		Logging.i("requestInclusionSet","requestInclusionSet");
		HERIT_Login_Request data_account = new HERIT_Login_Request();
		Register_device data_device = new Register_device();
		RequestData data = new RequestData();
		data_account.setuser_id(id);
		data_account.setsso_token(sso_token);
		data_account.setterminal_id(terminal_id);
		data.setaccount(data_account);
		data_device.setHub_device_id(hub_id);
		data_device.setModel_id(model_id);
		data_device.setLongitude(longitude);
		data_device.setMac(deviceMac);
		data_device.setLatitude(latitude);
		data_device.setCompany(ServerConfig.tcp_company);

		data.setReg_device(data_device);

		Logging.i("requestNbiotSet", serverConfig.get_Herit_inclusion_url());
		request(PwmcDataConfig.CMD_REGISTER_DEVICE, serverConfig.get_Herit_inclusion_url(), data);

	}


	/**
	 * Sends the hub id, MAC, status and company, without coordinates or model, as
	 * CMD_REGISTER_CHECK_DEVICE.
	 */
	public void requestInclusionCheck(String id, String sso_token,String terminal_id,String hub_id,String deviceMac, String status){

		Logging.i("requestInclusionCheck","requestInclusionCheck");
		HERIT_Login_Request data_account = new HERIT_Login_Request();
		Register_device data_device = new Register_device();
		RequestData data = new RequestData();
		data_account.setuser_id(id);
		data_account.setsso_token(sso_token);
		data_account.setterminal_id(terminal_id);
		data.setaccount(data_account);
		data_device.setHub_device_id(hub_id);
		data_device.setCompany(ServerConfig.tcp_company);
		data_device.setMac(deviceMac);
		data_device.setStatus(status);

		data.setReg_device(data_device);

		Logging.i("requestInclusionCheck", serverConfig.get_Herit_inclusion_check_url());
		request(PwmcDataConfig.CMD_REGISTER_CHECK_DEVICE, serverConfig.get_Herit_inclusion_check_url(), data);

	}

	// reads the /100/0/11, /100/0/21 and /100/0/31 resources of the device
	public void requestRegSuccess(String id, String sso_token,String terminal_id, String deviceId) {

		RequestData data = new RequestData();
		HERIT_Login_Request data_account = new HERIT_Login_Request();

		ArrayList<HERIT_device> arr = new ArrayList<HERIT_device>();
		HERIT_device data_device = new HERIT_device();
		HERIT_device_msg data_device_msg = new HERIT_device_msg();
		ArrayList<HERIT_device_msg_arr> arr2 = new ArrayList<HERIT_device_msg_arr>();
		HERIT_device_msg_arr data_device_msg_arr1 = new HERIT_device_msg_arr();
		HERIT_device_msg_arr data_device_msg_arr2 = new HERIT_device_msg_arr();
		HERIT_device_msg_arr data_device_msg_arr3 = new HERIT_device_msg_arr();

		data_account.setuser_id(id);
		data_account.setsso_token(sso_token);
		data_account.setterminal_id(terminal_id);

		data_device_msg_arr1.setn("/100/0/11");
		arr2.add(data_device_msg_arr1);
		data_device_msg_arr2.setn("/100/0/21");
		arr2.add(data_device_msg_arr2);
		data_device_msg_arr3.setn("/100/0/31");
		arr2.add(data_device_msg_arr3);

		// The operation o is "r" and e holds the three resource paths; this single message goes to
		// one device entry, which is placed in the status list with device_arr set to true.
		data_device_msg.seto("r");
		data_device_msg.sete(arr2);

		data_device.setdevice_id(deviceId);
		data_device.setmsg(data_device_msg);

		arr.add(data_device);

		data.setdevice_arr(true);
		data.setaccount(data_account);
		data.setstatus(arr);

		// The reply is decoded as HERIT_status_find_array.
		request(PwmcDataConfig.CMD_REGSUCCESS, serverConfig.getStatusCheckUrl(), data);

	}

}
