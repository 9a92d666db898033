/*
 * Describes one permission for a permission screen: its name, its texts from AppConstants, and
 * whether it was granted when the item was built. Static helpers check and request permissions.
 * The overlay setting is handled apart from runtime permissions, through Settings.canDrawOverlays
 * and the system settings screen, while other names go through ContextCompat. granted is a
 * snapshot taken in the constructor and changes afterwards only through markGranted.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.calldorado.permissions.PermissionCheckActivity;

import java.io.Serializable;
import java.util.ArrayList;

public final class PermissionItem implements Serializable {


	private String name;
	private String label;
	private String grantedDescription;
	private String deniedDescription;
	private boolean granted;
	/**
	 * Filled by buildPermissionItems, which replaces it on each call; that same list is what the
	 * caller gets back.
	 */
	private ArrayList<PermissionItem> subPermissions;

	public PermissionItem(){}

	private PermissionItem(String permissionName, String label, String grantedDescription,
						  String deniedDescription, PermissionCheckActivity activity){
		this.name = permissionName;
		this.label = label;
		this.grantedDescription = grantedDescription;
		this.deniedDescription = deniedDescription;
		// Checked against the application context once, here; later grants are not picked up
		// unless markGranted is called.
		this.granted = isPermissionGranted(activity.getApplicationContext(), permissionName);
	}

	public final String getLabel() {
		return label;
	}

	/**
	 * The argument, not the stored granted flag, picks which text is returned.
	 */
	public final String getDescription(boolean granted) {
		return granted ? grantedDescription : deniedDescription;
	}

	public final boolean isGranted() {
		return granted;
	}

	public final String getName() {
		return name;
	}

	public final void markGranted() {
		granted = true;
	}

	/**
	 * Keeps the input order and any duplicates; a null list gives an empty result.
	 */
	public static ArrayList<String> filterUngranted(PermissionCheckActivity activity, ArrayList<String> permissions) {
		ArrayList<String> ungranted = new ArrayList<>();
		if (permissions != null) {
			for (int i = 0; i < permissions.size(); i++) {
				if (!isPermissionGranted(activity, permissions.get(i))) {
					new StringBuilder("permission is not granted: ").append(permissions.get(i));
					ungranted.add(permissions.get(i));
				}
			}
		}
		return ungranted;
	}

	/**
	 * Returns null for a null list and leaves subPermissions unchanged; otherwise builds one item
	 * per name, in order.
	 */
	public final ArrayList<PermissionItem> buildPermissionItems(PermissionCheckActivity activity, ArrayList<String> permissions) {
		PermissionItem permissionObject;
		if (permissions == null) {
			return null;
		}
		subPermissions = new ArrayList<>();
		new ArrayList();
		for (int i = 0; i < permissions.size(); i++) {
			permissionObject = new PermissionItem(permissions.get(i), AppConstants.getInstance().getPermissionLabel(permissions.get(i)), AppConstants.getInstance().getPermissionGrantedText(permissions.get(i)), AppConstants.getInstance().getPermissionDeniedText(permissions.get(i)), activity);
			subPermissions.add(permissionObject);
		}
		return subPermissions;
	}

	public static boolean isPermissionGranted(Context context, String str) {
		boolean granted = true;
		// Below API 23 every permission counts as granted, since install-time permissions need no
		// runtime check.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			return granted;
		}else{
			switch (str) {
				// The overlay setting is identified by its settings action string rather than a
				// manifest permission, so it is checked with Settings.canDrawOverlays.
				case "android.settings.action.MANAGE_OVERLAY_PERMISSION":
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
						granted = false;
					}
					return granted;
				default:
					return checkPermissionGranted(context, str);
			}
		}
	}

	/**
	 * Any state but PackageManager.PERMISSION_GRANTED counts as denied, as does failing to look up
	 * this package.
	 */
	private static boolean checkPermissionGranted(Context context, String str) {
		boolean granted = true;
		int permissionState;
		try {
			permissionState = ContextCompat.checkSelfPermission(context, str);
		} catch (NoClassDefFoundError e) {
			// Without the support library, apps targeting API 23+ are treated as not granted
			try {
				if (context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.targetSdkVersion >= Build.VERSION_CODES.M) {
					granted = false;
				}
				return granted;
			} catch (PackageManager.NameNotFoundException e2) {
				new StringBuilder("NameNotFoundException: ").append(e2.getMessage());
				return false;
			}
		}
		if (permissionState == PackageManager.PERMISSION_GRANTED) {
			Logger.debug("PermissionObject", "GRANTED " + str);
			return granted;
		}else{
			Logger.error("PermissionObject", "DENIED " + str);
			return false;
		}
	}

	/**
	 * Results arrive asynchronously: the settings screen reports through onActivityResult and the
	 * runtime dialog through onRequestPermissionsResult, both with requestCode.
	 */
	public static void requestPermission(Activity activity, String str, int requestCode) {
		switch (str) {
			case "android.settings.action.MANAGE_OVERLAY_PERMISSION":
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity)) {
					// The package: URI opens the overlay settings for this app only; the screen is
					// skipped when the app already has the setting.
					activity.startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + activity.getPackageName())), requestCode);
				}
				break;
			default:
				break;
		}
		ActivityCompat.requestPermissions(activity, new String[]{str}, requestCode);
	}

}
