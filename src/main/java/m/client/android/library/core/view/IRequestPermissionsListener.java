package m.client.android.library.core.view;

/**
 * Answer to a runtime permission request made with PermissionUtil.checkPermissions.
 */
public interface IRequestPermissionsListener {
	void permissionGranted();

	void permissionDenied();
}
