/*
 * Drives the AttendanceWifi plugin's getConnection through the bridge against Robolectric's
 * shadowed location, Wi-Fi and connectivity services. Every test starts from connectToWifi's ready
 * phone and changes one thing: granted permissions, the prompt's answer, the active network's
 * transports, or the BSSID reported. On Android 12 and later the call stays pending until deliver
 * plays the system's network callback; below that the BSSID is read from WifiManager at once.
 */
package ir.valrolio.attendtrack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

public class AttendanceWifiPluginTest extends AppTest {

  private ConnectivityManager connectivity;
  private LocationManager location;
  private WifiManager wifi;

  // The phone as the job needs it: location and Wi-Fi on, and Wi-Fi the active network.
  @Before
  public void connectToWifi() {
    location = activity.getSystemService(LocationManager.class);
    shadowOf(location).setLocationEnabled(true);
    wifi = activity.getApplicationContext().getSystemService(WifiManager.class);
    wifi.setWifiEnabled(true);
    connectivity = activity.getSystemService(ConnectivityManager.class);
    // With no WifiInfo the active network is Wi-Fi but names no BSSID, so on Android 12+ a call
    // waits for deliver and otherwise times out.
    setActiveNetwork(null, NetworkCapabilities.TRANSPORT_WIFI);
  }

  /**
   * Overrides the capabilities of the network already active rather than adding one, so each call
   * replaces the previous transports and info.
   */
  private NetworkCapabilities setActiveNetwork(WifiInfo info, int... transports) {
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    for (int transport : transports) {
      shadowOf(capabilities).addTransportType(transport);
    }
    shadowOf(capabilities).setTransportInfo(info);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    return capabilities;
  }

  private static WifiInfo wifiInfo(String bssid) {
    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setBSSID(bssid);
    return info;
  }

  // What the system does on Android 12+: the default network callback gets the Wi-Fi info.
  private void deliver(String bssid) {
    NetworkCapabilities capabilities = setActiveNetwork(wifiInfo(bssid), NetworkCapabilities.TRANSPORT_WIFI);
    // Walks a copy, because a callback that settles the call unregisters itself during the loop.
    for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
      callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), capabilities);
    }
  }

  /**
   * JSONObject.put with a boolean declares JSONException, which is why the tests declare it; false
   * keeps the plugin from prompting.
   */
  private PluginCall getConnection(boolean requestPermission) throws JSONException {
    JSObject data = new JSObject();
    data.put("requestPermission", requestPermission);
    return call("AttendanceWifi", "getConnection", data);
  }

  private void grant(String permission) {
    shadowOf(activity.getApplication()).grantPermissions(permission);
  }

  // The user's answer to the prompt, as the system hands it to the activity.
  private void answerPrompt() {
    PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertArrayEquals(
      new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
      request.requestedPermissions
    );
    // Each result is read back with checkSelfPermission, so the answer reports exactly what the
    // test granted beforehand and anything else as denied.
    Intent answer = new Intent()
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
        Arrays.stream(request.requestedPermissions).mapToInt(activity::checkSelfPermission).toArray());
    // Activity routes this to onRequestPermissionsResult, which resumes the call the bridge parked
    // under that request code.
    shadowOf(activity).internalCallDispatchActivityResult(
      "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
  }

  @Test
  public void resolvesTheBssidOfTheWifiInUse() throws JSONException {
    grant(Manifest.permission.ACCESS_FINE_LOCATION);
    PluginCall call = getConnection(false);
    deliver("AA:BB:CC:DD:EE:FF");
    assertEquals("aa:bb:cc:dd:ee:ff", call.getResult().optString("bssid"));
    // The callback must be gone once resolved; a later capability change would otherwise settle
    // the call twice, which PluginCall refuses.
    assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
  }

  @Test
  public void withoutFineLocationRejectsUnlessThePromptIsAskedFor() throws JSONException {
    assertEquals("LOCATION_PERMISSION", getConnection(false).getErrorCode());
    assertNull(shadowOf(activity).getLastRequestedPermission());
  }

  @Test
  public void promptAnswerIsCheckedAgainInLocationResult() throws JSONException {
    PluginCall coarseOnly = getConnection(true);
    assertNull(coarseOnly.getErrorCode());
    grant(Manifest.permission.ACCESS_COARSE_LOCATION);
    // Only coarse is granted when the answer arrives, so the callback must check again and reject
    // even though the user answered.
    answerPrompt();
    assertEquals("LOCATION_PERMISSION", coarseOnly.getErrorCode());

    // Fine location is granted this time, but the call still needs the network callback before it
    // resolves.
    PluginCall fine = getConnection(true);
    grant(Manifest.permission.ACCESS_FINE_LOCATION);
    answerPrompt();
    deliver("AA:BB:CC:DD:EE:FF");
    assertEquals("aa:bb:cc:dd:ee:ff", fine.getResult().optString("bssid"));
  }

  @Test
  public void rejectsWhenLocationOrWifiIsOffOrAVpnIsOn() throws JSONException {
    grant(Manifest.permission.ACCESS_FINE_LOCATION);
    // Fine location is granted, so each rejection below comes from the one service switched off.
    shadowOf(location).setLocationEnabled(false);
    assertEquals("LOCATION_DISABLED", getConnection(false).getErrorCode());

    shadowOf(location).setLocationEnabled(true);
    wifi.setWifiEnabled(false);
    assertEquals("WIFI_DISCONNECTED", getConnection(false).getErrorCode());

    wifi.setWifiEnabled(true);
    // Wi-Fi and VPN on the same active network must count as unavailable rather than yield a
    // BSSID.
    setActiveNetwork(null, NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_VPN);
    assertEquals("WIFI_UNAVAILABLE", getConnection(false).getErrorCode());
  }

  @Test
  public void placeholderAndMulticastBssidsAreUnavailable() throws JSONException {
    grant(Manifest.permission.ACCESS_FINE_LOCATION);
    PluginCall placeholder = getConnection(false);
    deliver("02:00:00:00:00:00");
    assertEquals("BSSID_UNAVAILABLE", placeholder.getErrorCode());

    PluginCall multicast = getConnection(false);
    // First octet 0x03 has bit 0 set, the IEEE group bit, so no single access point can own this
    // address.
    deliver("03:11:22:33:44:55");
    assertEquals("BSSID_UNAVAILABLE", multicast.getErrorCode());
  }

  @Test
  public void noWifiInfoWithinEightSecondsRejectsAndUnregisters() throws JSONException {
    grant(Manifest.permission.ACCESS_FINE_LOCATION);
    PluginCall call = getConnection(false);
    // Main-looper time: at 7999 ms the call is still pending, and the next millisecond triggers
    // the eight-second timeout.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7999));
    assertNull(call.getErrorCode());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertEquals("WIFI_UNAVAILABLE", call.getErrorCode());
    // The timeout must unregister the callback just as a resolve does.
    assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
  }

  @Test
  public void belowAndroid12TheBssidComesFromGetConnectionInfo() throws JSONException {
    grant(Manifest.permission.ACCESS_FINE_LOCATION);
    shadowOf(wifi).setConnectionInfo(wifiInfo("AA:BB:CC:DD:EE:FF"));
    int sdk = Build.VERSION.SDK_INT;
    // SDK_INT forced to R (Android 11) sends the plugin down its pre-12 path, which resolves
    // within the call; finally restores it for later tests.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
    try {
      assertEquals("aa:bb:cc:dd:ee:ff", getConnection(false).getResult().optString("bssid"));
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
  }
}
