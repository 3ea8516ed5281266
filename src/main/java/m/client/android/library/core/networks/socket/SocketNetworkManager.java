package m.client.android.library.core.networks.socket;

import android.app.ProgressDialog;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.HashMap;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

/**
 * The network manager of a socket server (a config net-server naming this class as manager,
 * url "tcp://host:port"). The request JSON ({"data":{"length","dataArray"}}) is packed by
 * SocketPacketManager into one fixed-length record and sent over a new connection, whose output
 * is then closed; the answer record, read to the end, is unpacked with the receive template the
 * page gave (NetReqOptions.templateName, {"data":{"vo"}}) and handed to the activity as
 * responseData(1, trCode, callback, json, options). A failure goes to its handlingError.
 */
public class SocketNetworkManager {
	private final String CLASS_TAG = "SOCKET_NETWORK";

	public void requestData(final String trCode, final DataHandler data, final String callBackName, final AbstractActivity activity, final NetReqOptions opt) {
		// The server entry is looked up once on the calling thread, and the worker reads only that
		// map.
		final HashMap<String, Object> info = CommonLibHandler.getInstance().getSelectedNetInfo(opt.targetServerName);
		// The dialog is created before the packet is stored, so that the stored entry can dismiss
		// it.
		ProgressDialog dialog = opt.indicator ? ProgressDialog.show(activity, "", opt.indicatorMsg, true, opt.cancelable) : null;
		final int seq = SocketPacketManager.getInstance().putPacketInfo(trCode, opt, callBackName, dialog, data, activity);

		new Thread() {
			@Override
			public void run() {
				SocketPacketManager packets = SocketPacketManager.getInstance();
				String encoding = TextUtils.isEmpty((String) info.get("ENCODING")) ? "UTF-8" : (String) info.get("ENCODING");
				String timeout = (String) info.get("TIMEOUT");
				// The timeout is the option's timeOut if positive, else the server's TIMEOUT in
				// ms, else 30000. It applies to the connect and to each read. For example, with
				// timeOut 0 and TIMEOUT "10000", both are 10 s.
				int finTimeOut = opt.timeOut > 0 ? opt.timeOut : TextUtils.isEmpty(timeout) ? 30000 : Integer.parseInt(timeout);
				try {
					URI uri = URI.create((String) info.get("URL"));
					Socket socket = new Socket();
					try {
						// A URL without a port gives -1, which InetSocketAddress rejects. That is
						// reported as error 9997.
						socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), finTimeOut);
						socket.setSoTimeout(finTimeOut);
						socket.getOutputStream().write(packets.convertRequestJsonToPacket(data.toString(), encoding).array());
						// Closing the output sends EOF, which marks the end of the request. The
						// reply is then read until the server closes its side.
						socket.shutdownOutput();

						InputStream in = socket.getInputStream();
						ByteArrayOutputStream reply = new ByteArrayOutputStream();
						byte[] buffer = new byte[4096];
						for (int n; (n = in.read(buffer)) > 0;)
							reply.write(buffer, 0, n);
						String json = packets.convertReceivedPacketToJson(new DataHandler(reply.toByteArray()), opt.templateName, encoding);
						PLog.i(CLASS_TAG, "// Response trCode[" + trCode + "], data[" + json + "]");

						// The dialog is closed before the activity gets the data.
						packets.removeProgressDialog(seq);
						activity.responseData(1, trCode, callBackName, json, opt);
					} finally {
						socket.close();
					}
				} catch (Exception e) {
					PLog.printTrace(e);
					packets.removeProgressDialog(seq);
					// A null message is passed as "null".
					activity.handlingError(opt.targetServerName, trCode, "9997", String.valueOf(e.getMessage()), opt);
				}
				// The packet is removed after either outcome, once the activity callback has
				// returned.
				packets.removePacketInfo(seq);
			}
		}.start();
	}
}
