/*
 * Carries one message's acknowledgement to the push server: the message keys (msgUniqueKey, seqNo,
 * pushKey), its sender code and send date, the device's psid, pnsid and cuid, and the server
 * addresses. Each is held as text and never checked or parsed here, so any format rule belongs to
 * the callers.
 */
package m.client.push.library.common;

import java.io.Serializable;

/** A received message's receive or read confirmation (travels in intents). */
public class ReadMessageInfo implements Serializable {
	/**
	 * The UID stays fixed so serialized instances remain readable after fields change. Because
	 * serialization matches fields by name, renaming a field loses its value in older streams.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Any string is accepted; the class defines no set of allowed status values.
	 */
	private String status;
	private String msgUniqueKey;
	private String pnsid;
	private String appId;
	private String seqNo;
	private String senderCode;
	private String sendDate;
	private String psid;
	private String cuid;
	private String version;
	private String pushKey;
	private String dbIn;
	/**
	 * This field is written by setCurrentBadgeNo, not by a setBadgeNo, and getBadgeNo reads it
	 * back.
	 */
	private String badgeNo;
	private String receivertServerUrl;
	private String upnsServerUrl;
	private String upnsRestartInterval;

	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public String getMsgUniqueKey() { return msgUniqueKey; }
	public void setMsgUniqueKey(String msgUniqueKey) { this.msgUniqueKey = msgUniqueKey; }
	public String getPnsid() { return pnsid; }
	public void setPnsid(String pnsid) { this.pnsid = pnsid; }
	public String getAppId() { return appId; }
	public void setAppId(String appId) { this.appId = appId; }
	public String getSeqNo() { return seqNo; }
	public void setSeqNo(String seqNo) { this.seqNo = seqNo; }
	public String getSenderCode() { return senderCode; }
	public void setSenderCode(String senderCode) { this.senderCode = senderCode; }
	public String getSendDate() { return sendDate; }
	public void setSendDate(String sendDate) { this.sendDate = sendDate; }
	public String getPsid() { return psid; }
	public void setPsid(String psid) { this.psid = psid; }
	public String getCuid() { return cuid; }
	public void setCuid(String cuid) { this.cuid = cuid; }
	public void setVersion(String version) { this.version = version; }
	public String getPushKey() { return pushKey; }
	public void setPushKey(String pushKey) { this.pushKey = pushKey; }
	public String getDbIn() { return dbIn; }
	public void setDbIn(String dbIn) { this.dbIn = dbIn; }
	public String getBadgeNo() { return badgeNo; }
	public void setCurrentBadgeNo(String badgeNo) { this.badgeNo = badgeNo; }
	public String getReceivertServerUrl() { return receivertServerUrl; }
	public void setReceivertServerUrl(String receivertServerUrl) { this.receivertServerUrl = receivertServerUrl; }
	public void setUpnsServerUrl(String upnsServerUrl) { this.upnsServerUrl = upnsServerUrl; }
	public void setUpnsRestartInterval(String upnsRestartInterval) { this.upnsRestartInterval = upnsRestartInterval; }
}
