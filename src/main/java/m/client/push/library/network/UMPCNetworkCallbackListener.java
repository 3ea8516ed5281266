package m.client.push.library.network;

import org.json.JSONObject;

/** Gets the UMPC server's answer to a session or purchase update. */
public interface UMPCNetworkCallbackListener {
	/**
	 * The server's answer arrives already parsed as JSON.
	 */
	void onResult(JSONObject result);
}
