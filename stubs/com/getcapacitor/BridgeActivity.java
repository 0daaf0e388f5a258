// Stand-in for Capacitor's BridgeActivity, the host of the app's plugins. Capacitor is not served
// in a form that builds here, so this is a plain activity without the web view: it creates the
// registered plugins, runs their @PluginMethod methods for a caller that names them as the app's
// JavaScript would, and resumes a call waiting for a permission answer.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {

  private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
  private final Map<String, Plugin> plugins = new HashMap<>();
  // Calls waiting for the user's permission answer, by request code.
  private final Map<Integer, Runnable> waitingCalls = new HashMap<>();
  private int lastRequestCode;

  public void registerPlugin(Class<? extends Plugin> pluginClass) {
    pluginClasses.add(pluginClass);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    for (Class<? extends Plugin> pluginClass : pluginClasses) {
      try {
        Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.bridge = this;
        plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
      } catch (ReflectiveOperationException error) {
        throw new IllegalStateException("Plugin " + pluginClass + " could not be created", error);
      }
    }
  }

  /** Runs the @PluginMethod methodName of the plugin registered as pluginName. */
  public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
    Plugin plugin = plugins.get(pluginName);
    Method method = plugin == null ? null : method(plugin, methodName);
    if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
      call.reject(pluginName + "." + methodName + " is not implemented.", "UNIMPLEMENTED");
      return;
    }
    // Runs the method at once on the caller's thread, unlike Capacitor, whose bridge posts plugin
    // calls to a background thread; here a call is settled on return unless it waits for a
    // callback.
    invoke(plugin, method, call);
  }

  void requestPermissions(Plugin plugin, String alias, PluginCall call, String callbackName) {
    // Matches the callback by name only; Capacitor resumes only methods marked
    // @PermissionCallback, which this stub never checks.
    Method callback = method(plugin, callbackName);
    for (Permission permission : plugin.getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
      if (permission.alias().equals(alias) && callback != null) {
        int requestCode = ++lastRequestCode;
        waitingCalls.put(requestCode, () -> invoke(plugin, callback, call));
        requestPermissions(permission.strings(), requestCode);
        return;
      }
    }
    call.reject("No permission alias " + alias + " with callback " + callbackName + ".");
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    Runnable waiting = waitingCalls.remove(requestCode);
    if (waiting != null) {
      waiting.run();
    }
  }

  // Callbacks may be private, so the plugin's own declared methods are searched.
  private static Method method(Plugin plugin, String name) {
    for (Method method : plugin.getClass().getDeclaredMethods()) {
      Class<?>[] parameters = method.getParameterTypes();
      if (method.getName().equals(name) && parameters.length == 1 && parameters[0] == PluginCall.class) {
        return method;
      }
    }
    return null;
  }

  private static void invoke(Plugin plugin, Method method, PluginCall call) {
    try {
      method.setAccessible(true);
      method.invoke(plugin, call);
    } catch (InvocationTargetException error) {
      throw new IllegalStateException(error.getCause());
    } catch (IllegalAccessException error) {
      throw new IllegalStateException(error);
    }
  }
}
