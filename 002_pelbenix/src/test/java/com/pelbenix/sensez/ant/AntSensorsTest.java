/*
 * Drives MainActivity through ANT+ device discovery and each supported profile by calling the
 * report methods of the search and access requests the activity opens. A test reports found
 * devices into the search, clicks a row's add button so the app requests access, then grants that
 * request with a profile object whose receivers it feeds. Assertions read the row's detail names
 * and values, paired line by line, to check how each received value is formatted. Open searches
 * and requests sit in static live() lists that are cleared around every test, and time moves only
 * when the main looper is idled.
 */
package com.pelbenix.sensez.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.dsi.ant.plugins.antplus.pcc.MultiDeviceSearch;
import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch.MultiDeviceSearchResult;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.pelbenix.sensez.R;
import com.pelbenix.sensez.activities.MainActivity;
import com.pelbenix.sensez.preferences.PreferenceKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.EnumSet;

/** The ANT+ search and profiles, with the ANT+ stand-in playing the radio. */
@RunWith(RobolectricTestRunner.class)
public class AntSensorsTest {
    /**
     * Event timestamp passed with every receiver call in these tests.
     */
    private static final long T = 1000;
    /**
     * Empty event flag set passed with every receiver call.
     */
    private static final EnumSet<EventFlag> F = EnumSet.noneOf(EventFlag.class);
    private ActivityController<MainActivity> controller;
    private ListView list;
    /**
     * Used by report and the access-result checks, and replaced whenever freshProcess runs start
     * again.
     */
    private MultiDeviceSearch search;

    @Before
    public void start() {
        // Clears what an earlier test left in the static live lists, so live().get(0) below is
        // this activity's search.
        closeStandIns();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the tasks the activity posted while starting, so the list and the search exist
        // before they are read.
        idle(0);
        list = controller.get().findViewById(R.id.deviceList);
        // Assumes the activity opened a search while starting; index 0 is its search only because
        // the live lists were emptied first.
        search = MultiDeviceSearch.live().get(0);
    }

    @After
    public void stop() {
        // Ends the activity first, then closes whatever searches and requests are still live.
        controller.pause().stop().destroy();
        closeStandIns();
    }

    /** The stand-in keeps its open searches and requests in static lists. */
    private static void closeStandIns() {
        // Closes each open access request, of any profile type.
        for (PccReleaseHandle<?> handle : PccReleaseHandle.live()) handle.close();
        for (MultiDeviceSearch s : MultiDeviceSearch.live()) s.close();
    }

    @Test
    public void searchListsDevicesAndConnectsTheSelectedOne() {
        // Both devices are reported as taken; the bike power row appears too but is never
        // selected, so no bike power request may open.
        report(DeviceType.HEARTRATE, 21, true);
        report(DeviceType.BIKE_POWER, 21, true);
        // Only checks that the bike power row exists, since row fails the test otherwise.
        row("Bike power", 21);
        select("Heart rate", 21);
        // Selecting a device reported as taken does not end the search.
        assertFalse(search.isClosed());
        // Once the same device is reported free, the app closes the search and requests access to
        // it.
        report(DeviceType.HEARTRATE, 21, false);
        // The close is not driven by idling the main looper, so this polls in real time, 10 ms a
        // step, for at most 500 steps, about 5 s.
        for (int i = 0; i < 500 && !search.isClosed(); i++) sleep();
        assertTrue(search.isClosed());
        // Lets posted work run before counting; exactly one heart rate request must then be open.
        idle(200);
        assertEquals(1, PccReleaseHandle.live(AntPlusHeartRatePcc.class).size());
        // handle fails unless that request is for device number 21.
        handle(AntPlusHeartRatePcc.class, 21);
        assertTrue(PccReleaseHandle.live(AntPlusBikePowerPcc.class).isEmpty());
    }

