/*
 * Gets one device location for the caller from the GPS and network providers, falling back to
 * cached fixes after a 3000 ms wait. getLocation saves the MyLocationResult2 callback, reads the
 * enabled state of each provider and registers both listeners. It then schedules the fallback on
 * timer1 or, without a network, runs getLastKnownLocation immediately. The first path to finish
 * unregisters both listeners, so the callback gets one live fix, one cached fix, or null. All
 * paths share locManager, the enabled flags, timer1 and locationResult, and these are set only
 * inside getLocation.
 */
package com.ralvinia.ridechicago;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class MyLocation2 {
  private static final String TAG_LOCATION = "BUS_GPS_LOCATION";
  
  Timer timer1;
  LocationManager locManager;
  MyLocationResult2 locationResult;
  boolean gps_enabled = false;
  boolean network_enabled = false;
  TimerTask task;
  
  private Activity mActivity = null;
  
  public MyLocation2(Activity act) {
    mActivity = act;
  }

  /**
   * Returns false and registers no listener when neither provider is enabled, and true otherwise.
   * The result then arrives through the callback, either from a listener or from the fallback.
   */
  public boolean getLocation(Context context, MyLocationResult2 result, boolean IsNetworkAvailable) {
    // The MyLocationResult2 callback passes the location value from MyLocation2 to user code.
    locationResult = result;
    if (locManager == null)
      locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

    // exceptions which will be thrown, if provider is not permitted.
    try {
      // A thrown exception is ignored, leaving gps_enabled at its prior value, which is false on a
      // first call.
      gps_enabled = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    } catch (Exception ex) {}

    try {
      network_enabled = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    } catch (Exception ex) {}

    // don't start listeners if no provider is enabled
    if (!gps_enabled && !network_enabled) {
      return false;
    }
      
    // request updates from every enabled provider
    if (gps_enabled) {
      // A minimum time and distance of 0 request every update, but only the first matters, because
      // the listener unregisters both listeners on its first fix.
      locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
    }
    
    if (network_enabled) {
      locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
    }
    
    if (IsNetworkAvailable) {
      timer1 = new Timer();
      task = new TimerTask() {
        @Override
        public void run() {
          mActivity.runOnUiThread(runGeoLocation);
        }
      };
      // If no live fix arrives within 3000 ms, the task runs runGeoLocation on mActivity's UI
      // thread to report the newest cached fix instead.
      timer1.schedule(task, 3000);
    } else {
      try {
        // Offline, there is no wait: the cached fixes are read at once and the listeners are
        // dropped. If reading fails, null is reported after the listeners are removed.
        getLastKnownLocation();
      } catch (Exception ex) {
        locManager.removeUpdates(locationListenerGps);
        locManager.removeUpdates(locationListenerNetwork);
        locationResult.gotLocation(null);
      }
    }
    
    return true;
  }

  LocationListener locationListenerGps = new LocationListener() {
    public void onLocationChanged(Location location) {
      // Stopping timer1 first prevents the fallback from delivering a second result after this
      // live fix.
      timer1.cancel();
      locManager.removeUpdates(this);
      locManager.removeUpdates(locationListenerNetwork);
      locationResult.gotLocation(location);
    }
    public void onProviderDisabled(String provider){}
    public void onProviderEnabled(String provider){}
    public void onStatusChanged(String provider, int status, Bundle extras){}
  };
  
  LocationListener locationListenerNetwork = new LocationListener() {
    public void onLocationChanged(Location location) {
      timer1.cancel();
      locManager.removeUpdates(this);
      locManager.removeUpdates(locationListenerGps);
      locationResult.gotLocation(location);
    }
    public void onProviderDisabled(String provider){}
    public void onProviderEnabled(String provider){}
    public void onStatusChanged(String provider, int status, Bundle extras){}
  };
  
  class GetLastLocation extends TimerTask {
    @Override
    public void run() {
      locManager.removeUpdates(locationListenerGps);
      locManager.removeUpdates(locationListenerNetwork);

      Location net_loc = null, gps_loc = null;
      if (gps_enabled)
        gps_loc = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
      if (network_enabled)
        net_loc = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

      // if there are both values use the latest one
      if (gps_loc != null && net_loc != null) {
        if (gps_loc.getTime() > net_loc.getTime())
          locationResult.gotLocation(gps_loc);
        else
          locationResult.gotLocation(net_loc);
        return;
      }

      if (gps_loc != null) {
        locationResult.gotLocation(gps_loc);
        return;
      }
      if (net_loc != null) {
        locationResult.gotLocation(net_loc);
        return;
      }
      locationResult.gotLocation(null);
    }
  }
  
  public abstract static class MyLocationResult2 {
    public abstract void gotLocation(Location location);
  }

  public void removeUpdates() {
    try {
      if (gps_enabled)
        locManager.removeUpdates(locationListenerGps);
      if (network_enabled)
        locManager.removeUpdates(locationListenerNetwork);
      // Exceptions are caught and dropped, so this method can be called at any time, even before
      // getLocation.
      timer1.cancel();
    } catch (Exception ex) {
    }
  }

  final Runnable runGeoLocation = new Runnable() {
    @Override
    public void run() {
      getLastKnownLocation();
    }
  };

  /**
   * Picks the newer of the two cached fixes by getTime. For example, GPS at 5000 ms and network at
   * 4000 ms reports the GPS fix, and a tie goes to network. A single fix is reported alone, and
   * none gives null.
   */
  public void getLastKnownLocation() {
    locManager.removeUpdates(locationListenerGps);
    locManager.removeUpdates(locationListenerNetwork);

    Location net_loc = null, gps_loc = null;
    if (gps_enabled)
      gps_loc = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    if (network_enabled)
      net_loc = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

    //if there are both values use the latest one
    if (gps_loc != null && net_loc != null) {
      if (gps_loc.getTime() > net_loc.getTime())
        locationResult.gotLocation(gps_loc);
      else
        locationResult.gotLocation(net_loc);
    } else {
      if (gps_loc != null) {
        locationResult.gotLocation(gps_loc);
      } else {
        if (net_loc != null) {
          locationResult.gotLocation(net_loc);
        } else {
          locationResult.gotLocation(null);
        }
      }
    }
    return;
  }
}
