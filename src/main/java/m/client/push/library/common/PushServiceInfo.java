/*
 * A plain holder of one device's registration, with every field kept as text. The push server
 * calls fill it through the setters and read it back through the getters, and Java serialization
 * carries it whole, field values included, from one component to another.
 */
package m.client.push.library.common;

import java.io.Serializable;

/** A device registration as the push server calls see it (travels in intents). */
public class PushServiceInfo implements Serializable {
	/**
	 * With a fixed UID, Java serialization still reads streams written while the field list
	 * differed. Changing the UID makes those streams fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	private String appId;
	private String deviceId;
	private String phoneNum;
	private String psid;
	private String pnsid;
	private String cuid;
	private String cname;
	/**
	 * Serialization matches fields by name, so renaming this field drops its value from instances
	 * serialized under the old name.
	 */
	private String receivertServerUrl;
	private String upnsServerUrl;
	private String upnsRestartInterval;
	private String serverPolicy;
	private String version;
	/**
	 * The field starts as "A" and has no setter, so a newly built instance reports "A" from
	 * getDeviceType.
	 */
	private String deviceType = "A";

	public String getAppId() { return appId; }
	public void setAppId(String appId) { this.appId = appId; }
	public String getDeviceId() { return deviceId; }
	public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
	public String getPhoneNum() { return phoneNum; }
	public void setPhoneNum(String phoneNum) { this.phoneNum = phoneNum; }
	public String getPsid() { return psid; }
	public void setPsid(String psid) { this.psid = psid; }
	public String getPnsid() { return pnsid; }
	public void setPnsid(String pnsid) { this.pnsid = pnsid; }
	public String getCuid() { return cuid; }
	public void setCuid(String cuid) { this.cuid = cuid; }
	public String getCname() { return cname; }
	public void setCname(String cname) { this.cname = cname; }
	public String getReceivertServerUrl() { return receivertServerUrl; }
	public void setReceivertServerUrl(String receivertServerUrl) { this.receivertServerUrl = receivertServerUrl; }
	public void setUpnsServerUrl(String upnsServerUrl) { this.upnsServerUrl = upnsServerUrl; }
	public void setUpnsRestartInterval(String upnsRestartInterval) { this.upnsRestartInterval = upnsRestartInterval; }
	public void setServerPolicy(String serverPolicy) { this.serverPolicy = serverPolicy; }
	public void setVersion(String version) { this.version = version; }
	public String getDeviceType() { return deviceType; }
}
