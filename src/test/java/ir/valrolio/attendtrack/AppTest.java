/*
 * Gives each test a freshly set-up MainActivity with the in-memory keystore installed; call then
 * runs one plugin method on a new PluginCall and returns it, settled or still pending, for the
 * test to inspect.
 */
package ir.valrolio.attendtrack;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.security.Security;

import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts MainActivity under Robolectric and calls its plugins through the bridge by name. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

  protected MainActivity activity;

  @Before
  public void startApp() {
    // A phone's system installs its keystore provider before any app starts.
    Security.addProvider(new AndroidKeyStoreProvider());
    // setup() runs onCreate, where the bridge creates the registered plugins.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  protected PluginCall call(String pluginName, String methodName, JSObject data) {
    PluginCall call = new PluginCall(data);
    activity.callPluginMethod(pluginName, methodName, call);
    return call;
  }
}