    @Test
    public void searchGivesUpAfter30sAndUnsupportedTypesOnlyToast() {
        report(DeviceType.WEIGHT_SCALE, 22, true);
        // Selecting an unsupported type only shows a toast and opens no access request.
        select("Weight scale", 22);
        assertEquals("Found a Weight scale device, but this device type is not supported yet", ShadowToast.getTextOfLatestToast());
        assertTrue(PccReleaseHandle.live().isEmpty());
        // Looper time stays just under 30 s, and the search must still be open.
        idle(29_000);
        assertFalse(search.isClosed());
        // One more second reaches 30 s, when the search closes by itself.
        idle(1_000);
        assertTrue(search.isClosed());
    }

    @Test
    public void heartRate() {
        // Reported free, so selecting the row connects at once.
        report(DeviceType.HEARTRATE, 31, false);
        AntPlusHeartRatePcc pcc = connect("Heart rate", 31, AntPlusHeartRatePcc.class, new AntPlusHeartRatePcc(31, "HRM"));
        // Among these arguments only the heart rate, 72, is checked.
        pcc.getReceiver(AntPlusHeartRatePcc.IHeartRateDataReceiver.class).onNewHeartRateData(T, F, 72, 5, BigDecimal.ONE, AntPlusHeartRatePcc.DataState.UNRECOGNIZED);
        // 812.7 ms is expected as "RR interval: 812", so the fraction is cut off, not rounded.
        pcc.getReceiver(AntPlusHeartRatePcc.ICalculatedRrIntervalReceiver.class).onNewCalculatedRrInterval(T, F, new BigDecimal("812.7"), AntPlusHeartRatePcc.RrFlag.UNRECOGNIZED);
        pcc.getReceiver(AntPlusCommonPcc.IRssiReceiver.class).onRssiData(T, F, -60);
        // The first value is expected to be shown as a manufacturer name, while the serial 4711 is
        // shown as given.
        pcc.getReceiver(AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver.class).onNewManufacturerAndSerial(T, F, 1, 4711);
        pcc.getReceiver(AntPlusLegacyCommonPcc.IVersionAndModelReceiver.class).onNewVersionAndModel(T, F, 2, 3, 4);
        assertDetails("Heart rate", 31, "Heart rate: 72", "RR interval: 812", "RSSI: -60", "Manufacturer name: Garmin",
                "Serial number: 4711", "Hardware revision: 2", "Software revision: 3", "Model number: 4");
    }

