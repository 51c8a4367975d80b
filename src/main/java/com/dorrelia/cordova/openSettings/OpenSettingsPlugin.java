/*
 * Opens a settings screen where the user can review this app's permissions, and reports through
 * the callback whether a screen was launched. execute answers isSupported with true. It answers
 * open with either the standard app-details page (target "default") or a vendor-specific
 * permission activity chosen from the device's Build.BRAND. Each vendor helper builds an explicit
 * intent and hands it to startSafely, which launches only intents that resolve to an activity.
 * Several helpers retry alternative components in order until one starts.
 */
package com.dorrelia.cordova.openSettings;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class OpenSettingsPlugin extends CordovaPlugin {
  @Override
  public boolean execute(String action, JSONArray data, final CallbackContext callbackContext) throws JSONException {
    if (action.equals("isSupported")) {
      PluginResult r = new PluginResult(PluginResult.Status.OK, true);
      callbackContext.sendPluginResult(r);
      return true;
    }
    else if (action.equals("open")) {
      // A missing, null or unreadable first argument leaves target empty, which selects the
      // brand-based path.
      String target = "";
      if (!data.isNull(0)) {
        try {
          target = data.getString(0);
        } catch (Exception e){}
      }
      // The comparison is case-insensitive, so "Default" also opens the app-details page, and this
      // branch returns without looking at the brand.
      if (target.toLowerCase().equals("default")) {
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, gotoDefault()));
        return true;
      }
      String brand = android.os.Build.BRAND;

      // A null brand becomes empty, which matches no branch below, so result stays false.
      if (brand == null) {
        brand = "";
      }

      brand = brand.toLowerCase();
      // An unrecognised brand, or a helper that finds no matching activity, yields false; there is
      // no fallback to the app-details page here.
      boolean result = false;
      if (brand.equals("xiaomi") || brand.equals("redmi")) {
        result = gotoMiuiPermission();
      }
      else if (brand.equals("meizu") || brand.equals("flyme")) {
        result = gotoMeizuPermission();
      }
      else if (brand.equals("huawei") || brand.equals("honor")) {
        result = gotoHuaweiPermission();
      }
      else if (brand.equals("sony")) {
        result = gotoSonyPermission();
      }
      else if (brand.equals("oppo") || brand.equals("coloros")) {
        result = gotoOppoPermission();
      }
      else if (brand.equals("vivo")) {
        result = gotoVivoPermission();
      }
      else if (brand.equals("lg")) {
        result = gotoLgPermission();
      }
      else if (brand.equals("letv") || brand.equals("lemobile") || brand.equals("lephone")) {
        result = gotoLeTvPermission();
      }
      else if (brand.equals("360") || brand.equals("qihu")) {
        result = goto360Permission();
      }
      // The outcome always goes back with status OK; false means no screen was started, not an
      // error.
      PluginResult r = new PluginResult(PluginResult.Status.OK, result);
      callbackContext.sendPluginResult(r);
      return true;
    }
    // Returning false for any other action tells Cordova the action was not handled.
    return false;
  }
  private String getPackageName() {
    return cordova.getActivity().getPackageName();
  }
  /**
   * Asking the package manager first means a component absent on this device returns false instead
   * of throwing ActivityNotFoundException. Any exception from the launch itself is also turned
   * into false.
   */
  private boolean startSafely(Intent intent) {
    if (cordova.getActivity().getPackageManager().queryIntentActivities(intent,
      PackageManager.MATCH_DEFAULT_ONLY).size() > 0)
    {
      // setFlags replaces any existing flags with NEW_TASK, so the target starts in its own task.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try
      {
        cordova.getActivity().startActivity(intent);
        return true;
      }
      catch (Exception e)
      {
      }
    }
    return false;
  }
  private boolean gotoDefault() {
    Intent intent = new Intent();
    // Gingerbread and above use the public app-details settings action with a package: URI.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
    {
      intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
      intent.setData(Uri.fromParts("package", getPackageName(), null));
    }
    else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
    {
      intent.setAction("android.intent.action.VIEW");
      intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
      intent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
    }
    return startSafely(intent);
  }
  /**
   * Tries two editor activities in the same package, reusing one intent and swapping only its
   * class; returns true once either starts.
   */
  private boolean gotoMiuiPermission()
  {
    boolean result = true;
    Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
    intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
    intent.putExtra("extra_pkgname", getPackageName());
    if (!startSafely(intent))
    {
      intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
      if (!startSafely(intent))
      {
        result = false;
      }
    }
    return result;
  }
  private boolean gotoMeizuPermission()
  {
    Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("packageName", getPackageName());
    return startSafely(intent);
  }
  private boolean gotoHuaweiPermission() {
    Intent intent = new Intent();
    intent.putExtra("packageName", getPackageName());
    intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity"));
    return startSafely(intent);
  }
  private boolean gotoSonyPermission() {
    Intent intent = new Intent();
    intent.putExtra("packageName", getPackageName());
    intent.setComponent(ComponentName.unflattenFromString("com.sonymobile.cta/.SomcCTAMainActivity"));
    return startSafely(intent);
  }
  /**
   * Three component names are tried in order. Each setComponent overwrites the previous one, and
   * result turns false only after all three fail.
   */
  private boolean gotoOppoPermission() {
    boolean result = true;
    Intent intent = new Intent();
    intent.putExtra("packageName", getPackageName());
    intent.setComponent(ComponentName.unflattenFromString("com.coloros.safecenter/.permission.PermissionManagerActivity"));
    if (!startSafely(intent)) {
      intent.setComponent(ComponentName.unflattenFromString("com.color.safecenter/.permission.PermissionManagerActivity"));
      if (!startSafely(intent)) {
        intent.setComponent(ComponentName.unflattenFromString("com.oppo.safe/.permission.PermissionManagerActivity"));
        if (!startSafely(intent)) {
          result = false;
        }
      }
    }
    return result;
  }
  /**
   * The extra key here is lower-case packagename, unlike the other helpers; two components are
   * tried in order.
   */
  private boolean gotoVivoPermission() {
    boolean result = true;
    Intent intent = new Intent();
    intent.putExtra("packagename", getPackageName());
    intent.setComponent(ComponentName.unflattenFromString("com.iqoo.secure/.safeguard.SoftPermissionDetailActivity"));
    if (!startSafely(intent)) {
      intent.setComponent(ComponentName.unflattenFromString("com.vivo.permissionmanager/.activity.SoftPermissionDetailActivity"));
      if (!startSafely(intent)) {
        result = false;
      }
    }
    return result;
  }
  /**
   * Uses the MAIN action plus an explicit settings component, where the $ separates a nested
   * activity class name.
   */
  private boolean gotoLgPermission() {
    Intent intent = new Intent("android.intent.action.MAIN");
    intent.putExtra("packageName", getPackageName());
    intent.setComponent(ComponentName.unflattenFromString("com.android.settings/.Settings$AccessLockSummaryActivity"));
    return startSafely(intent);
  }
  private boolean gotoLeTvPermission() {
    Intent intent = new Intent();
    intent.putExtra("packageName", getPackageName());
    intent.setComponent(ComponentName.unflattenFromString("com.letv.android.letvsafe/.PermissionAndApps"));
    return startSafely(intent);
  }
  private boolean goto360Permission() {
    Intent intent = new Intent();
    intent.putExtra("packageName", getPackageName());
    intent.setComponent(ComponentName.unflattenFromString("com.qihoo360.mobilesafe/.ui.index.AppEnterActivity"));
    return startSafely(intent);
  }
}
