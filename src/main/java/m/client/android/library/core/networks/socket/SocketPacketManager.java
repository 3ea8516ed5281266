/*
 * Keeps a process-wide registry of pending socket requests and converts between JSON layout
 * descriptions and binary packets. Each request is stored under a sequence number as a six-slot
 * list (transaction code, network options, callback name, progress dialog, send buffer, caller)
 * addressed by the PACKET_INFO constants, and the getters, removal methods and dialog helpers all
 * work on that one map. convertRequestJsonToPacket writes the typed fields of a request
 * description into a DataHandler. convertReceivedPacketToJson reads a received DataHandler back
 * into JSON by following a field list that may contain one repeated block at a time.
 */
package m.client.android.library.core.networks.socket;

import android.app.ProgressDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocketPacketManager
{
	/**
	 * Slot indexes in each stored request list; putPacketInfo fills them with
	 * LinkedList.add(index, value) in ascending order, so they must stay consecutive from 0 or the
	 * add throws.
	 */
	public static final int PACKET_INFO_TRCODE 			= 0;
	public static final int PACKET_INFO_NETOPTIONS 		= 1;
	public static final int PACKET_INFO_CBFUNCNAME 		= 2;
	public static final int PACKET_INFO_PROGRESS 		= 3;
	public static final int PACKET_INFO_SENDBUFF 		= 4;
	public static final int PACKET_INFO_CALLER_OBJECT 	= 5;
	
	/**
	 * Codes found in the first element of each "vo" entry that convertReceivedPacketToJson walks;
	 * REPEAT_COUNT reuses codes 0 to 3 as its second element to say how the count is encoded.
	 */
	private static final int RECV_TYPE_STRING 			= 0;
	private static final int RECV_TYPE_INT 				= 1;
	private static final int RECV_TYPE_SHORT 			= 2;
	private static final int RECV_TYPE_BYTE 			= 3;
	private static final int RECV_TYPE_REPEAT_COUNT 	= 4;
	private static final int RECV_TYPE_REPEAT_START 	= 5;
	private static final int RECV_TYPE_REPEAT_END 		= 6;
	private static final int RECV_TYPE_STRING_AFTER_ALL = 7;

	/**
	 * Codes found in the first element of each "dataArray" entry in a request description; any
	 * other code is skipped without writing bytes.
	 */
	private static final int SEND_TYPE_STRING 			= 0;
	private static final int SEND_TYPE_INT 				= 1;
	private static final int SEND_TYPE_SHORT 			= 2;
	private static final int SEND_TYPE_BYTE 			= 3;
	
	private final String CLASS_TAG 						= "SOCKET_PACKET_MANAGER";
	
	private static SocketPacketManager instance;
	/**
	 * Static, so numbering is shared across the process; clearAllPacketInfo sets it back to 0.
	 */
	private static Integer packetSeqNum					= 0;
	
	/**
	 * A LinkedHashMap keeps insertion order, so print and the loops over keySet visit requests
	 * oldest first.
	 */
	Map<Integer, Object> packetInfo						= null;

	private SocketPacketManager()
	{
		this.packetInfo = new LinkedHashMap<Integer, Object>();
	}
	
	/**
	 * Created on the first call; the check is repeated inside the class lock so a thread that
	 * waited on the lock does not build a second instance.
	 */
	public static SocketPacketManager getInstance()
	{
		if(instance == null)
		{
			synchronized (SocketPacketManager.class)
			{
				if(instance == null)
				{
					instance = new SocketPacketManager();
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * Post-increment hands out the current value, so numbering starts at 0 and goes up by one per
	 * call; it is only called from the synchronized putPacketInfo.
	 */
	private Integer generatePacketSeqNum()
	{
		int rtVal = packetSeqNum++;
		
		return new Integer(rtVal);
	}

	/**
	 * 전문 정보를 저장한다.
	 * @return 저장된 전문번호
	 */
	public synchronized int putPacketInfo(String trCode, NetReqOptions netOptions, String cbFuncName, Object progressDialog, Object caller)
	{
		// Same as the six-argument form with no send buffer, so the SENDBUFF slot holds null.
		return putPacketInfo(trCode, netOptions, cbFuncName, progressDialog, null, caller);
	}

	/**
	 * 전문 정보를 저장한다.
	 * @return 저장된 전문번호
	 */
	public synchronized int putPacketInfo(String trCode, NetReqOptions netOptions, String cbFuncName, Object progressDialog, DataHandler sendBuff, Object caller)
	{
		// Always a LinkedList, which getPacketInfo relies on when it casts the stored value.
		List<Object> packet						= new LinkedList<Object>();
		packet.add(PACKET_INFO_TRCODE, trCode);
		packet.add(PACKET_INFO_NETOPTIONS, netOptions);
		packet.add(PACKET_INFO_CBFUNCNAME, cbFuncName);
		packet.add(PACKET_INFO_PROGRESS, progressDialog);
		packet.add(PACKET_INFO_SENDBUFF, sendBuff);
		packet.add(PACKET_INFO_CALLER_OBJECT, caller);

		Integer genPNum			= generatePacketSeqNum();
		PLog.i(CLASS_TAG, "CREATE SOCKET PACKET SEQ NUM[" + genPNum + "]");
		packetInfo.put(genPNum, packet);
		
		print();
		
		return genPNum; 
	}

	/**
	 * Returns null for an unknown sequence number.
	 */
	public synchronized LinkedList<Object> getPacketInfo(int seqNum)
	{
		return (LinkedList<Object>) packetInfo.get(Integer.valueOf(seqNum));
	}
	
	/**
	 * An unknown sequence number is ignored rather than creating an entry.
	 */
	public synchronized void setPacketInfoProgressDialog(Integer seqNum, ProgressDialog progressDialog)
	{
		List<Object> packet						= (List<Object>) packetInfo.get(seqNum);
		if(packet != null)
		{
			packet.set(PACKET_INFO_PROGRESS, progressDialog);
		}
	}
	
	/**
	 * Flattens every object in data.headArray into one ordered map; a key that appears in a later
	 * object overwrites the earlier value. Returns null when the array is empty or when parsing
	 * fails, in which case the stack trace is logged.
	 */
	public LinkedHashMap<String, Object> getConvertedHeadInfo(String jsonData)
	{
		JSONObject currJsonObj 				= null;
		JSONArray headArray  				= null;
		LinkedHashMap<String, Object> map 	= null;
		
		try
		{
			JSONObject jsonObj 				= new JSONObject(jsonData);
			currJsonObj						= (JSONObject) jsonObj.get("data");
			headArray						= currJsonObj.getJSONArray("headArray");
			
			if(headArray.length() > 0)
			{
				map							= new LinkedHashMap<String, Object>();
				
				for(int i = 0; i < headArray.length(); i++)
				{
					JSONObject currObj		= (JSONObject) headArray.get(i);
					
					Iterator iter			= currObj.keys();
					
					while(iter.hasNext())
					{
						String key			= (String) iter.next();
						
						map.put(key, currObj.get(key));
					}
				}
			}
		}
		catch(Exception e)
		{
			PLog.printTrace(e);
		}
		return map;
	}
	
	/**
	 * Same flattening as getConvertedHeadInfo but over data.extraArray, with the same null result
	 * for an empty array or a parse failure.
	 */
	public LinkedHashMap<String, Object> getConvertedExtraInfo(String jsonData)
	{
		JSONObject currJsonObj 				= null;
		JSONArray extraArray  				= null;
		LinkedHashMap<String, Object> map 	= null;
		
		try
		{
			JSONObject jsonObj 				= new JSONObject(jsonData);
			currJsonObj						= (JSONObject) jsonObj.get("data");
			extraArray						= currJsonObj.getJSONArray("extraArray");
			
			if(extraArray.length() > 0)
			{
				map							= new LinkedHashMap<String, Object>();
				
				for(int i = 0; i < extraArray.length(); i++)
				{
					JSONObject currObj		= (JSONObject) extraArray.get(i);
					
					Iterator iter			= currObj.keys();
					
					while(iter.hasNext())
					{
						String key			= (String) iter.next();
						
						map.put(key, currObj.get(key));
					}
				}
			}
		}
		catch(Exception e)
		{
			PLog.printTrace(e);
		}
		return map;
	}
	
	/**
	 * Collects the second element of each dataArray entry, the value slot that
	 * convertRequestJsonToPacket writes. On a parse error the keys gathered so far are returned,
	 * so the result is never null but may be partial or empty.
	 */
	public ArrayList<String> getKeyListInfoFromSendData(String jsonData)
	{
		JSONObject currJsonObj = null;
		ArrayList<String> keyList = new ArrayList<String>();
		
		try
		{
			JSONObject currObj 				= new JSONObject(jsonData);
			currJsonObj						= (JSONObject) currObj.get("data");
			JSONArray dataArray				= currJsonObj.getJSONArray("dataArray");
			
			if(dataArray.length() > 0)
			{
				for(int i = 0; i < dataArray.length(); i++)
				{
					JSONArray objArr = dataArray.getJSONArray(i);
					
					PLog.i("", "%% item[" + objArr.getString(1) + "]");
					
					keyList.add(objArr.getString(1));
				}
			}
		}
		catch(Exception e)
		{
			PLog.printTrace(e);
		}
		
		return keyList;
	}

	public DataHandler convertRequestJsonToPacket(String jsonData, String txtEnc) throws Exception
	{
		// Passes 32 as the fill byte used by the buffer for space not written by fields.
		return convertRequestJsonToPacket(jsonData, txtEnc, (byte) 32);
	}
	
	public DataHandler convertRequestJsonToPacket(String jsonData, String txtEnc, byte fillBuffChar) throws Exception
	{
		JSONObject currObj = null;
		
		JSONObject jsonObj 					= new JSONObject(jsonData);
		currObj								= (JSONObject) jsonObj.get("data");

		// The buffer size comes from data.length, not from the sum of field widths.
		DataHandler dHandle					= new DataHandler(currObj.getInt("length"));
		dHandle.setPadding(fillBuffChar);

		JSONArray dataArray					= currObj.getJSONArray("dataArray");
		
		for(int i = 0; i < dataArray.length(); i++)
		{
			JSONArray objArr				= dataArray.getJSONArray(i);
			
			int sendType 					= objArr.getInt(0);
			
			switch(sendType)
			{
				case SEND_TYPE_INT:
					dHandle.putInt(objArr.getInt(1));
					break;
				case SEND_TYPE_SHORT:
					dHandle.putShort((short) objArr.getInt(1));
					break;
				case SEND_TYPE_BYTE:
					// A byte field is given as a string; only the first byte of its encoding in
					// txtEnc is sent.
					dHandle.putByte(objArr.getString(1).getBytes(txtEnc)[0]);
					break;
				case SEND_TYPE_STRING:
					// The third element gives the field width handed to putString along with the
					// value and encoding.
					dHandle.putString(objArr.getString(1), objArr.getInt(2), txtEnc);
					break;
			}
		}

		// Rewinding leaves the buffer positioned at its start for whoever reads or sends it next.
		dHandle.rewind();
		return dHandle;
	}
	
	public String convertReceivedPacketToJson(DataHandler packet, String jsonData, String txtEnc) throws Exception
	{
		JSONObject resObj = null;
		
		// Reading always starts from the first byte, whatever position the buffer was left at.
		packet.rewind();
		
		try
		{
			JSONObject jsonObj 						= new JSONObject(jsonData);
			JSONObject currObj 						= (JSONObject) jsonObj.get("data");
			JSONArray recvArray						= currObj.getJSONArray("vo");
			
			resObj									= new JSONObject();
			JSONArray repeatResArr 					= null;
			JSONObject repeatResObj 				= null;
			
			// 반복 처리 변수 선언 및 초기값 저장
			boolean isRepeatOn						= false;
			boolean isRepeatEnd						= false;
			boolean isRepeated						= false;
			String repeatVar 						= "";
			int repeatLoopCount 					= -1;
			int lineCount 							= 0;
			int parsedByte 							= 0;
			int loopStartByteCount 					= 0;

			try
			{
				for (int i = 0; i < recvArray.length(); i++)
				{
					// Counts every entry after REPEAT_START, including REPEAT_END itself, so that
					// on a block at index s ending at e the count is e - s and rewinding by it
					// lands back on s.
					if (isRepeatOn)
						lineCount++;

					JSONArray objArr = recvArray.getJSONArray(i);

					int recvType = objArr.getInt(0);

					switch (recvType)
					{
					case RECV_TYPE_STRING:
						int recvLen = objArr.getInt(2);

						if (!isRepeated)
							resObj.put(objArr.getString(1), packet.getString(recvLen, txtEnc).trim());
						else
							repeatResObj.put(objArr.getString(1), packet.getString(recvLen, txtEnc).trim());

						if (isRepeatOn)
							parsedByte += recvLen;
						break;

					case RECV_TYPE_INT:
						if (!isRepeated)
							resObj.put(objArr.getString(1), packet.getInt());
						else
							repeatResObj.put(objArr.getString(1), packet.getInt());

						if (isRepeatOn)
							parsedByte += 4;
						break;

					case RECV_TYPE_SHORT:
						if (!isRepeated)
							resObj.put(objArr.getString(1), packet.getShort());
						else
							repeatResObj.put(objArr.getString(1), packet.getShort());

						if (isRepeatOn)
							parsedByte += 2;
						break;

					case RECV_TYPE_BYTE:
						if (!isRepeated)
							resObj.put(objArr.getString(1), packet.getByte());
						else
							repeatResObj.put(objArr.getString(1), packet.getByte());

						if (isRepeatOn)
							parsedByte += 1;
						break;

					case RECV_TYPE_STRING_AFTER_ALL:
						int restBytes = packet.remainLength();
						String afterVal = packet.getStringAfterAll(txtEnc).trim();

						if (!isRepeated)
							resObj.put(objArr.getString(1), afterVal);
						else
							repeatResObj.put(objArr.getString(1), afterVal);

						if (isRepeatOn)
							parsedByte += restBytes;
						break;
					case RECV_TYPE_REPEAT_COUNT:
						int repeatInfoType = objArr.getInt(1);

						switch (repeatInfoType)
						{
						case RECV_TYPE_STRING:
							int repeatInfoLen = objArr.getInt(2);

							String repeatCntStr = packet.getString(repeatInfoLen, txtEnc).trim();

							// A count sent as text is trimmed before parsing, so padding around
							// the digits is tolerated.
							repeatLoopCount = Integer.valueOf(repeatCntStr);
							break;

						case RECV_TYPE_INT:
							repeatLoopCount = packet.getInt();
							break;

						case RECV_TYPE_SHORT:
							repeatLoopCount = packet.getShort() ;
							break;

						case RECV_TYPE_BYTE:
							repeatLoopCount = packet.getByte();
							break;
						}
						break;

					case RECV_TYPE_REPEAT_START:
						repeatResArr				= new JSONArray();
						repeatResObj				= new JSONObject();
						repeatVar					= objArr.getString(1);
						// The third element is subtracted from the packet length when no count was
						// read, so it gives the number of bytes that are not part of the records.
						loopStartByteCount 			= objArr.getInt(2);
						lineCount					= 0;
						parsedByte					= 0;
						// An empty list holds no record, so its body lines are skipped up to
						// REPEAT_END and an empty array is attached.
						if (repeatLoopCount == 0)
						{
							while (i + 1 < recvArray.length() && recvArray.getJSONArray(i).getInt(0) != RECV_TYPE_REPEAT_END)
								i++;
							resObj.put(repeatVar, repeatResArr);
							repeatLoopCount			= -1;
							break;
						}
						isRepeatOn					= true;
						isRepeated					= true;
						break;
					case RECV_TYPE_REPEAT_END:
						isRepeatEnd					= true;
						break;
					}

					if (isRepeatEnd)
					{
						if (repeatLoopCount > 0)
						{
							--repeatLoopCount;
							repeatResArr.put(repeatResObj);
							repeatResObj			= new JSONObject();
						}
						else if (repeatLoopCount < 0)
						{
							// With no count read, the record total comes from sizes measured on
							// the first pass: a 130-byte packet with 10 bytes outside the block
							// and 40-byte records gives (130 - 10) / 40 - 1 = 2 more records after
							// this one, 3 in all.
							repeatLoopCount 		= (packet.length() - loopStartByteCount) / parsedByte - 1;

							repeatResArr.put(repeatResObj);
							repeatResObj			= new JSONObject();
						}

						if (repeatLoopCount == 0)
						{
							resObj.put(repeatVar, repeatResArr);

							isRepeated				= false;
							repeatLoopCount 		= -1;
						}

						if (repeatLoopCount > 0)
						{
							// Moves back to the REPEAT_START entry; the loop increment then
							// resumes at the first body field for the next record. isRepeatOn is
							// cleared below, so lineCount keeps its first-pass value for later
							// rewinds.
							i -= lineCount;
						}

						isRepeatOn					= false;
						isRepeatEnd					= false;
					}
				}
			}
			catch (Exception e)
			{
				// Errors inside the field walk are logged and the fields already put into the
				// result are still returned.
				PLog.printTrace(e);
			}
		}
		catch(Exception e)
		{
			PLog.printTrace(e);
		}
		return resObj.toString();
	}
	
	/**
	 * Each getter returns null both for an unknown sequence number and for a slot stored as null.
	 */
	public NetReqOptions getNetworkOptions(Integer seqNum)
	{
		List<Object> packet						= (List<Object>) packetInfo.get(seqNum);
		if(packet != null)
			return (NetReqOptions) packet.get(PACKET_INFO_NETOPTIONS);
		else
			return null;
	}

	public String getCallBackFunctionName(Integer seqNum)
	{
		List<Object> packet						= (List<Object>) packetInfo.get(seqNum);
		if(packet != null)
			return (String) packet.get(PACKET_INFO_CBFUNCNAME);
		else
			return null;
	}
	
	public Object getProgressDialog(Integer seqNum)
	{
		List<Object> packet						= (List<Object>) packetInfo.get(seqNum);
		if(packet != null)
			return packet.get(PACKET_INFO_PROGRESS);
		else
			return null;
	}
	
	public Object getCallerObject(Integer seqNum)
	{
		List<Object> packet						= (List<Object>) packetInfo.get(seqNum);
		if(packet != null)
			return packet.get(PACKET_INFO_CALLER_OBJECT);
		else
			return null;
	}
	
	/**
	 * True only when an entry existed for the number.
	 */
	public boolean removePacketInfo(Integer seqNum)
	{
		if(packetInfo.remove(seqNum) != null)
			return true;
		else
			return false;
	}
	
	/**
	 * Dismisses the dialog but keeps the request entry; failures from dismiss are logged, not
	 * thrown.
	 */
	public void removeProgressDialog(Integer seqNum)
	{
		ProgressDialog progressDialog = (ProgressDialog) getProgressDialog(seqNum);

		if(progressDialog != null)
		{
			try
			{
				progressDialog.dismiss();
			}
			catch(Exception e)
			{
				PLog.printTrace(e);
			}
		}
	}
	
	/**
	 * Dismisses every stored dialog without removing any entries.
	 */
	public void removeAllProgressDialog()
	{
		List<Object> resultList					= new LinkedList<Object>();
		
		Set<Integer> keys						= packetInfo.keySet();
		for(Integer seqNum : keys)
		{
			List<Object> packet					= (List<Object>) packetInfo.get(seqNum);
			if(packet != null)
			{
				ProgressDialog progressDialog = (ProgressDialog) packet.get(SocketPacketManager.PACKET_INFO_PROGRESS);
				if(progressDialog != null)
				{
					try
					{
						progressDialog.dismiss();
					}
					catch(Exception e)
					{
						PLog.printTrace(e);
					}
				}
			}
		}
	}
	
	/**
	 * Matches are gathered first and removed in a second loop, because removing from the map while
	 * iterating its key set would throw ConcurrentModificationException. Each stored caller is
	 * cast to AbstractActivity.
	 */
	public void removePacketInfoByClassId(Integer classId)
	{
		PLog.i(CLASS_TAG, ">> removePacketInfoByClassId start[" + classId + "]");
		List<Integer> resultList				= new LinkedList<Integer>();
		
		Set<Integer> keys						= packetInfo.keySet();
		for(Integer seqNum : keys)
		{
			List<Object> packet					= (List<Object>) packetInfo.get(seqNum);
			AbstractActivity caller				= (AbstractActivity) packet.get(SocketPacketManager.PACKET_INFO_CALLER_OBJECT);
			PLog.i(CLASS_TAG, ">> removePacketInfoByClassId srcId[" + classId + "], desId[" + caller.getClassId() + "]");
			if(caller.getClassId() == classId)
			{
				resultList.add(seqNum);
			}
		}
		
		for(Integer seqNum : resultList)
		{
			removePacketInfo(seqNum);
			PLog.i(CLASS_TAG, ">> removePacketInfoByClassId removed!!![" + seqNum + "]");
		}
		print();
	}
	
	public int getPacketInfoCount()
	{
		if(packetInfo != null)
			return packetInfo.size();
		else
			return 0;
	}
	
	/**
	 * Dialogs are dismissed first because clearing the map drops the only references to them here;
	 * numbering then restarts at 0.
	 */
	public void clearAllPacketInfo()
	{
		removeAllProgressDialog();
		
		packetInfo.clear();
		packetSeqNum							= 0;
	}

	/**
	 * Logs the live sequence numbers as a comma-separated list in insertion order.
	 */
	public void print()
	{
		StringBuffer sbuf 						= new StringBuffer();
		Set<Integer> keys						= packetInfo.keySet();
		for(Integer seqNum : keys)
		{
			sbuf.append(seqNum).append(",");
		}
		
		PLog.i(CLASS_TAG, "// CTEST Package info seq[" + sbuf + "]");
	}
}
