/*
 * Runs a GPS tracking service that keeps the latest accepted fix in static fields, which other
 * code reads through getLastLocation, locationInfo and nmeaInfo. Fixes go from the LocationManager
 * to locationListener, which drops mock fixes, fixes with no NMEA and satellite-status events
 * within maxAge, and fixes that isValidFix rejects. After each fix, adjustInterval picks a new
 * interval and distance and calls reconfigure to restart updates. All tracking state is static and
 * shared by the listeners, and reconfigure, startLocationUpdates and stopLocationUpdates
 * synchronize on the class. It also records the GSM cell LAC and CID and broadcasts when the
 * provider is turned on or off.
 */
package com.daltavio.digipos.outlet;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

public class GService extends Service {

	/**
	 * Marks the service as started so that reconfigure may restart updates; START_STICKY asks the
	 * system to recreate the service if it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		started = true;
		return START_STICKY;
	}

	/**
	 * lastFixTime and lastNmeaTime hold the elapsedRealtime ms of the last status and NMEA events,
	 * and zero means none since the last reset, which makes locationListener reject fixes.
	 * nmeaTimestamp is the last NMEA timestamp taken, so older or repeated sentences are ignored.
	 */
	private static long nmeaTimestamp, lastFixTime = 0, lastNmeaTime = 0;
	private static float lastDistance, lastSpeed;
	static float defaultMinDistance = 50f;
	static int defaultIntervalMs = 3 * 60 * 1000;
	private static long lastSpeedUpdateTime = 0;
	/**
	 * Uses the same twelve-field layout that locationListener writes for each accepted fix, with
	 * UNK in place of GPS until a fix is accepted.
	 */
	static String locationInfo = "[UNK,0.0,0.0,0.0,0.0m,0.0m/s,0.0,0.0m,0.0m/s,0.0m,0.0s,0.0s]";
	static String emptyLocationInfo = "[-,-,-,-,-,-,-,-,-]";
	static String nmeaInfo = "[]";

	private static Context appContext;
	private static int lac, cid;
	private static TelephonyManager telephonyManager;
	private static Location lastLocation;
	private static LocationManager locationManager;

	final static GpsStatus.NmeaListener nmeaListener = new GpsStatus.NmeaListener() {
		public void onNmeaReceived(long timestamp, String nmea) {
			final long now = SystemClock.elapsedRealtime();
			clearTestProviders();
			// Only strictly newer timestamps update state. Every character other than a letter,
			// digit or underscore becomes a dot, so "$GPGGA,1" is stored as ".GPGGA.1".
			if (timestamp > nmeaTimestamp) {
				lastNmeaTime = now;
				nmeaTimestamp = timestamp;
				nmeaInfo = "[" + timestamp + ":" + nmea.replaceAll("[\\W]", ".") + "]";
			}
		}
	};

