package ir.valrolio.attendtrack;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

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
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  protected PluginCall call(String pluginName, String methodName, JSObject data) {
    PluginCall call = new PluginCall(data);
    activity.callPluginMethod(pluginName, methodName, call);
    return call;
  }
}
