/*
 * Robolectric tests for GService: each test starts the service, takes the shadow location and
 * telephony managers, pushes simulated cells, NMEA sentences, satellite status and GPS fixes
 * through the main looper, then reads GService's static getters and its locationInfo and nmeaInfo
 * strings. fix(), events() and send() build every fix relative to the last kept one, so a test
 * needs events() before each fix it expects to be kept.
 */
package com.daltavio.digipos.outlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTelephonyManager;

// GService keeps its state in static fields, which outlive a test: each test starts from known
// settings, places its fixes after the last kept one and numbers its NMEA sentences after the last.
@RunWith(RobolectricTestRunner.class)
public class GServiceTest {

	/**
	 * Pre-incremented before every simulated sentence, so each timestamp is strictly larger than
	 * any before it, across all tests.
	 */
	private static long nmeaTimestamp;

	private ServiceController<GService> service;
	private ShadowLocationManager gps;
	private ShadowTelephonyManager phone;

	@Before
	public void start() {
		// Created and then started, so GService's listeners are registered before any test runs.
		service = Robolectric.buildService(GService.class).create().startCommand(0, 1);
		gps = shadowOf((LocationManager) service.get().getSystemService(Context.LOCATION_SERVICE));
		phone = shadowOf((TelephonyManager) service.get().getSystemService(Context.TELEPHONY_SERVICE));
		// Restores interval 1000 ms, distance 50 m and age 5000 ms, the age that the stale-fix
		// test advances the clock past.
		GService.reconfigure(1000, 50, 5000);
	}

	@After
	public void stop() {
		service.destroy();
	}

	@Test
	public void listensWhileStartedAndStopsWhenDestroyed() {
		// A second start with startId 2 must keep the single listener asserted next.
		assertEquals(Service.START_STICKY, service.get().onStartCommand(null, 0, 2));
		assertEquals(Arrays.asList(GService.locationListener), gps.getLocationUpdateListeners());
		cell(11, 22);
		assertEquals(22, GService.getCid());

		// After destroy, cell and NMEA updates must leave the values read before it unchanged.
		service.destroy();
		assertTrue(gps.getLocationUpdateListeners().isEmpty());
		cell(33, 44);
		assertEquals(22, GService.getCid());
		final String nmeaInfo = GService.nmeaInfo;
		gps.simulateNmeaMessage("$GPGGA", ++nmeaTimestamp);
		idle();
		assertEquals(nmeaInfo, GService.nmeaInfo);
	}

	@Test
	public void cellIdentityComesFromTheCellAndTheOperator() {
		cell(4097, 12345);
		assertEquals(4097, GService.getLac());
		assertEquals(12345, GService.getCid());
		// The first three digits become the MCC and the rest the MNC; an operator shorter than
		// three characters gives empty strings for both.
		phone.setNetworkOperator("51011");
		assertEquals("510", GService.getMcc());
		assertEquals("11", GService.getMnc());
		phone.setNetworkOperator("51");
		assertEquals("", GService.getMcc());
		assertEquals("", GService.getMnc());
	}

	@Test
	public void deviceIdentityComesFromThePhoneAndTheSim() {
		phone.setDeviceId("356938035643809");
		assertEquals("356938035643809", GService.getDeviceId(service.get(), "none"));
		phone.setDeviceId(null);
		// A null device id falls back to the default given by the caller.
		assertEquals("none", GService.getDeviceId(service.get(), "none"));
		phone.setSimSerialNumber("89620012345678901234");
		assertEquals("89620012345678901234", GService.getSimSerial(service.get()));
	}

	@Test
	public void bindingYieldsTheLocalBinder() {
		assertTrue(service.get().onBind(new Intent(service.get(), GService.class)) instanceof GService.LocalBinder);
	}

	@Test
	public void fixesBackedByFreshEventsAreKept() {
		gps.simulateNmeaMessage("$GPGGA", ++nmeaTimestamp);
		gps.simulateGnssStatusFirstFix(1000);
		final Location first = send(fix(60, 20, 3, 5));
		assertKept(first);
		// The kept fix reports altitude 0, although fix() always sets 120.
		assertEquals(0.0, GService.getLastLocation().getAltitude(), 0);

		events();
		final Location second = send(fix(100, 20, 3, 5));
		assertKept(second);
		final float distance = first.distanceTo(second);
		// Fields after the accuracy and speed are the distance to the previous kept fix, that
		// distance over the 20 s gap (about 100 m / 20 s ≈ 5 m/s), then the current distance,
		// interval and age settings.
		assertEquals("[GPS," + second.getLongitude() + "," + second.getLatitude() + ",0.0,5.0m,3.0m/s,0.0," + distance + "m," + distance / 20
				+ "m/s,50.0m,10s,5s]", GService.locationInfo);

		events();
		// 60 m in 0.9 s is about 66.7 m/s, far above the reported 30 m/s, yet the fix is still
		// kept.
		final Location third = send(fix(60, 0.9, 30, 5));
		assertKept(third);
		assertTrue(GService.locationInfo, GService.locationInfo.contains("," + second.distanceTo(third) / 0.9f + "m/s,"));
	}

	@Test
	public void mockStaleAndUnmovedFixesAreNotKept() {
		events();
		final Location kept = send(fix(60, 20, 3, 5));

		events();
		final Location mock = fix(100, 20, 3, 5);
		mock.setMock(true);
		send(mock);
		assertKept(kept);

		events();
		// A 10 m move is not kept, even 40 s later and with fresh events.
		send(fix(10, 40, 3, 5));
		assertKept(kept);

		events();
		// Six seconds makes the events just sent older than the 5 s age, so the next fix is stale.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
		send(fix(100, 60, 3, 5));
		assertKept(kept);
	}