	final static GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
		public void onGpsStatusChanged(int event) {
			final long now = SystemClock.elapsedRealtime();
			clearTestProviders();
			// Both first-fix and satellite-status events count as signs of live GPS; any other
			// event leaves lastFixTime unchanged.
			switch (event) {
			case GpsStatus.GPS_EVENT_FIRST_FIX:
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				lastFixTime = now;
				break;
			}
		}
	};

	// From API 24 on, NMEA and status events arrive here and go on to the listeners above. Held in a
	// nested class so that nothing of API 24 is created before it is used.
	@SuppressLint("NewApi")
	private static final class GnssListeners {
		final static OnNmeaMessageListener nmeaMessageListener = new OnNmeaMessageListener() {
			public void onNmeaMessage(String message, long timestamp) {
				nmeaListener.onNmeaReceived(timestamp, message);
			}
		};

		/**
		 * Only the first-fix and satellite-status callbacks are overridden, and each is mapped to
		 * the matching legacy event.
		 */
		final static GnssStatus.Callback gnssStatusCallback = new GnssStatus.Callback() {
			public void onFirstFix(int ttffMillis) {
				gpsStatusListener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
			}

			public void onSatelliteStatusChanged(GnssStatus status) {
				gpsStatusListener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
			}
		};
	}

	final static LocationListener locationListener = new LocationListener() {
		@SuppressLint("NewApi")
		public void onLocationChanged(Location location) {
			final long now = SystemClock.elapsedRealtime();
			clearTestProviders();
			try {
				// A null location restarts updates with a zero interval, a 25 m distance and
				// maxAge unchanged.
				if (location == null) {
					reconfigure(0, 0, 0);
					return;
				}
				// mock locations are ignored
				if (Build.VERSION.SDK_INT >= 18 && location.isFromMockProvider())
					return;
				// Altitude is set to 0 and then marked absent before the fix is checked or stored.
				location.setAltitude(0);
				location.removeAltitude();
				// The first fix skips isValidFix because there is nothing to compare it with. A
				// rejected fix flagged as a jump clears the flag and restarts updates with
				// reconfigure(0, 0, 0); any other rejection only retunes the interval.
				if (lastAcceptedLocation != null && !isValidFix(location)) {
					if (jumpDetected) {
						jumpDetected = false;
						reconfigure(0, 0, 0);
						return;
					} else
						adjustInterval(location.getSpeed());
					return;
				}
				// A fix counts only if both a status event and an NMEA sentence arrived within
				// maxAge ms. With maxAge at 5000, an NMEA sentence 6 s old rejects the fix. Either
				// time being 0, as after any restart, also rejects it.
				if (lastFixTime <= 0 || lastNmeaTime <= 0 || Math.abs(now - lastFixTime) > maxAge || Math.abs(now - lastNmeaTime) > maxAge) {
					adjustInterval(location.getSpeed());
					return;
				}
				// An accepted fix becomes both the public result and the base that isValidFix
				// compares the next fix against.
				lastLocation = lastAcceptedLocation = location;
				locationInfo = "[GPS," + location.getLongitude() + "," + location.getLatitude() + "," + location.getAltitude() + "," + location.getAccuracy() + "m,"
						+ location.getSpeed() + "m/s," + location.getBearing() + "," + lastDistance + "m," + lastSpeed + "m/s," + minDistance + "m,"
						+ minTime / 1000 + "s," + maxAge / 1000 + "s]";
				adjustInterval(location.getSpeed());
			} catch (final Exception e) {
				// Any failure restarts updates with a zero interval and a 25 m distance.
				reconfigure(0, 0, 0);
			}
		}

		// Provider changes are logged and broadcast with a boolean state extra before test
		// providers are cleared.
		public void onProviderDisabled(String provider) {
			Log.e("GService", "onProviderDisabled");
			broadcastProviderDisabled();
			clearTestProviders();
		}

		public void onProviderEnabled(String provider) {
			Log.e("GService", "onProviderEnabled");
			broadcastProviderEnabled();
			clearTestProviders();
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			clearTestProviders();
		}
	};

	private final static PhoneStateListener phoneStateListener = new PhoneStateListener() {
		public void onCellLocationChanged(CellLocation cellLocation) {
			try {
				super.onCellLocationChanged(cellLocation);
				// Only GSM cell locations update lac and cid; other kinds keep the previous
				// values, and any error is logged rather than thrown.
				if (cellLocation instanceof GsmCellLocation) {
					final GsmCellLocation location = (GsmCellLocation) cellLocation;
					lac = location.getLac();
					cid = location.getCid();
				}
			} catch (final Throwable t) {
				Log.e("GService", Log.getStackTraceString(t));
			}
		}
	};
	private static boolean locationManagerReady = false;
	public static final int getLac() {
		return lac;
	}

	/**
	 * Returns null when no telephony service exists.
	 */
	public static final String getSimSerial(final Context context) {
		final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
			return manager.getSimSerialNumber();
		return null;
	}

	/**
	 * defaultValue is returned when the telephony service is absent or reports no id.
	 */
	public static final String getDeviceId(final Context context, final String defaultValue) {
		final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		final String value = manager != null ? manager.getDeviceId() : null;
		return value == null ? defaultValue : value;
	}

	static private boolean started = false;
	/**
	 * These are the current request parameters: minTime in ms, minDistance in m, and maxAge, the
	 * freshness window in ms that locationListener applies to status and NMEA events.
	 */
	private static float minDistance = defaultMinDistance;
	private static int minTime = 1 * 1000;
	private static int maxAge = 5 * 1000;
	/**
	 * speedLimit is checked in isValidFix only below API 18. Reaching it sets jumpDetected, which
	 * locationListener then consumes.
	 */
	private static float speedLimit = 50; // m / s
	private static boolean jumpDetected = false;

	private static boolean updating = false;
	private static boolean listening = false;
	/**
	 * Stops updates, stores the new settings, and restarts only if onStartCommand has run and the
	 * location manager was set up, so a service that is only bound stays stopped. A distance of 0
	 * or less becomes 25 m. A positive age is clamped to 3000–10000 ms, so 2000 gives 3000 and
	 * 12000 gives 10000, while 0 keeps the current maxAge. Restarting resets the event times, so
	 * the next fix waits for fresh NMEA and status events.
	 */
	static final synchronized void reconfigure(final int interval, final float distance, final int age) {
		updating = true;
		stopLocationUpdates();
		minTime = interval;
		minDistance = distance <= 0 ? 25 : distance;
		if (age > 0) {
			if (age > 3000 && age < 10000)
				maxAge = age;
			else if (age <= 3000)
				maxAge = 3000;
			else if (age >= 10000)
				maxAge = 10000;
		}
		if (started && locationManagerReady)
			startLocationUpdates();
		updating = false;
	}

	public static final int getCid() {
		return cid;
	}

	private static Location lastAcceptedLocation = null;

	/**
	 * Uses the larger of this fix's speed and lastSpeed from the last accepted fix. At 1 m/s or
	 * more, the distance is defaultMinDistance (50 m) and the interval comes from the seconds
	 * needed to cover it, rounded down to a 10 s step. At 2 m/s, 25 s gives 20000 ms; at 4 m/s,
	 * 12.5 s gives 10000; at 6 m/s, 8.3 s gives 0. Exactly 1 m/s gives 50000.
	 */
	private static final void adjustInterval(float speed) {
		int interval;
		float distance;
		speed = Math.max(lastSpeed, speed);
		if (speed >= 1.0f) {
			lastSpeedUpdateTime = SystemClock.elapsedRealtime();
			distance = defaultMinDistance;
			interval = 0;
			final float ratio = defaultMinDistance / speed;
			if (ratio >= 50)
				interval = Math.max(interval, 50000);
			else {
				if (ratio >= 40)
					interval = Math.max(interval, 40000);
				else if (ratio >= 30)
					interval = Math.max(interval, 30000);
				else if (ratio >= 20)
					interval = Math.max(interval, 20000);
				else if (ratio >= 10)
					interval = Math.max(interval, 10000);
				else
					interval = 0;
			}
		} else {
			// Below 1 m/s, the distance is 25 m. The interval is the time since the speed was last
			// 1 m/s or more when that lies between 60 s and 30 min, and 60 s otherwise; 5 min idle
			// gives 300000 ms.
			final int elapsed = (int) (SystemClock.elapsedRealtime() - lastSpeedUpdateTime);
			if (60000 < elapsed && elapsed <= 1800000) {
				interval = elapsed;
				distance = 25;
			} else {
				interval = 60000;
				distance = 25;
			}
		}
		// A change restarts updates through reconfigure. Otherwise only the event times are reset,
		// so the next fix again needs a fresh NMEA sentence and status event.
		if (interval != minTime || distance != minDistance) {
			reconfigure(interval, distance, 0);
		} else {
			lastNmeaTime = lastFixTime = 0;
		}
	}

	/**
	 * Needs telephonyManager, which is set in onCreate. The operator string holds the MCC then the
	 * MNC, so "51010" gives MCC "510" and MNC "10"; strings shorter than three characters give an
	 * empty result.
	 */
	public static final String getMcc() {
		final String networkOperator = telephonyManager.getNetworkOperator();
		return networkOperator != null && networkOperator.length() >= 3 ? networkOperator.substring(0, 3) : "";
	}

	public static final String getMnc() {
		final String networkOperator = telephonyManager.getNetworkOperator();
		return networkOperator != null && networkOperator.length() >= 3 ? networkOperator.substring(3) : "";
	}
	
	/**
	 * Returns true only when the fix moved or improved enough, and then stores lastDistance and
	 * the speed implied by distance over time; any exception gives false.
	 */
	@SuppressLint("NewApi")
	private final static boolean isValidFix(final Location current) {
		try {
			final Location last = lastAcceptedLocation;
			float deltaTime = 0;
			if (Build.VERSION.SDK_INT >= 17) {
				// Seconds with their fraction, so 0.9e9 ns gives 0.9 s and 1.9e9 ns gives 1.9 s.
				deltaTime = (current.getElapsedRealtimeNanos() - last.getElapsedRealtimeNanos()) / 1000000000f;
				// A fix that is not newer than the last accepted one is rejected, which also
				// avoids dividing by zero.
				if (deltaTime <= 0)
					return false;
			} else {
				deltaTime = (current.getTime() - last.getTime()) / 1000f;
				if (deltaTime <= 0)
					return false;
			}
			final float distance = Math.abs(last.distanceTo(current));
			final float speed = distance / deltaTime;
			final float maxSpeed = Math.max(speed, current.getSpeed());
			// Below API 18, a field-for-field copy of the last fix is dropped as a resend. A speed
			// of 50 m/s or more, whether reported by the fix or derived from distance over time,
			// is flagged as a jump.
			if (Build.VERSION.SDK_INT < 18) {
				if (last.getAccuracy() == current.getAccuracy() && last.getAltitude() == current.getAltitude() && last.getBearing() == current.getBearing()
						&& last.getLatitude() == current.getLatitude() && last.getLongitude() == current.getLongitude()
						&& last.getProvider().equals(current.getProvider()) && last.getSpeed() == current.getSpeed())
					return false; // resend
				if (maxSpeed >= speedLimit) { // too fast
					jumpDetected = true;
					return false;
				}
			}

			// Accepts in three cases, taking minDistance as 50: moved 50 m or more at over 1 m/s;
			// moved 50 m or more at 1 m/s or less with accuracy of 50 m or better; or moved under
			// 50 m with better accuracy than the last fix, such as 8 m against 12 m. A fix 30 m
			// away with equal accuracy is rejected.
			if (!(distance < minDistance) && !(current.getSpeed() <= 1.0f) // moved while moving
					|| !(distance < minDistance) && !(current.getSpeed() > 1.0f) && !(current.getAccuracy() > minDistance) // moved slowly with valid accuracy
					|| !(distance >= minDistance) && !(current.getAccuracy() >= last.getAccuracy())) { // better accuracy
				lastDistance = distance;
				lastSpeed = speed;
				return true;
			}
		} catch (final Exception e) {
		}
		return false;
	}

	// Method to access the current location
	public static Location getLastLocation() {
		return lastLocation;
	}

	/**
	 * Clients get a binder that defines nothing beyond Binder itself.
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		return binder;
	}

	/**
	 * appContext must be set before any listener fires, because the provider broadcasts use it.
	 * initLocationManager starts updates at once and only then marks the manager ready for
	 * reconfigure.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("GService", "OnCreate()");
		appContext = this;
		registerPhoneListener();
		initLocationManager();
		initOptional();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("GService", "OnDestroy()");
		// Stops cell and location updates; static state such as lastLocation is left as it is.
		unregisterPhoneListener();
		stopTracking();
	}

	public static void broadcastProviderDisabled() {
		final Intent intent = new Intent();
		intent.setAction("com.easysoftid.mobilegallery.PROVIDER");
		intent.putExtra("state", false);
		appContext.sendBroadcast(intent);
	}

	public static void broadcastProviderEnabled() {
		final Intent intent = new Intent();
		intent.setAction("com.easysoftid.mobilegallery.PROVIDER");
		intent.putExtra("state", true);
		appContext.sendBroadcast(intent);
	}

	/**
	 * Each call sits in its own try, so one failing does not skip the rest. This runs from every
	 * callback and before each start.
	 */
	private static final void clearTestProviders() {
		// remove any mock gps provider
		try {
			locationManager.clearTestProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (final Exception e) {
		}
		try {
			locationManager.clearTestProviderLocation(LocationManager.GPS_PROVIDER);
		} catch (final Exception e) {
		}
		try {
			locationManager.clearTestProviderStatus(LocationManager.GPS_PROVIDER);
		} catch (final Exception e) {
		}
		try {
			locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
		} catch (final Exception e) {
		}
	}

	private void registerPhoneListener() {
		getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Cell location changes feed phoneStateListener until onDestroy.
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CELL_LOCATION);
	}

	private void unregisterPhoneListener() {
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	}

	private void initLocationManager() {
		try {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			startLocationUpdates();
			locationManagerReady = true;
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	private void stopTracking() {
		try {
			stopLocationUpdates();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	private void initOptional() {
	}

	/**
	 * The listening flag makes repeat calls do nothing until stopLocationUpdates clears it. From
	 * API 24 the GNSS NMEA and status listeners are registered, and below that the legacy ones.
	 * GPS updates are requested with the current minTime and minDistance only when both
	 * registrations return true, and a thrown error undoes everything through stopLocationUpdates.
	 */
	private static final synchronized void startLocationUpdates() {
		if (!listening) {
			listening = true;
			clearTestProviders();
			lastNmeaTime = lastFixTime = 0;
			try {
				if (Build.VERSION.SDK_INT >= 24 ? locationManager.addNmeaListener(GnssListeners.nmeaMessageListener)
						&& locationManager.registerGnssStatusCallback(GnssListeners.gnssStatusCallback)
						: locationManager.addNmeaListener(nmeaListener) && locationManager.addGpsStatusListener(gpsStatusListener))
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, locationListener, null);
			} catch (final Exception e) {
				stopLocationUpdates();
			}
		}
	}

	/**
	 * Removes both the legacy and the API 24 listeners whichever were registered, each in its own
	 * try. It then zeroes the event times and clears listening so that the next start registers
	 * again.
	 */
	private static final synchronized void stopLocationUpdates() {
		try {
			locationManager.removeUpdates(locationListener);
		} catch (final Exception e) {
		}
		try {
			locationManager.removeNmeaListener(nmeaListener);
		} catch (final Exception e) {
		}
		try {
			locationManager.removeGpsStatusListener(gpsStatusListener);
		} catch (final Exception e) {
		}
		try {
			if (Build.VERSION.SDK_INT >= 24) {
				locationManager.removeNmeaListener(GnssListeners.nmeaMessageListener);
				locationManager.unregisterGnssStatusCallback(GnssListeners.gnssStatusCallback);
			}
		} catch (final Exception e) {
		}
		lastNmeaTime = lastFixTime = 0;
		listening = false;
	}

	private final LocalBinder binder = new LocalBinder();

	protected class LocalBinder extends Binder {
	}
}
