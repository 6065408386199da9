/*
 * Stand-in for Google Play services' fused location provider, which the host (Robolectric) lacks: its last
 * location is the device's last GPS fix from LocationManager; every other call goes to the real client.
 */
package standin.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.lang.reflect.Proxy;

@Implements(value = LocationServices.class, isInAndroidSdk = false)
public class ShadowLocationServices {

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        FusedLocationProviderClient client = reflector(LocationServicesReflector.class).getFusedLocationProviderClient(context);
        LocationManager locationManager = context.getSystemService(LocationManager.class);
        // Only the no-argument getLastLocation is answered here, because a proxy passes null args
        // for a method without parameters, and it returns an already completed task; overloads
        // that take arguments and all other methods go to the real client.
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) ->
                        method.getName().equals("getLastLocation") && args == null
                                ? Tasks.forResult(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER))
                                : method.invoke(client, args));
    }

    @ForType(LocationServices.class)
    interface LocationServicesReflector {
        @Static
        @Direct
        FusedLocationProviderClient getFusedLocationProviderClient(Context context);
    }
}