	@Test
	public void nmeaSentencesAreRecordedOnlyWithNewerTimestamps() {
		final long timestamp = ++nmeaTimestamp;
		// The sentence is stored behind its timestamp, with '$', ',' and '*' turned into '.'.
		gps.simulateNmeaMessage("$GPGGA,123519,4807.038,N*47", timestamp);
		idle();
		assertEquals("[" + timestamp + ":.GPGGA.123519.4807.038.N.47]", GService.nmeaInfo);
		gps.simulateNmeaMessage("$GPRMC,older", timestamp - 1);
		// An equal timestamp is ignored just like an older one.
		gps.simulateNmeaMessage("$GPRMC,repeated", timestamp);
		idle();
		assertEquals("[" + timestamp + ":.GPGGA.123519.4807.038.N.47]", GService.nmeaInfo);
	}

	@Test
	public void theIntervalFollowsTheSpeed() {
		events();
		send(fix(60, 20, 3, 5));
		assertRequest(10000, 50);

		ShadowSystemClock.advanceBy(Duration.ofSeconds(70));
		events();
		send(fix(60, 70, 0, 5));
		// locationInfo shows the settings in force when the fix arrived; the new request takes
		// effect only for the next fix.
		assertTrue(GService.locationInfo, GService.locationInfo.endsWith(",50.0m,10s,5s]"));
		assertRequest(70000, 25);

		events();
		send(fix(60, 80, 0, 5));
		assertTrue(GService.locationInfo, GService.locationInfo.endsWith(",25.0m,70s,5s]"));
	}

	@Test
	public void reconfigureFallsBackToDefaultsAndClampsTheAge() {
		GService.reconfigure(2000, 0, 15000);
		// Reconfiguring re-requests at once; a distance of zero or below falls back to 25 m.
		assertRequest(2000, 25);
		events();
		send(fix(60, 20, 0, 5));
		// An age of 15000 ms shows as 10 s and one of 2000 ms as 3 s, so the age is held between 3
		// and 10 s.
		assertTrue(GService.locationInfo, GService.locationInfo.endsWith(",25.0m,2s,10s]"));

		GService.reconfigure(2000, -5, 2000);
		events();
		send(fix(60, 20, 0, 5));
		assertTrue(GService.locationInfo, GService.locationInfo.endsWith(",25.0m,2s,3s]"));

		// A null fix leaves an interval of 0 with the 25 m distance.
		GService.locationListener.onLocationChanged((Location) null);
		assertRequest(0, 25);
	}

	@Test
	public void turningGpsOffAndOnIsBroadcast() {
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		idle();
		final List<Boolean> states = new ArrayList<>();
		for (final Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("com.easysoftid.mobilegallery.PROVIDER".equals(intent.getAction()))
				states.add(intent.getBooleanExtra("state", true));
		assertEquals(Arrays.asList(false, true), states);
	}

	private void cell(final int lac, final int cid) {
		final GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(lac, cid);
		phone.setCellLocation(cell);
		idle();
	}

	// The NMEA sentence and the satellite status that come with a fix.
	private void events() {
		gps.simulateNmeaMessage("$GPGGA", ++nmeaTimestamp);
		// A status with no satellites is enough to count as a fresh event.
		gps.simulateGnssStatus(new GnssStatus.Builder().build());
		idle();
	}

	// A fix metres north of the last kept one and seconds after it, at 120 m altitude.
	private static Location fix(final double metres, final double seconds, final float speed, final float accuracy) {
		final Location last = GService.getLastLocation();
		final Location fix = new Location(LocationManager.GPS_PROVIDER);
		// Converts metres north to degrees at 110574 m per degree, e.g. 60 m adds about 0.000543
		// degrees; with no kept fix, latitude and time start at 0.
		fix.setLatitude((last == null ? 0 : last.getLatitude()) + metres / 110574);
		// Multiplied as a long, so 20 s becomes 20000000000 ns without overflow.
		fix.setElapsedRealtimeNanos((last == null ? 0 : last.getElapsedRealtimeNanos()) + (long) (seconds * 1000000000L));
		fix.setAltitude(120);
		fix.setSpeed(speed);
		fix.setAccuracy(accuracy);
		return fix;
	}

	private Location send(final Location fix) {
		gps.simulateLocation(fix);
		idle();
		return fix;
	}

	private static void assertKept(final Location fix) {
		// Latitude and time together identify the fix, since fix() always changes both.
		assertEquals(fix.getLatitude(), GService.getLastLocation().getLatitude(), 0);
		assertEquals(fix.getElapsedRealtimeNanos(), GService.getLastLocation().getElapsedRealtimeNanos());
	}

	private void assertRequest(final long interval, final float distance) {
		final List<LocationRequest> requests = gps.getLocationRequests(LocationManager.GPS_PROVIDER);
		// Exactly one GPS request must remain, so each new request replaces the one before it.
		assertEquals(1, requests.size());
		assertEquals(interval, requests.get(0).getIntervalMillis());
		assertEquals(distance, requests.get(0).getMinUpdateDistanceMeters(), 0);
	}

	private static void idle() {
		// Posted listener callbacks run only when the main looper is idled, so every helper calls
		// this before the test reads GService.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
