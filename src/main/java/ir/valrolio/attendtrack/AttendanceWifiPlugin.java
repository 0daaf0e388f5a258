/*
 * Exposes one web-layer call that returns the lowercase BSSID of the Wi-Fi access point the device
 * is using, or rejects with an error code. getConnection checks fine location permission, can
 * prompt for it and resume in locationResult, and both then go to readConnection. readConnection
 * requires location services on, Wi-Fi on, and an active network that is Wi-Fi and not VPN. Below
 * Android 12 it reads the connection info at once; from 12 on it waits up to 8 seconds for a
 * network callback, with a shared flag so only one of callback and timeout settles the call.
 * resolveInfo checks the address before resolving.
 */
package ir.valrolio.attendtrack;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.JSObject;
import com.getcapacitor.annotation.PermissionCallback;

import androidx.core.content.ContextCompat;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(
  name = "AttendanceWifi",
  permissions = {
    @Permission(
      alias = "location",
      strings = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}
    )
  }
)
public class AttendanceWifiPlugin extends Plugin {

  // Only fine location counts; if the user grants just coarse location, this stays false even
  // though the alias asks for both.
  private boolean hasPreciseLocation() {
    return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
      == PackageManager.PERMISSION_GRANTED;
  }

  @PluginMethod
  public void getConnection(PluginCall call) {
    if (!hasPreciseLocation()) {
      // Prompting only happens when the caller passes requestPermission true; a missing or false
      // flag rejects at once.
      if (Boolean.TRUE.equals(call.getBoolean("requestPermission", Boolean.FALSE))) {
        // Capacitor holds the call and invokes the method named here after the user answers, so
        // this string must stay equal to locationResult's name.
        requestPermissionForAlias("location", call, "locationResult");
        return;
      }
      call.reject("برای بررسی وای‌فای، اجازه موقعیت دقیق هنگام استفاده از اپ لازم است.", "LOCATION_PERMISSION");
      return;
    }
    readConnection(call);
  }

  @PermissionCallback
  private void locationResult(PluginCall call) {
    // Checks the permission again instead of trusting the dialog, so granting only approximate
    // location still ends in rejection.
    if (!hasPreciseLocation()) {
      call.reject(
        "اجازه موقعیت دقیق داده نشده است؛ آن را در تنظیمات برنامه فعال کنید.",
        "LOCATION_PERMISSION"
      );
      return;
    }
    readConnection(call);
  }

