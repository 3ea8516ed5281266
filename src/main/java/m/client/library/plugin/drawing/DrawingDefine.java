/*
 * Declares two string key constants for the drawing plugin.
 */
package m.client.library.plugin.drawing;

public interface DrawingDefine {
	public static final String KEY_USE_IMAGE_RATIO 	= "KEY_USE_IMAGE_RATIO";
	public static final String KEY_FLAG_SECURE 	= "FLAG_SEURE";

}
