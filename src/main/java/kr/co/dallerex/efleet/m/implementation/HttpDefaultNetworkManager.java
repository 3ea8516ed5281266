/*
 * Sends JSON requests to an HTTP server and routes each reply back to the activity that asked for
 * it, keeping every request in the shared HttpPacketManager under an integer packet id.
 * requestData shows an optional progress dialog and registers the request, then on a new thread
 * connects and builds the HTTP header, the JSON "head" and the full request text before sending
 * it. getResponseData parses the reply, finds the packet id again through the echoed head
 * "screen_id", and passes the body to the caller's responseData only when result_code is "200".
 * Every failure goes through the handlingError overloads, which drop the packet's dialog and
 * stored info and report on the UI thread of the chosen activity.
 */
package kr.co.dallerex.efleet.m.implementation;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.Toast;

import java.util.HashMap;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.networks.http.AsyncHttpNetwork;
import m.client.android.library.core.networks.http.HttpPacketManager;
import m.client.android.library.core.networks.http.RequestParams;
import m.client.android.library.core.utils.Indicator;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.AbstractActivity;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpDefaultNetworkManager extends AsyncHttpNetwork
{
	private final String CLASS_TAG = "NETWORK_PROCESSING";
	
	CommonLibHandler				commHandle;		//CommonLibHandler Object
	ProgressDialog					progressDialog;
	
	Indicator						mProgress;
	
	/**
	 * Reads app, device and server settings from the CommonLibHandler singleton, which the header
	 * builders below use on every request.
	 */
	public HttpDefaultNetworkManager()
	{
		commHandle = CommonLibHandler.getInstance();
		
		progressDialog	= null;
		mProgress		= null;
	}
	
	/**
	 * 서버에 접속하여 데이터를 요청한다.
	 * @param trCode	: TR코드
	 * @param data		: 전송전문 데이터
	 * @param userData	: 사용자정의 데이터
	 * @param activity	: 응답데이터를 받을 액티비티객체
	 * @param opt		: 프로젝트 필요에 따라 추가될 수 있는 옵션 설정객체
	 */
	@Override
	public synchronized void requestData(final String trCode, final DataHandler data, final String userData, Object activity, NetReqOptions opt)
	{
		// A null opt is replaced by default options, so every later step can read the option
		// fields without a null check.
		final NetReqOptions finalNetReqOptions;
		if(opt == null) {
			finalNetReqOptions = new NetReqOptions();
		} else {
			finalNetReqOptions = opt;
		}
		
		ProgressDialog dialog = null;
		// The dialog is created here on the calling thread, before the worker thread starts, and
		// is handed to HttpPacketManager so that a response or error handler can remove it later.
		if(finalNetReqOptions.indicator)
		{
			String message = finalNetReqOptions.indicatorMsg;
			dialog = ProgressDialog.show((AbstractActivity) activity, "", message, true, finalNetReqOptions.cancelable);
			
			//Custom Progress layout file path name
			if(message.trim().equals(""))	//progress message가 없는 경우에만 custom layout 사용
				dialog.setContentView(Utils.getDynamicID(commHandle.getApplicationContext(), "layout", "addon_net_progressnetworkdialoglayout"));
			
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));	//배경을 투명하게
			dialog.show();
		}
		
		//요청 정보를 ProgressDialog, activity객체와 함께 HttpPacketManager에 저장
		final int packetSeqId = HttpPacketManager.getInstance().putPacketInfo(trCode, finalNetReqOptions, userData, dialog, activity);	
		
		// synchronized covers only this setup; connecting, building and sending run on this thread
		// outside the lock.
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					PLog.i(CLASS_TAG, "////////////////////////////////////////////////////////////////////////////////");
					PLog.i(CLASS_TAG, "// Request Data trCode[" + trCode + "], Options[dummy:" + finalNetReqOptions.dummy + ", encrypt:" + finalNetReqOptions.encrypt + ", indicator:" + finalNetReqOptions.indicator + ", indicatorMsg:" + finalNetReqOptions.indicatorMsg + "], packetSeqId:" + packetSeqId + "]");
					PLog.i(CLASS_TAG, "////////////////////////////////////////////////////////////////////////////////");
					
					//Connect the HTTP server
					if(!connect(packetSeqId)) return;
					
					/*
					 * 1. Request HTTP Header 설정
					 */
					JSONObject httpHeader = setRequestHttpHeader(trCode, finalNetReqOptions, packetSeqId);

					/*
					 * 2. Request Header 설정
					 */					
					JSONObject header = setRequestHeader(userData, packetSeqId, finalNetReqOptions);
					
					/*
					 * 3. Data 설정
					 */					
					String requestText = setRequestData(header, data, finalNetReqOptions, packetSeqId);
					
					/*
					 * 4. Send Data to HTTP Server
					 */					
					if(requestText != null) {
						new RequestParams(_encoding);
						
						PLog.e("STRAT", "-- Update 전문 통신 시작 <<<<<<<<<<<<<<");
						requestAndReceiveData(finalNetReqOptions.retargetUrl, httpHeader, null, requestText, finalNetReqOptions, packetSeqId);
					}
				}
				catch (Exception e)
				{
					// Any exception thrown while building or sending is reported as error 9997
					// with the first internal network message.
					handlingError(9997, Utils.getDynamicID(commHandle.getApplicationContext(), "string", "mp_addon_net_error_msg_internal_network1"), packetSeqId);
				}
			}
		}.start();
	}
	
	@Override
	public JSONObject setRequestHttpHeader(String trCode, NetReqOptions opt, int packetSeqId)
	{
		boolean encrypt			= opt.encrypt;
		boolean dummy			= opt.dummy;
		
		// If no network info exists for opt.targetServerName, the get calls below throw; the
		// exception is only logged, both values stay null, and the TR-code header style is used.
		HashMap<String, Object> selectedNetInfo = commHandle.getSelectedNetInfo(opt.targetServerName);
		
		String resourceUpdateUri = null;
		String encodingType = null;
		
		try {
			resourceUpdateUri = (String)selectedNetInfo.get("RESOURCEUPDATEURI");
			encodingType = (String)selectedNetInfo.get("ENCODING");
		}catch(Exception e) {
			PLog.i("NETWORK_PROCESSING", e.toString());
		}
		
		/*
		 * 1. Request Http Header 설정
		 */
		JSONObject httpHeader = new JSONObject();
		try
		{
			// Two header styles are used. Without RESOURCEUPDATEURI, the header carries the data
			// type, TR code, encryption flag "y"/"n" and a service_code of "dummy" or "". With it,
			// plain JSON headers are sent instead, e.g. ENCODING "UTF-8" gives "application/json;
			// charset=UTF-8".
			if (resourceUpdateUri == null) {
				httpHeader.put("user_data_type", commHandle.g_strNetworkDataType);		//데이터형식
				httpHeader.put("user_com_code", trCode);								//TR-CODE
				httpHeader.put("user_data_enc", encrypt ? "y" : "n");					//암호화 여부
				if(dummy) httpHeader.put("service_code", "dummy");
				else 	  httpHeader.put("service_code", "");
			} else {
				httpHeader.put("Content-Type",  "application/json; charset=" + encodingType);
				httpHeader.put("Accept",  "application/json");
				
				// In the JSON style the TR code is not sent in the header, so it is kept on the
				// options object instead.
				opt.trCode = trCode;
			}
			PLog.i(CLASS_TAG, "// Request Http Header [" + httpHeader.toString() + "]");
		}
		catch (JSONException e) {
			PLog.printTrace(e);
		}
		catch (Exception e) {
			handlingError(9997, Utils.getDynamicID(commHandle.getApplicationContext(), "string", "mp_addon_net_error_msg_internal_network1"), packetSeqId);
			PLog.printTrace(e);
			return null;
		}
		return httpHeader;
	}

	/**
	 * Builds {"head": {...}} from the app and device fields in commHandle. screen_id is the packet
	 * id as text, e.g. 7 becomes "7".
	 */
	@Override
	public JSONObject setRequestHeader(String userData, int packetSeqId, NetReqOptions opt)
	{
		/*
		 * 2. Request Header 설정
		 */
		JSONObject jsonObject = new JSONObject();
		JSONObject head = new JSONObject();
		try
		{
			head.put("app_version", commHandle.g_strAppVersion);				//app_version
			head.put("app_name", commHandle.g_strAppName);						//app_name
			head.put("appid", commHandle.g_strAppID);
					
			head.put("screen_id", String.valueOf(packetSeqId));						//screen_id
			head.put("system_version", commHandle.g_strDeviceOsVersion);	   	//system_version
			head.put("system_name", commHandle.g_strAppSystemName);			   	//system_name
			head.put("device_id", commHandle.g_strDeviceID);					//device_id
			head.put("device_md", commHandle.g_strDeviceModelName);    			//device_md
			
			head.put("callback_request_data_flag", "n");
			
			// head is added before the action fields are filled in; later puts still show up in
			// jsonObject because it holds the same head object.
			jsonObject.put("head", head);
			
			// action and service_id come from opt.userData parsed as JSON. If it is null, not
			// JSON, or lacks a key, the failure is only logged and the head is sent without the
			// missing field; action may already be set when service_id fails.
			try
			{
				JSONObject _userData = new JSONObject(opt.userData);
				head.put("action", _userData.getString("action"));
				head.put("service_id", _userData.getString("service_id"));
			}
			catch (Exception e)
			{
				PLog.printTrace(e);
			}
			
			PLog.i(CLASS_TAG, "// Request Header [" + jsonObject.toString() + "]");
		}
		catch (JSONException e) {
			PLog.printTrace(e);
			return null;
		}
		catch (Exception e) {
			handlingError(9997, Utils.getDynamicID(commHandle.getApplicationContext(), "string", "mp_addon_net_error_msg_internal_network2"), packetSeqId);
			PLog.printTrace(e);
			return null;
		}
		
		return jsonObject;
	}
	
	/**
	 * Builds {"head": ..., "body": ...} and returns it as text. If setRequestHeader returned null,
	 * header.get throws here, error 9997 with the second internal network message is reported, and
	 * null is returned.
	 */
	@Override
	public String setRequestData(JSONObject header, DataHandler data, NetReqOptions opt, int packetSeqId)
	{
		boolean encrypt		= opt.encrypt;
		
		/*
		 * 3. Data 설정
		 */
		JSONObject jsonObject = null;
		JSONObject sendObject = null;
		try
		{
			jsonObject = new JSONObject();
			jsonObject.put("head", header.get("head"));
			
			// The body is tried first as a JSON object, then as a JSON array. If both parses fail,
			// or data is null, the request is sent with only a head.
			if(data != null) {
				try {
					jsonObject.put("body", new JSONObject(data.toString()));
					PLog.i(CLASS_TAG, "// Request Data [" + data.toString() + "]");
				}
				catch(Exception e) {
					if(data != null) {
						try {
							jsonObject.put("body", new JSONArray(data.toString()));
							PLog.i(CLASS_TAG, "// Request Data [" + data.toString() + "]");
						}
						catch(Exception e2) {
							PLog.printTrace(e2);
						}
					}
				}
			}
			
			sendObject = jsonObject;
		}
		catch (Exception e) {
			handlingError(9997, Utils.getDynamicID(commHandle.getApplicationContext(), "string", "mp_addon_net_error_msg_internal_network2"), packetSeqId);
			PLog.printTrace(e);
			return null;
		}
		
		return sendObject.toString();
	}
	
	/**
	 * Copies each response header into a JSON object by name; with duplicate names, the last value
	 * wins. A JSONException reports error 9997 and returns null. A null headers array throws a
	 * NullPointerException that this method does not catch, so it reaches the caller.
	 */
	public JSONObject getResponseHttpHeader(Header[] headers, int packetSeqId)
	{
		try
		{
			JSONObject responseHttpHeaders = new JSONObject();
			for (int i = 0; i < headers.length; i++)
			{
				responseHttpHeaders.put(headers[i].getName(), headers[i].getValue());
			}
			
			String dataType = null;										//user_data_type
			String comCode = null;										//user_com_code
			String dataEnc = null;										//user_data_enc
			String resourceUpdateContentType = null;
			
			if (!responseHttpHeaders.isNull("user_data_type"))
				dataType = responseHttpHeaders.getString("user_data_type");
			
			if (!responseHttpHeaders.isNull("user_com_code"))
				comCode = responseHttpHeaders.getString("user_com_code");
			
			if (!responseHttpHeaders.isNull("user_data_enc"))
				dataEnc = responseHttpHeaders.getString("user_data_enc");
			
			if (!responseHttpHeaders.isNull("Content-Type"))
				resourceUpdateContentType = responseHttpHeaders.getString("Content-Type");
			
			PLog.i(CLASS_TAG, "////////////////////////////////////////////////////////////////////////////////");
			PLog.i(CLASS_TAG, "// Response Data trCode[" + comCode + "]");
			PLog.i(CLASS_TAG, "////////////////////////////////////////////////////////////////////////////////");
			PLog.i(CLASS_TAG, "// Response Http Header[" + responseHttpHeaders.toString() + "]");
			
			return responseHttpHeaders;
		}
		catch(JSONException e)
		{
			handlingError(9997, Utils.getDynamicID(commHandle.getApplicationContext(), "string", "mp_addon_net_error_msg_internal_network3"), packetSeqId);
			PLog.printTrace(e);
			return null;
		}
	}

	/**
	 * Any parse failure, such as a reply that is not JSON or lacks "head" or "body", is reported
	 * once as error 9997 for the incoming packetSeqId and ends the method before any routing.
	 */
	@Override
	public synchronized void getResponseData(Header[] headers, String responseString, int packetSeqId)
	{
		String comCode			= "";
		String resultCode		= "";
		String resultMsg		= "";
		String callbackFunction = "";
		// Set from screen_id, else packetSeqId; a response that cannot be parsed is answered with
		// error 9997 for packetSeqId.
		int nPacketSeqId		= -1;
		String bodyString		= null;
		
		try
		{
			//HTTP Header
			JSONObject responseHttpHeaders = getResponseHttpHeader(headers, packetSeqId);
			
			JSONObject newHttpResponseResponse = new JSONObject(responseString);
			JSONObject newResponseHeader = (JSONObject)newHttpResponseResponse.get("head");
			PLog.i(CLASS_TAG, "// Response Header[" + newResponseHeader.toString() + "]");
			
			// A body that is neither an object nor an array, such as a string or number, is passed
			// on as its String.valueOf text.
			Object body = newHttpResponseResponse.get("body");
			if(body instanceof JSONObject) {
				bodyString = ((JSONObject) newHttpResponseResponse.get("body")).toString();
				PLog.i(CLASS_TAG, "// Response Data[" + bodyString + "]");
			} else {
				if(body instanceof JSONArray) {
					bodyString = ((JSONArray) newHttpResponseResponse.get("body")).toString();
					PLog.i(CLASS_TAG, "// Response Data[" + bodyString + "]");
				} else {
					bodyString = String.valueOf(body);
				}
			}
			
			if (!responseHttpHeaders.isNull("user_com_code"))
				comCode = responseHttpHeaders.getString("user_com_code");
			
			// When the server sends no user_com_code header, the TR code stored for this packet is
			// used.
			if(comCode == null || comCode.equals(""))
				comCode = HttpPacketManager.getInstance().getTrCode(packetSeqId);
			
			//JSON RESULT CODE
			if (!newResponseHeader.isNull("result_code"))
				resultCode = newResponseHeader.getString("result_code");
			
			//JSON RESULT MESSAGE
			if (!newResponseHeader.isNull("result_msg"))
				resultMsg = newResponseHeader.getString("result_msg");
			
			//JSON CALLBACK FUNCTION
			if (!newResponseHeader.isNull("callback_function"))
				callbackFunction = newResponseHeader.getString("callback_function");
			
			
			// The server's screen_id decides which stored request this reply belongs to; e.g. "7"
			// selects packet 7. A non-numeric screen_id throws and is handled as 9997.
			if (!newResponseHeader.isNull("screen_id"))
				nPacketSeqId = Integer.valueOf(newResponseHeader.getString("screen_id"));
			else
				nPacketSeqId = packetSeqId;
			
			PLog.i(CLASS_TAG, "// Result Code[" + resultCode + "], Message[" + resultMsg + "], PacketId[" + nPacketSeqId + "]");
			PLog.i(CLASS_TAG, "////////////////////////////////////////////////////////////////////////////////");
		}
		catch (Exception e)
		{
			PLog.printTrace(e);
			handlingError(9997, Utils.getDynamicID(commHandle.getApplicationContext(), "string", "mp_addon_net_error_msg_internal_network3"), packetSeqId);
			return;
		}

		/* HttpPacketManager로 다중호출을 관리 */
		AbstractActivity activity = (AbstractActivity) HttpPacketManager.getInstance().getCallerObject(nPacketSeqId);
		// The caller is looked up under the id from screen_id, not under the incoming packetSeqId.
		if(activity != null) // 4-1. 호출한 액티비티가 있는 경우
		{
			String cbFunction = HttpPacketManager.getInstance().getCallBackFunctionName(nPacketSeqId);
			NetReqOptions opt = HttpPacketManager.getInstance().getNetworkOptions(nPacketSeqId);
			
			HttpPacketManager.getInstance().removeProgressDialog(nPacketSeqId);	//Progress Dialog 삭제
			
			// Only the exact text "200" counts as success. Any other result code clears every
			// progress dialog, not just this packet's, before the error is reported.
			if(resultCode.compareTo("200") == 0)
				activity.responseData(0, comCode, cbFunction, bodyString.toString(), opt);
			else {
				HttpPacketManager.getInstance().removeAllProgressDialog();
				handlingError(activity, comCode, toErrorCode(resultCode), resultMsg, opt);
			}
		}
		else // 4-2. 호출한 액티비티가 없는 경우
		{
			HttpPacketManager.getInstance().removeAllProgressDialog();	//Progress Dialog 삭제
			handlingError((AbstractActivity) ActivityHistoryManager.getInstance().getTopActivity(),
							comCode,
							toErrorCode(resultCode),
							resultMsg,
							null);
		}
		
		// The packet's info is dropped on every path that reaches this point.
		HttpPacketManager.getInstance().removePacketInfo(nPacketSeqId);
	}
	
	/**
	 * Calls from network threads are posted to the activity's UI thread, since Toast and activity
	 * callbacks need it. With a null activity the error is only logged.
	 */
	public synchronized void handlingError(final AbstractActivity activity, final String trCode, final int errCode, final String errMessage, final NetReqOptions netReqOpt)
	{
		PLog.i(CLASS_TAG, "// Handling Error trCode[" + trCode + "], errCode[" + errCode + "], errMessage[" + errMessage + "]");

		if(activity != null) {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run()
				{
					String _errCode = String.valueOf(errCode);
					String _errMessage = errMessage;
					switch(errCode) {
					// For 404 the server message is replaced with the local connection error text.
					case 404:
						_errMessage = activity.getString(Utils.getDynamicID(commHandle.getApplicationContext(), "string", "mp_network_connection_error"));
						Toast.makeText(activity, _errMessage, Toast.LENGTH_SHORT).show();
						activity.handlingError(_agent, trCode, _errCode, _errMessage, netReqOpt);
						break;
					// For 9996 and 9997, an empty message becomes the default connection error
					// text. After the toast, control falls through to the default case, so
					// activity.handlingError is still called. Other codes reach the activity
					// without a toast.
					case 9996:
					case 9997:
						if (_errMessage == null || errMessage.equals(""))
						{
							// default connection error message
							_errMessage = activity.getString(Utils.getDynamicID(commHandle.getApplicationContext(), "string", "mp_network_connection_error"));
						}
						
						Toast.makeText(activity, _errMessage, Toast.LENGTH_SHORT).show();
					default:
						activity.handlingError(_agent, trCode, _errCode, _errMessage, netReqOpt);
					}
				}
			});

		}
	}
	
	/**
	 * Options and TR code are read before the packet info is removed, because removal discards
	 * them.
	 */
	@Override
	public synchronized void handlingError(int errCode, String errMessage, int packetSeqId)
	{
		NetReqOptions opt = HttpPacketManager.getInstance().getNetworkOptions(packetSeqId);
		String trCode = HttpPacketManager.getInstance().getTrCode(packetSeqId);
		HttpPacketManager.getInstance().removeProgressDialog(packetSeqId);	//Progress Dialog 삭제
		HttpPacketManager.getInstance().removePacketInfo(packetSeqId);
		
		
		handlingError((AbstractActivity) ActivityHistoryManager.getInstance().getTopActivity(),
									  trCode,
									  errCode,
									  errMessage,
									  opt);
		
	}
	
	/**
	 * msgCode is a string resource id resolved against the top activity. With no activity the
	 * message is "", and the error is only logged further down.
	 */
	public synchronized void handlingError(int errCode, int msgCode, int packetSeqId)
	{
		AbstractActivity activity = (AbstractActivity) ActivityHistoryManager.getInstance().getTopActivity();
		handlingError(errCode, 
								activity == null ? "" : activity.getString(msgCode),
								packetSeqId);
	}
	
	/**
	 * Converts a server result code to an int, e.g. "500" gives 500, while "E01" or "" gives 9997
	 * and is shown like an internal error.
	 */
	private int toErrorCode(String resultCode)
	{
		try {
			return Integer.parseInt(resultCode);
		} catch (NumberFormatException e) {
			return 9997;
		}
	}
	
	/**
	 * All stored requests are forgotten before the connection is closed, so replies that arrive
	 * later find no caller and are routed to the top activity.
	 */
	@Override
	public void disconnect()
	{
		HttpPacketManager.getInstance().clearAllPacketInfo();
		super.netDisconnect();
	}
}