    @Test
    public void bikePower() {
        // A circumference of 2.2 set beforehand must reach both wheel receivers, as the two checks
        // below require.
        PreferenceKey.WHEEL_CIRCUMFERENCE.set(2.2);
        report(DeviceType.BIKE_POWER, 41, false);
        AntPlusBikePowerPcc pcc = connect("Bike power", 41, AntPlusBikePowerPcc.class, new AntPlusBikePowerPcc(41, "PWR"));
        AntPlusBikePowerPcc.DataSource crank = AntPlusBikePowerPcc.DataSource.CRANK_TORQUE_DATA;
        pcc.getReceiver(AntPlusBikePowerPcc.ICalculatedPowerReceiver.class).onNewCalculatedPower(T, F, crank, new BigDecimal("250"));
        pcc.getReceiver(AntPlusBikePowerPcc.ICalculatedTorqueReceiver.class).onNewCalculatedTorque(T, F, crank, new BigDecimal("30"));
        // Torque is shown per data source, so crank and wheel torque get separate lines.
        pcc.getReceiver(AntPlusBikePowerPcc.ICalculatedTorqueReceiver.class).onNewCalculatedTorque(T, F, AntPlusBikePowerPcc.DataSource.WHEEL_TORQUE_DATA, new BigDecimal("12"));
        pcc.getReceiver(AntPlusBikePowerPcc.ICalculatedCrankCadenceReceiver.class).onNewCalculatedCrankCadence(T, F, crank, new BigDecimal("88"));
        AntPlusBikePowerPcc.CalculatedWheelSpeedReceiver speed = pcc.getReceiver(AntPlusBikePowerPcc.CalculatedWheelSpeedReceiver.class);
        AntPlusBikePowerPcc.CalculatedWheelDistanceReceiver distance = pcc.getReceiver(AntPlusBikePowerPcc.CalculatedWheelDistanceReceiver.class);
        assertEquals(2.2, speed.wheelCircumference.doubleValue(), 0);
        assertEquals(2.2, distance.wheelCircumference.doubleValue(), 0);
        // 36 km/h is expected as "Speed: 10.00", that is divided by 3.6 into metres per second,
        // with two decimals.
        speed.onNewCalculatedWheelSpeed(T, F, crank, new BigDecimal("36")); // km/h
        distance.onNewCalculatedWheelDistance(T, F, crank, new BigDecimal("1500"));
        pcc.getReceiver(AntPlusBikePowerPcc.IInstantaneousCadenceReceiver.class).onNewInstantaneousCadence(T, F, crank, 87);
        // Of the raw power-only data only the instantaneous power, 245, is checked.
        pcc.getReceiver(AntPlusBikePowerPcc.IRawPowerOnlyDataReceiver.class).onNewRawPowerOnlyData(T, F, 9, 245, 9000);
        // A balance of 52 with the flag set is expected as 0.48, that is (100 − 52) / 100.
        pcc.getReceiver(AntPlusBikePowerPcc.IPedalPowerBalanceReceiver.class).onNewPedalPowerBalance(T, F, true, 52);
        // Hardware revision 5 and model number 6 are shown as given; the middle value is expected
        // as a manufacturer name.
        pcc.getReceiver(AntPlusCommonPcc.IManufacturerIdentificationReceiver.class).onNewManufacturerIdentification(T, F, 5, 7, 6);
        // 3 and 12 are expected joined as "3.12", and 777 as the serial number.
        pcc.getReceiver(AntPlusCommonPcc.IProductInformationReceiver.class).onNewProductInformation(T, F, 3, 12, 777);
        // Of the battery fields only the operating time 3600 and the voltage 3.1, shown as 3.10,
        // are checked.
        pcc.getReceiver(AntPlusCommonPcc.IBatteryStatusReceiver.class).onNewBatteryStatus(T, F, 3600, new BigDecimal("3.1"), BatteryStatus.UNRECOGNIZED, 2, 1, 0);
        assertDetails("Bike power", 41, "Power: 250.0", "Crank torque: 30.00", "Wheel torque: 12.00", "Cadence: 88.0",
                "Speed: 10.00", "Distance: 1500.000", "Instant cadence: 87", "Instant power: 245",
                "Pedal power balance: 0.48", "Manufacturer name: Quarq", "Hardware revision: 5", "Model number: 6",
                "Software revision: 3.12", "Serial number: 777", "Time active: 3600", "Battery voltage: 3.10");
    }

