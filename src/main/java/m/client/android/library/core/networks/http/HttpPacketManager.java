package m.client.android.library.core.networks.http;

import android.app.ProgressDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.PLog;

/**
 * HTTP 요청 전문 정보를 전문번호(packet sequence id)별로 보관한다.
 * 응답이 오면 전문번호로 요청한 화면, 콜백 함수, 옵션, ProgressDialog를 찾는다.
 */
public class HttpPacketManager
{
	private final String CLASS_TAG 						= "HTTP_PACKET_MANAGER";

	private static HttpPacketManager instance;

	// Numbers are never reused, not even after clearAllPacketInfo, so a late reply to a dropped
	// request cannot be routed to a newer request.
	private int packetSeqNum							= 0;

	/**
	 * Entries are in request order, so removeAllProgressDialog closes dialogs oldest first. The
	 * map is only touched while holding this object's lock.
	 */
	private final Map<Integer, PacketInfo> packetInfo	= new LinkedHashMap<Integer, PacketInfo>();

	private static class PacketInfo
	{
		String			trCode;
		NetReqOptions	netOptions;
		String			cbFuncName;
		ProgressDialog	progressDialog;
		Object			caller;
	}

	private HttpPacketManager()
	{
	}

	public static HttpPacketManager getInstance()
	{
		if(instance == null)
		{
			synchronized (HttpPacketManager.class)
			{
				if(instance == null)
				{
					instance = new HttpPacketManager();
				}
			}
		}

		return instance;
	}

	/**
	 * 전문 정보를 저장한다.
	 * @param trCode : TR 코드
	 * @param netOptions : 요청 옵션
	 * @param cbFuncName : 응답을 받을 콜백 함수 이름
	 * @param progressDialog : 요청 중 표시한 ProgressDialog (없으면 null)
	 * @param caller : 요청한 객체 (액티비티)
	 * @return 저장된 전문번호
	 */
	public synchronized int putPacketInfo(String trCode, NetReqOptions netOptions, String cbFuncName, ProgressDialog progressDialog, Object caller)
	{
		PacketInfo packet		= new PacketInfo();
		packet.trCode			= trCode;
		packet.netOptions		= netOptions;
		packet.cbFuncName		= cbFuncName;
		packet.progressDialog	= progressDialog;
		packet.caller			= caller;

		// Numbers are handed out from 0 upward, and each call takes the next one.
		int seqNum = packetSeqNum++;
		packetInfo.put(seqNum, packet);
		PLog.i(CLASS_TAG, "CREATE HTTP PACKET SEQ NUM[" + seqNum + "], trCode[" + trCode + "], pending[" + packetInfo.size() + "]");

		return seqNum;
	}

	public synchronized String getTrCode(int seqNum)
	{
		// A number that was removed or cleared gives null from every getter, so a late reply finds
		// nothing to route to.
		PacketInfo packet = packetInfo.get(seqNum);
		return packet == null ? null : packet.trCode;
	}

	public synchronized NetReqOptions getNetworkOptions(int seqNum)
	{
		PacketInfo packet = packetInfo.get(seqNum);
		return packet == null ? null : packet.netOptions;
	}

	public synchronized String getCallBackFunctionName(int seqNum)
	{
		PacketInfo packet = packetInfo.get(seqNum);
		return packet == null ? null : packet.cbFuncName;
	}

	public synchronized Object getCallerObject(int seqNum)
	{
		PacketInfo packet = packetInfo.get(seqNum);
		return packet == null ? null : packet.caller;
	}

	/**
	 * 전문 정보를 삭제한다. ProgressDialog는 닫지 않는다 (removeProgressDialog 사용).
	 * Unknown numbers are ignored.
	 */
	public synchronized void removePacketInfo(int seqNum)
	{
		if(packetInfo.remove(seqNum) != null)
			PLog.i(CLASS_TAG, "REMOVE HTTP PACKET SEQ NUM[" + seqNum + "], pending[" + packetInfo.size() + "]");
	}

	/**
	 * 해당 전문의 ProgressDialog를 닫는다. 전문 정보는 남는다.
	 */
	public void removeProgressDialog(int seqNum)
	{
		ProgressDialog dialog = null;
		// The dialog is taken out under the lock but dismissed after it is released, so UI work
		// never runs while the lock is held. Setting it to null means a second call does nothing.
		synchronized (this)
		{
			PacketInfo packet = packetInfo.get(seqNum);
			if(packet != null)
			{
				dialog = packet.progressDialog;
				packet.progressDialog = null;
			}
		}
		dismiss(dialog);
	}

	/**
	 * 보관 중인 모든 전문의 ProgressDialog를 닫는다. 전문 정보는 남는다.
	 */
	public void removeAllProgressDialog()
	{
		// Dialogs are collected under the lock and dismissed outside it, for the same reason as in
		// removeProgressDialog.
		List<ProgressDialog> dialogs = new ArrayList<ProgressDialog>();
		synchronized (this)
		{
			for(PacketInfo packet : packetInfo.values())
			{
				if(packet.progressDialog != null)
				{
					dialogs.add(packet.progressDialog);
					packet.progressDialog = null;
				}
			}
		}
		for(ProgressDialog dialog : dialogs)
		{
			dismiss(dialog);
		}
	}

	/**
	 * 모든 ProgressDialog를 닫고 모든 전문 정보를 삭제한다.
	 */
	public void clearAllPacketInfo()
	{
		// Dialogs are closed before the entries are cleared, because clearing first would lose the
		// only references to them.
		removeAllProgressDialog();
		synchronized (this)
		{
			packetInfo.clear();
		}
		PLog.i(CLASS_TAG, "CLEAR ALL HTTP PACKET INFO");
	}

	private void dismiss(ProgressDialog dialog)
	{
		if(dialog == null) return;
		try
		{
			// Dialog.dismiss posts itself to the dialog's own thread when called from another one.
			dialog.dismiss();
		}
		catch(Exception e)
		{
			// The exception is only logged, so the remaining dialogs in removeAllProgressDialog
			// are still closed.
			PLog.printTrace(e);
		}
	}
}
