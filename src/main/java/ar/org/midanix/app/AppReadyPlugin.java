package ar.org.midanix.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Puente nativo para que el JS avise que la app ya está lista y {@link MainActivity}
 * pueda quitar el overlay del splash.
 */
@CapacitorPlugin(name = "AppReady")
public class AppReadyPlugin extends Plugin {

    @PluginMethod
    public void notifyReady(PluginCall call) {
        // Only sets a flag; the activity's 50 ms poll removes the overlay, never this call.
        MainActivity.notifyAppReady();
        call.resolve();
    }
}