    @Test
    public void bikeSpeedAndDistance() {
        // Device 51 is speed-only and device 52 a combined speed and cadence sensor, listed as
        // "Speed" and "Speed and cadence".
        report(DeviceType.BIKE_SPD, 51, true);
        report(DeviceType.BIKE_SPDCAD, 52, false);
        AntPlusBikeSpeedDistancePcc single = connect("Speed", 51, AntPlusBikeSpeedDistancePcc.class, new AntPlusBikeSpeedDistancePcc(51, "SPD", false));
        single.getReceiver(AntPlusLegacyCommonPcc.ICumulativeOperatingTimeReceiver.class).onNewCumulativeOperatingTime(T, F, 3600);
        single.getReceiver(AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver.class).onNewManufacturerAndSerial(T, F, 32, 99);
        single.getReceiver(AntPlusLegacyCommonPcc.IVersionAndModelReceiver.class).onNewVersionAndModel(T, F, 1, 2, 3);
        // Voltage 2.9 is expected as "Battery level: 2.90" and the status by its enum name.
        single.getReceiver(AntPlusBikeSpdCadCommonPcc.IBatteryStatusReceiver.class).onNewBatteryStatus(T, F, new BigDecimal("2.9"), BatteryStatus.UNRECOGNIZED);
        assertDetails("Speed", 51, "Time active: 3600", "Manufacturer name: Wahoo Fitness", "Serial number: 99",
                "Hardware revision: 1", "Software revision: 2", "Model number: 3", "Battery level: 2.90", "Battery info: UNRECOGNIZED");

        // Connecting the combined sensor opens a speed request marked as combined.
        AntPlusBikeSpeedDistancePcc combined = connect("Speed and cadence", 52, AntPlusBikeSpeedDistancePcc.class, new AntPlusBikeSpeedDistancePcc(52, "SC", true));
        assertTrue(handle(AntPlusBikeSpeedDistancePcc.class, 52).combinedSensor);
        AntPlusBikeSpeedDistancePcc.CalculatedSpeedReceiver speed = combined.getReceiver(AntPlusBikeSpeedDistancePcc.CalculatedSpeedReceiver.class);
        // No circumference preference is set in this test, and the receiver gets 2.096.
        assertEquals(2.096, speed.wheelCircumference.doubleValue(), 0);
        // 8.333 is shown with two decimals, as 8.33.
        speed.onNewCalculatedSpeed(T, F, new BigDecimal("8.333"));
        // Distance is shown with three decimals, so 1234.56789 becomes 1234.568.
        combined.getReceiver(AntPlusBikeSpeedDistancePcc.CalculatedAccumulatedDistanceReceiver.class).onNewCalculatedAccumulatedDistance(T, F, new BigDecimal("1234.56789"));
        AntPlusBikeSpeedDistancePcc.IRawSpeedAndDistanceDataReceiver raw = combined.getReceiver(AntPlusBikeSpeedDistancePcc.IRawSpeedAndDistanceDataReceiver.class);
        // Two raw samples give a wheel rate from their differences: 3 revolutions (10 to 13) over
        // 1.5 s (1.0 to 2.5) is 2 per second, shown as 120.0 per minute.
        raw.onNewRawSpeedAndDistanceData(T, F, new BigDecimal("1.0"), 10);
        raw.onNewRawSpeedAndDistanceData(T, F, new BigDecimal("2.5"), 13);
        // The combined sensor also makes the app open a cadence request for the same device
        // number.
        assertTrue(handle(AntPlusBikeCadencePcc.class, 52).combinedSensor);
        // Granting that request feeds cadence into the same row as the speed values.
        AntPlusBikeCadencePcc cadence = grant(AntPlusBikeCadencePcc.class, new AntPlusBikeCadencePcc(52, "SC", true));
        cadence.getReceiver(AntPlusBikeCadencePcc.ICalculatedCadenceReceiver.class).onNewCalculatedCadence(T, F, new BigDecimal("85"));
        assertDetails("Speed and cadence", 52, "Speed: 8.33", "Distance: 1234.568", "Wheel revolutions: 120.0", "Cadence: 85.0");
        // Details are kept per device, so the operating time reported for 51 does not appear in
        // 52's row.
        assertNotDetail("Speed and cadence", 52, "Time active");
    }