  @SuppressLint({"MissingPermission", "HardwareIds"})
  private void readConnection(PluginCall call) {
    LocationManager locationManager =
      (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
    // Android 9 and later ask LocationManager, and a missing manager counts as disabled; older
    // versions read the LOCATION_MODE secure setting, with off as the default when it is unset.
    boolean locationEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
      ? locationManager != null && locationManager.isLocationEnabled()
      : Settings.Secure.getInt(
        getContext().getContentResolver(),
        Settings.Secure.LOCATION_MODE,
        Settings.Secure.LOCATION_MODE_OFF
      ) != Settings.Secure.LOCATION_MODE_OFF;
    if (!locationEnabled) {
      call.reject("برای دریافت BSSID، گزینه موقعیت مکانی گوشی را روشن کنید.", "LOCATION_DISABLED");
      return;
    }

    WifiManager wifiManager =
      (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    if (wifiManager == null || !wifiManager.isWifiEnabled()) {
      call.reject("وای‌فای را روشن و به شبکه مجاز شعبه متصل شوید.", "WIFI_DISCONNECTED");
      return;
    }

    ConnectivityManager connectivityManager =
      (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    // Each step yields null when the one before is missing, so the single capabilities == null
    // test covers no manager, no active network and no capabilities.
    Network activeNetwork = connectivityManager == null ? null : connectivityManager.getActiveNetwork();
    NetworkCapabilities capabilities =
      activeNetwork == null ? null : connectivityManager.getNetworkCapabilities(activeNetwork);
    // A VPN running over Wi-Fi reports both transports and is rejected here, so the reported BSSID
    // always belongs to a direct Wi-Fi route.
    if (capabilities == null
      || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
      || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
      call.reject(
        "اتصال اینترنت باید از وای‌فای شعبه باشد؛ VPN را خاموش کنید و دوباره تلاش کنید.",
        "WIFI_UNAVAILABLE"
      );
      return;
    }

    // Before Android 12 the info is read synchronously; a SecurityException becomes
    // WIFI_PERMISSION, and the early return skips the callback path.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      try {
        resolveInfo(call, wifiManager.getConnectionInfo());
      } catch (SecurityException error) {
        call.reject("دسترسی به مشخصات وای‌فای ممکن نیست.", "WIFI_PERMISSION");
      }
      return;
    }

    // On Android 12+ the BSSID is only exposed through a callback registered with location info.
    final Handler handler = new Handler(Looper.getMainLooper());
    // Shared by deliverInfo, the timeout and the registration failure path; whichever wins
    // compareAndSet settles the call, and the others return without touching it.
    final AtomicBoolean notified = new AtomicBoolean(false);
    final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback(
      ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO
    ) {
      // Unregisters and clears the pending timeout before resolving, so later capability updates
      // are not delivered here and the timeout never fires; an IllegalArgumentException from an
      // already removed callback is ignored.
      private void deliverInfo(WifiInfo info) {
        if (!notified.compareAndSet(false, true)) return;
        try {
          connectivityManager.unregisterNetworkCallback(this);
        } catch (IllegalArgumentException ignored) {}
        // The handler is created per call, so clearing all its messages removes only this call's
        // timeout task.
        handler.removeCallbacksAndMessages(null);
        resolveInfo(call, info);
      }

      @Override
      public void onCapabilitiesChanged(Network network, NetworkCapabilities updated) {
        // Updates for a non-Wi-Fi or VPN default network are skipped, and waiting goes on until a
        // suitable update or the timeout.
        if (!updated.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
          || updated.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
          return;
        }
        // Transport info may be null or another type; only a WifiInfo is passed on, and
        // resolveInfo can still reject its BSSID.
        if (updated.getTransportInfo() instanceof WifiInfo) {
          deliverInfo((WifiInfo) updated.getTransportInfo());
        }
      }
    };

    try {
      // Callbacks and the timeout both run on the main looper through this handler, so they never
      // run at the same time.
      connectivityManager.registerDefaultNetworkCallback(callback, handler);
      // If no usable Wi-Fi info arrives within 8000 ms, the callback is unregistered and the call
      // rejected with WIFI_UNAVAILABLE.
      handler.postDelayed(() -> {
        if (!notified.compareAndSet(false, true)) return;
        try {
          connectivityManager.unregisterNetworkCallback(callback);
        } catch (IllegalArgumentException ignored) {}
        call.reject("اتصال وای‌فای قابل بررسی نیست؛ به شبکه شعبه متصل شوید و دوباره تلاش کنید.", "WIFI_UNAVAILABLE");
      }, 8000L);
    } catch (SecurityException error) {
      // Registration threw, so no callback or timeout exists; setting the flag keeps it matching
      // the call, which is settled here.
      notified.set(true);
      call.reject("اجازه موقعیت دقیق و دسترسی وای‌فای را بررسی کنید.", "WIFI_PERMISSION");
    }
  }

  // Rejects a null info or BSSID, any text that is not six colon-separated hex pairs, the two
  // fixed placeholder values, and addresses whose first octet is odd; for example 01:… gives 1 & 1
  // = 1 and is rejected, while a4:… gives 164 & 1 = 0 and passes.
  private void resolveInfo(PluginCall call, WifiInfo info) {
    String bssid = info == null ? null : info.getBSSID();
    // Reject malformed, placeholder and multicast addresses.
    if (bssid == null
      || !bssid.matches("(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}")
      || bssid.equalsIgnoreCase("02:00:00:00:00:00")
      || bssid.equals("00:00:00:00:00:00")
      || (Integer.parseInt(bssid.substring(0, 2), 16) & 1) != 0) {
      call.reject("BSSID واقعی شبکه دریافت نشد؛ اتصال وای‌فای و اجازه موقعیت دقیق را بررسی کنید.", "BSSID_UNAVAILABLE");
      return;
    }

    JSObject result = new JSObject();
    // The pattern accepts either case, so output is lowercased with Locale.ROOT to stay the same
    // on every device locale; A4:B0:… becomes a4:b0:….
    result.put("bssid", bssid.toLowerCase(Locale.ROOT));
    call.resolve(result);
  }
}
