/*
 * Holds one outgoing message for the SEND_MESSAGE call made by
 * PushTaskReceiverService.sendMessage. It carries the text with its sound, type, sender, ext,
 * priority and send date, the target cuid and appId, the psid and pnsid, and the server addresses.
 * Every field, flags included, is a string that the class neither checks nor converts.
 */
package m.client.push.library.common;

import java.io.Serializable;

/** A message sent through the push server (travels in intents). */
public class SendMessageInfo implements Serializable {
	/**
	 * The UID is fixed, as in the other push info classes, so streams written before a field
	 * change still read. Fields missing from such a stream come back null.
	 */
	private static final long serialVersionUID = 1L;

	private String cuid;
	private String appId;
	private String message;
	private String sound;
	private String sendDate;
	private String type;
	private String sender;
	private String ext;
	/**
	 * Priority is text too, so no numeric range is enforced here.
	 */
	private String priority;
	/**
	 * isPublicPush and useBadgeNo are flags kept as text. Callers compare the strings themselves,
	 * and a flag that was never set is null, not false.
	 */
	private String isPublicPush;
	private String serviceCode;
	private String useBadgeNo;
	private String psid;
	private String pnsid;
	private String receivertServerUrl;
	private String upnsServerUrl;
	private String upnsRestartInterval;

	public String getCuid() { return cuid; }
	public void setCuid(String cuid) { this.cuid = cuid; }
	public String getAppId() { return appId; }
	public void setAppId(String appId) { this.appId = appId; }
	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }
	public String getSound() { return sound; }
	public void setSound(String sound) { this.sound = sound; }
	public String getSendDate() { return sendDate; }
	public void setSendDate(String sendDate) { this.sendDate = sendDate; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getSender() { return sender; }
	public void setSender(String sender) { this.sender = sender; }
	public String getExt() { return ext; }
	public void setExt(String ext) { this.ext = ext; }
	public String getPriority() { return priority; }
	public void setPriority(String priority) { this.priority = priority; }
	public String getIsPublicPush() { return isPublicPush; }
	public void setIsPublicPush(String isPublicPush) { this.isPublicPush = isPublicPush; }
	public String getServiceCode() { return serviceCode; }
	public void setServiceCode(String serviceCode) { this.serviceCode = serviceCode; }
	public String getUseBadgeNo() { return useBadgeNo; }
	public void setUseBadgeNo(String useBadgeNo) { this.useBadgeNo = useBadgeNo; }
	public String getPsid() { return psid; }
	public void setPsid(String psid) { this.psid = psid; }
	public String getPnsid() { return pnsid; }
	public void setPnsid(String pnsid) { this.pnsid = pnsid; }
	public String getReceivertServerUrl() { return receivertServerUrl; }
	public void setReceivertServerUrl(String receivertServerUrl) { this.receivertServerUrl = receivertServerUrl; }
	public void setUpnsServerUrl(String upnsServerUrl) { this.upnsServerUrl = upnsServerUrl; }
	public void setUpnsRestartInterval(String upnsRestartInterval) { this.upnsRestartInterval = upnsRestartInterval; }
}