    @Test
    public void bikeCadence() {
        // Two cadence sensors, 61 on its own and 62 combined; both rows are named "Cadence".
        report(DeviceType.BIKE_CADENCE, 61, true);
        report(DeviceType.BIKE_CADENCE, 62, false);
        AntPlusBikeCadencePcc single = connect("Cadence", 61, AntPlusBikeCadencePcc.class, new AntPlusBikeCadencePcc(61, "CAD", false));
        single.getReceiver(AntPlusBikeCadencePcc.ICalculatedCadenceReceiver.class).onNewCalculatedCadence(T, F, new BigDecimal("90"));
        single.getReceiver(AntPlusLegacyCommonPcc.ICumulativeOperatingTimeReceiver.class).onNewCumulativeOperatingTime(T, F, 7200);
        single.getReceiver(AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver.class).onNewManufacturerAndSerial(T, F, 68, 42);
        single.getReceiver(AntPlusLegacyCommonPcc.IVersionAndModelReceiver.class).onNewVersionAndModel(T, F, 4, 5, 6);
        single.getReceiver(AntPlusBikeSpdCadCommonPcc.IBatteryStatusReceiver.class).onNewBatteryStatus(T, F, new BigDecimal("3.0"), BatteryStatus.UNRECOGNIZED);
        assertDetails("Cadence", 61, "Cadence: 90.0", "Time active: 7200", "Manufacturer name: CatEye", "Serial number: 42",
                "Hardware revision: 4", "Software revision: 5", "Model number: 6", "Battery level: 3.00");
        // A cadence-only sensor opens no speed request.
        assertTrue(PccReleaseHandle.live(AntPlusBikeSpeedDistancePcc.class).isEmpty());

        // row tells the two "Cadence" rows apart by their ANT_ address.
        AntPlusBikeCadencePcc combined = connect("Cadence", 62, AntPlusBikeCadencePcc.class, new AntPlusBikeCadencePcc(62, "SC", true));
        combined.getReceiver(AntPlusBikeCadencePcc.ICalculatedCadenceReceiver.class).onNewCalculatedCadence(T, F, new BigDecimal("75"));
        // The combined cadence sensor makes the app request speed for device 62 as well.
        assertTrue(handle(AntPlusBikeSpeedDistancePcc.class, 62).combinedSensor);
        AntPlusBikeSpeedDistancePcc speed = grant(AntPlusBikeSpeedDistancePcc.class, new AntPlusBikeSpeedDistancePcc(62, "SC", true));
        speed.getReceiver(AntPlusBikeSpeedDistancePcc.CalculatedSpeedReceiver.class).onNewCalculatedSpeed(T, F, new BigDecimal("7.5"));
        assertDetails("Cadence", 62, "Cadence: 75.0", "Speed: 7.50");
        assertNotDetail("Cadence", 62, "Time active");
        // Exactly one speed request is open, the one for 62.
        assertEquals(1, PccReleaseHandle.live(AntPlusBikeSpeedDistancePcc.class).size());
        // Removing the row must also release that extra speed request, which the check after
        // idling proves.
        row("Cadence", 62).findViewById(R.id.removeDevice).performClick();
        idle(0);
        assertTrue(PccReleaseHandle.live(AntPlusBikeSpeedDistancePcc.class).isEmpty());
    }

    @Test
    public void stride() {
        report(DeviceType.STRIDE_SDM, 71, false);
        AntPlusStrideSdmPcc pcc = connect("Stride", 71, AntPlusStrideSdmPcc.class, new AntPlusStrideSdmPcc(71, "SDM"));
        // Speed 3.5 is expected as 3.50, cadence 80 as 80.0 and distance 1500.5 as 1500.500.
        pcc.getReceiver(AntPlusStrideSdmPcc.IInstantaneousSpeedReceiver.class).onNewInstantaneousSpeed(T, F, new BigDecimal("3.5"));
        pcc.getReceiver(AntPlusStrideSdmPcc.IInstantaneousCadenceReceiver.class).onNewInstantaneousCadence(T, F, new BigDecimal("80"));
        pcc.getReceiver(AntPlusStrideSdmPcc.IDistanceReceiver.class).onNewDistance(T, F, new BigDecimal("1500.5"));
        pcc.getReceiver(AntPlusStrideSdmPcc.IStrideCountReceiver.class).onNewStrideCount(T, F, 1200);
        // All four status values are UNRECOGNIZED; the battery shows its enum name, while location
        // and state show as "Unrecognized".
        pcc.getReceiver(AntPlusStrideSdmPcc.ISensorStatusReceiver.class).onNewSensorStatus(T, F, AntPlusStrideSdmPcc.SensorLocation.UNRECOGNIZED,
                BatteryStatus.UNRECOGNIZED, AntPlusStrideSdmPcc.SensorHealth.UNRECOGNIZED, AntPlusStrideSdmPcc.SensorUseState.UNRECOGNIZED);
        // 250 is expected as "Energy: 1046.0", which is 250 × 4.184, the kilocalorie-to-kilojoule
        // factor.
        pcc.getReceiver(AntPlusStrideSdmPcc.ICalorieDataReceiver.class).onNewCalorieData(T, F, 250);
        pcc.getReceiver(AntPlusCommonPcc.IManufacturerIdentificationReceiver.class).onNewManufacturerIdentification(T, F, 8, 95, 9);
        pcc.getReceiver(AntPlusCommonPcc.IProductInformationReceiver.class).onNewProductInformation(T, F, 2, 5, 1234);
        assertDetails("Stride", 71, "Speed: 3.50", "Cadence: 80.0", "Distance: 1500.500", "Steps: 1200",
                "Battery info: UNRECOGNIZED", "Sensor location: Unrecognized", "State: Unrecognized", "Energy: 1046.0",
                "Manufacturer name: Stryd", "Hardware revision: 8", "Model number: 9", "Software revision: 25", "Serial number: 1234");
    }

