package m.client.library.addon.net;

/**
 * Settings of the network add-on.
 */
public class NetDefine {
	/** When set, a server reply reaches the page 500 ms later (setTimeout), not at once */
	public static boolean useTimeout = false;
}
