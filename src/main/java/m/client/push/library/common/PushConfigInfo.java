/*
 * Holds the push settings as a serializable bean. Each field is written by its setter and read
 * back unchanged, with no checks, conversions or defaults beyond Java's own. String fields start
 * as null and boolean fields as false until set. All fields are Strings or booleans, so a whole
 * instance can be serialized.
 */
package m.client.push.library.common;

import java.io.Serializable;

/** The push settings read from the app config (assets res/Manifest.xml) by PushHandler. */
public class PushConfigInfo implements Serializable {
	/**
	 * Fixed at 1 so the stream version id stays the same when fields change. Without it, Java
	 * derives an id from the class shape and rejects older streams after any edit.
	 */
	private static final long serialVersionUID = 1L;

	private String pushType;
	/**
	 * pushType and propertyPushType are separate fields; setting one leaves the other unchanged.
	 */
	private String propertyPushType;
	private String securityIndexes;
	/**
	 * securityIndexes and isSecurityIndexes are independent: setSecurityIndexes never changes this
	 * boolean, and setIsSecurityIndexes never changes the string.
	 */
	private boolean isSecurityIndexes;
	private boolean fileLog;
	private boolean allowGuest;
	private boolean dataEnc;
	private boolean usePermission;
	private String pushPage;
	private String receiverServerUrl;
	private String logServerUrl;
	/**
	 * timeout and upnsRestartInterval are kept as text, so any caller that needs a number must
	 * parse them, and nothing here rejects non-numeric values.
	 */
	private String timeout;
	private String deviceType;
	private String version;
	private String customerCode;
	private String serverPolicy;
	private String gcmSenderId;
	private String upnsServiceType;
	private String agentApkName;
	private String agentPackageName;
	private String upnsClassPath;
	private String upnsRestartInterval;
	private String upnsServerUrl;
	private String receiveConfirmType;

	/**
	 * Getters return the stored value as is, so a String that was never set reads as null.
	 */
	public String getPushType() { return pushType; }
	public void setPushType(String pushType) { this.pushType = pushType; }
	public String getPropertyPushType() { return propertyPushType; }
	public void setPropertyPushType(String propertyPushType) { this.propertyPushType = propertyPushType; }
	public String getSecurityIndexes() { return securityIndexes; }
	public void setSecurityIndexes(String securityIndexes) { this.securityIndexes = securityIndexes; }
	public void setIsSecurityIndexes(boolean isSecurityIndexes) { this.isSecurityIndexes = isSecurityIndexes; }
	/**
	 * The boolean getters use mixed names: getIsFileLog reads fileLog, getIsDataEnc reads dataEnc,
	 * and usePermission() reads usePermission.
	 */
	public boolean getIsFileLog() { return fileLog; }
	public void setFileLog(boolean fileLog) { this.fileLog = fileLog; }
	public boolean getAllowGuest() { return allowGuest; }
	public void setAllowGuest(boolean allowGuest) { this.allowGuest = allowGuest; }
	public boolean getIsDataEnc() { return dataEnc; }
	public void setDataEnc(boolean dataEnc) { this.dataEnc = dataEnc; }
	public boolean usePermission() { return usePermission; }
	public void setUsePermission(boolean usePermission) { this.usePermission = usePermission; }
	public void setPushPage(String pushPage) { this.pushPage = pushPage; }
	public String getReceiverServerUrl() { return receiverServerUrl; }
	public void setReceiverServerUrl(String receiverServerUrl) { this.receiverServerUrl = receiverServerUrl; }
	public String getLogServerUrl() { return logServerUrl; }
	public void setLogServerUrl(String logServerUrl) { this.logServerUrl = logServerUrl; }
	public void setTimeout(String timeout) { this.timeout = timeout; }
	public String getDeviceType() { return deviceType; }
	public void setDeviceType(String deviceType) { this.deviceType = deviceType; }
	public String getVersion() { return version; }
	public void setVersion(String version) { this.version = version; }
	public void setCustomerCode(String customerCode) { this.customerCode = customerCode; }
	public String getServerPolicy() { return serverPolicy; }
	public void setServerPolicy(String serverPolicy) { this.serverPolicy = serverPolicy; }
	public String getGcmSenderId() { return gcmSenderId; }
	public void setGcmSenderId(String gcmSenderId) { this.gcmSenderId = gcmSenderId; }
	public String getUpnsServiceType() { return upnsServiceType; }
	public void setUpnsServiceType(String upnsServiceType) { this.upnsServiceType = upnsServiceType; }
	public String getAgentApkName() { return agentApkName; }
	public void setAgentApkName(String agentApkName) { this.agentApkName = agentApkName; }
	public String getAgentPackageName() { return agentPackageName; }
	public void setAgentPackageName(String agentPackageName) { this.agentPackageName = agentPackageName; }
	public void setUpnsClassPath(String upnsClassPath) { this.upnsClassPath = upnsClassPath; }
	public String getUpnsRestartInterval() { return upnsRestartInterval; }
	public void setUpnsRestartInterval(String upnsRestartInterval) { this.upnsRestartInterval = upnsRestartInterval; }
	public String getUpnsServerUrl() { return upnsServerUrl; }
	public void setUpnsServerUrl(String upnsServerUrl) { this.upnsServerUrl = upnsServerUrl; }
	public String getReceiveConfirmType() { return receiveConfirmType; }
	public void setReceiveConfirmType(String receiveConfirmType) { this.receiveConfirmType = receiveConfirmType; }
}