    @Test
    public void accessResults() throws Exception {
        // A missing plugin offers the store once per process; CANCEL counts 1, NO counts 4, and
        // from 4 on it is not offered any more.
        freshProcess();
        // The search ends reporting that the ANT+ plugin is not installed, which must open the
        // store dialog.
        search.reportSearchStopped(RequestAccessResult.DEPENDENCY_NOT_INSTALLED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Missing dependency", shadowOf(dialog).getTitle().toString());
        assertEquals("Go to store", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Cancelling the dialog, rather than pressing a button, records 1.
        dialog.cancel();
        idle(0);
        assertEquals(1, PreferenceKey.ANTPLUS_INSTALL_CANCELED.getInt());
        // The new process resets firstTryMissing, so the dialog may be offered again with 1
        // recorded.
        freshProcess();
        search.reportSearchStopped(RequestAccessResult.DEPENDENCY_NOT_INSTALLED);
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, second);
        // Answering no adds 4, raising the count from 1 to 5.
        second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(5, PreferenceKey.ANTPLUS_INSTALL_CANCELED.getInt());
        freshProcess();
        search.reportSearchStopped(RequestAccessResult.DEPENDENCY_NOT_INSTALLED);
        // With 5 recorded, which is at least 4, no dialog appears and the latest one is still the
        // previous.
        assertSame(second, ShadowAlertDialog.getLatestAlertDialog());

        // A search timeout asks for access again after 2 s; a dead device shows so in its row.
        report(DeviceType.HEARTRATE, 81, false);
        // Selecting a free device opens a heart rate request.
        select("Heart rate", 81);
        PccReleaseHandle<AntPlusHeartRatePcc> first = handle(AntPlusHeartRatePcc.class, 81);
        first.reportResult(null, RequestAccessResult.SEARCH_TIMEOUT, DeviceState.SEARCHING);
        // 1999 ms later the same request is still the newest, so no retry has started yet.
        idle(1_999);
        assertSame(first, handle(AntPlusHeartRatePcc.class, 81));
        // At exactly 2000 ms a new request for device 81 is open.
        idle(1);
        PccReleaseHandle<AntPlusHeartRatePcc> again = handle(AntPlusHeartRatePcc.class, 81);
        assertNotSame(first, again);
        again.reportResult(new AntPlusHeartRatePcc(81, "HRM"), RequestAccessResult.SUCCESS, DeviceState.TRACKING);
        // A DEAD device state after a successful connection must show as "State: DEAD" in the row.
        again.reportDeviceState(DeviceState.DEAD);
        idle(0);
        assertDetails("Heart rate", 81, "State: DEAD");
    }

    /** Restarts the app as a new process would, where AntMan offers the store dialog afresh. */
    private void freshProcess() throws Exception {
        controller.pause().stop().destroy();
        // firstTryMissing is a static field of AntMan that outlives the activity, so reflection
        // sets it back to true, as a new process would start.
        Field first = AntMan.class.getDeclaredField("firstTryMissing");
        first.setAccessible(true);
        first.set(null, true);
        // start builds a new activity and takes its search into the search field.
        start();
    }

    /** The radio reports a device; taken means already connected elsewhere. */
    private void report(DeviceType type, int number, boolean taken) {
        // The row is later found by its type name and ANT_ address, not by the "Device n" name
        // given here.
        search.reportDeviceFound(new MultiDeviceSearchResult(number, number, type, "Device " + number, taken));
        // Runs the main-thread work that is already due before the caller looks for rows.
        idle(0);
    }

    /** Selects the listed device's row and grants the access it asks for. */
    private <P extends AntPluginPcc> P connect(String name, int number, Class<P> pccType, P pcc) {
        select(name, number);
        return grant(pccType, pcc);
    }

    private <P extends AntPluginPcc> P grant(Class<P> pccType, P pcc) {
        // The device number comes from the profile object, so the request granted is the newest
        // one for that number.
        handle(pccType, pcc.getAntDeviceNumber()).reportResult(pcc, RequestAccessResult.SUCCESS, DeviceState.TRACKING);
        return pcc;
    }

    /** The newest open access request for the device number. */
    private static <P extends AntPluginPcc> PccReleaseHandle<P> handle(Class<P> pccType, int number) {
        PccReleaseHandle<P> found = null;
        // Each later match replaces the earlier one, so the last match in live order is returned.
        for (PccReleaseHandle<P> handle : PccReleaseHandle.live(pccType))
            if (handle.antDeviceNumber == number) found = handle;
        // Fails with the profile and number in the message when no request is open.
        assertNotNull(pccType.getSimpleName() + " " + number, found);
        return found;
    }

    private void select(String name, int number) {
        // Clicking add makes the app act on the device, by requesting access or, for unsupported
        // types, showing a toast.
        row(name, number).findViewById(R.id.addDevice).performClick();
        idle(0);
    }

    /** The list row showing this name and the address of the device number. */
    private View row(String name, int number) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Builds a fresh view for each item instead of reading the ListView's children, so
            // rows not laid out on screen are found too.
            View row = adapter.getView(i, null, list);
            // Both name and address must match, since two devices of one type share a name.
            if (text(row, R.id.deviceName).equals(name) && text(row, R.id.deviceAddress).equals("ANT_" + number)) return row;
        }
        // fail throws an AssertionError, so the return after it is never reached.
        fail("no row " + name + " ANT_" + number);
        return null;
    }

    /** The row's details as "name: value" lines. */
    private String details(String name, int number) {
        // Runs due work first, so the row reflects every value fed so far.
        idle(0);
        View row = row(name, number);
        // Names and values are two text views, one entry per line, paired by index; values must
        // have at least as many lines as names.
        String[] names = text(row, R.id.deviceDetailNames).split("\n");
        String[] values = text(row, R.id.deviceDetailValues).split("\n");
        // Starting with a newline puts one before every line, so matching "\n" + line + "\n" hits
        // whole lines only and "Cadence: 88.0" cannot match inside "Instant cadence: …".
        StringBuilder lines = new StringBuilder("\n");
        for (int i = 0; i < names.length; i++) lines.append(names[i]).append(": ").append(values[i]).append('\n');
        return lines.toString();
    }

    private void assertDetails(String name, int number, String... lines) {
        String details = details(name, number);
        // Each expected line is checked on its own, and on failure the message carries the full
        // details.
        for (String line : lines) assertTrue(line + " in" + details, details.contains("\n" + line + "\n"));
    }

    private void assertNotDetail(String name, int number, String label) {
        // Checks that the label is absent, whatever its value.
        assertFalse(details(name, number).contains("\n" + label + ": "));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs each task that falls due; 0 runs
        // only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void sleep() {
        try {
            // Real time, for work that idling the looper does not drive.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
