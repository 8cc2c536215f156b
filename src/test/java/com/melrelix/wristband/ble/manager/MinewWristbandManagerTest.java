/*
 * Tests MinewWristbandManager end to end under Robolectric, with a WristbandStandIn band answering
 * over the shadow GATT. setUp clears the manager singleton, enables BLE, and fills the band with
 * 10 sighting records 60 s apart and 20 temperature records 300 s apart. The helpers scan(),
 * wake() and connect() build on each other. Each drives the band's advertise() and the main looper
 * through await() until the library's asynchronous callbacks land in the shared states and results
 * lists. Tests read results by position, so they wait for a list size before asserting. A few
 * tests call the frame parsers, packageData and BLETool directly.
 */
package com.melrelix.wristband.ble.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.melrelix.wristband.ble.bean.BaseHistoryBean;
import com.melrelix.wristband.ble.bean.TemperatureHistory;
import com.melrelix.wristband.ble.bean.WristbandHistory;
import com.melrelix.wristband.ble.bean.WristbandModule;
import com.melrelix.wristband.ble.common.BleThreadPool;
import com.melrelix.wristband.ble.common.BleUuids;
import com.melrelix.wristband.ble.enums.BluetoothState;
import com.melrelix.wristband.ble.enums.ConnectionState;
import com.melrelix.wristband.ble.frames.CombinedFrame;
import com.melrelix.wristband.ble.frames.ConfigFrame;
import com.melrelix.wristband.ble.interfaces.outside.OnFirmwareUpgradeListener;
import com.melrelix.wristband.ble.interfaces.outside.OnReadAllHistoryDataListener;
import com.melrelix.wristband.ble.utils.BLETool;
import com.melrelix.wristband.ble.utils.ByteUtils;
import com.melrelix.wristband.ble.utils.CmacHelper;
import com.melrelix.wristband.standin.WristbandStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MinewWristbandManagerTest {
    private static final String MAC = "C4:7C:8D:6A:12:34";
    /**
     * Base epoch second for every seeded record; times() reports each record as seconds after it.
     */
    private static final long T0 = 1767225600L;

    private Application app;
    private WristbandStandIn band;
    private MinewWristbandManager manager;
    /**
     * Every connection state reported to the listener set in connect(), in arrival order.
     */
    private final List<ConnectionState> states = new ArrayList<>();
    /**
     * Callback results of every call a test makes, in arrival order; assertions index into it, so
     * calls are awaited one at a time.
     */
    private final List<Object> results = new ArrayList<>();
    /**
     * Sent on Verify_Password; a test changes it before reconnecting to force PasswordError.
     */
    private String password = "minew123";

    @Before
    public void setUp() throws Exception {
        // Robolectric gives each test a new Bluetooth adapter: start the singleton anew on it.
        Field instance = MinewWristbandManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        band = new WristbandStandIn(MAC, "minew123");
        for (int i = 0; i < 10; i++) {
            // Record i is at T0 + 60i with rssi -50 - i, seen from an address ending 0i. For
            // example, i = 2 gives T0 + 120, ...:02 and -52. The single digit keeps the address
            // well formed only while i stays below 10.
            band.addHistory(T0 + i * 60, "AC:23:3F:00:00:0" + i, -50 - i);
        }
        for (int i = 0; i < 20; i++) {
            // Temperature i is 36 + i/4 degrees at T0 + 300i, so record 1 is 36.25 at 300 s and
            // record 2 is 36.5 at 600 s.
            band.addTemperature(T0 + i * 300, 36f + i / 4f);
        }
        manager = MinewWristbandManager.getInstance(app);
    }

    @After
    public void tearDown() {
        // Runs after failed tests too, so the next test does not start with a live connection or
        // an active scan.
        manager.disConnect(MAC);
        manager.stopScan();
    }

    private static void await(BooleanSupplier condition) {
        // The condition is checked before each round. Each round moves the main looper 50 ms and
        // sleeps 5 ms so the library's worker thread can run, which gives up to 20 s of looper
        // time.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private WristbandModule scan(List<ArrayList<WristbandModule>> reports) {
        manager.startScan(reports::add);
        band.advertise();
        // Waits for a non-empty latest report whose first module has a power other than -1, which
        // the static info record supplies.
        await(() -> !reports.isEmpty() && !reports.get(reports.size() - 1).isEmpty()
                && reports.get(reports.size() - 1).get(0).getPower() != -1);
        // Later scan records update this same module object, which lets tests wait on its fields
        // after this returns.
        return reports.get(reports.size() - 1).get(0);
    }

    private WristbandModule wake() {
        WristbandModule module = scan(new ArrayList<>());
        // The band wakes only on an advertise() round after startAwaken, so it must advertise
        // again here.
        manager.startAwaken(MAC);
        band.advertise();
        await(module::isAwakened);
        return module;
    }

    private WristbandModule connect() {
        WristbandModule module = wake();
        // Registered before connect, so Verify_Password is answered from the password field as it
        // stands at that moment.
        manager.setOnConnStateListener((address, state) -> {
            states.add(state);
            if (state == ConnectionState.Verify_Password) {
                manager.sendPassword(address, password);
            }
        });
        manager.connect(app, module);
        // Returns on either outcome; each test checks states itself to tell which one happened.
        await(() -> states.contains(ConnectionState.Connect_Complete) || states.contains(ConnectionState.PasswordError));
        return module;
    }

    private static BluetoothGatt lastGatt() {
        // Robolectric keeps every GATT opened to the device, and the last one is the current
        // connection.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    private static boolean lastGattClosed() {
        return shadowOf(lastGatt()).isClosed();
    }

    private static List<String> times(List<? extends BaseHistoryBean> list) {
        List<String> times = new ArrayList<>();
        for (BaseHistoryBean bean : list) {
            // getTime() is divided by 1000 and offset by T0, so a record made at T0 + 120 s reads
            // as "120".
            times.add(String.valueOf((bean.getTime() / 1000 - T0)));
        }
        return times;
    }

    @Test
    public void bluetoothStateFollowsFeatureAndAdapter() {
        assertEquals(BluetoothState.BLUETOOTH_ON, BLETool.checkBluetooth(app));
        assertTrue(BLETool.isBluetoothTurnOn(app));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(BluetoothState.BLUETOOTH_OFF, BLETool.checkBluetooth(app));
        assertFalse(BLETool.isBluetoothTurnOn(app));
        // With the adapter already off, removing the LE feature changes the result from
        // BLUETOOTH_OFF to BLE_NOT_SUPPORT.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals(BluetoothState.BLE_NOT_SUPPORT, BLETool.checkBluetooth(app));
        assertFalse(BLETool.isBluetoothTurnOn(app));
    }

    @Test
    public void scanListsTheBandAndPausesResumesAndStops() {
        // An awake band also sends its config record, so the module gets record counts and the
        // storage and sensor flags; storage off checks that flag is read as false.
        band.awake = true;
        band.storage = false;
        List<ArrayList<WristbandModule>> reports = new ArrayList<>();
        WristbandModule module = scan(reports);
        // The temperature record count comes from the config record, which may be parsed after the
        // report scan() waited for.
        await(() -> module.getTotalTemperatureRecord() == 20);
        assertEquals(MAC, module.getMacAddress());
        assertEquals("1.2.3", module.getFirmwareVersion());
        // -4 is the tx power in the band's static info record, and 36.5 is the temperature its
        // combined record starts with.
        assertEquals(-4, module.getPower());
        assertEquals(36.5f, module.getTemperature(), 0.001);
        assertEquals(10, module.getTotalRecord());
        assertFalse(module.isOpenStorage());
        assertTrue(module.hasTemperatureSensor());

        // Reports keep coming on the looper without another advertise(), so three seconds of idle
        // with no new report show that they are paused.
        manager.removeResultCallback();
        int paused = reports.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(paused, reports.size());
        manager.recoverResultCallback();
        await(() -> reports.size() > paused);

        manager.stopScan();
        // After stopScan, a new temperature advertised must not reach the module: no report
        // arrives and the module keeps 36.5.
        band.temperature = 30f;
        band.advertise();
        int stopped = reports.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(stopped, reports.size());
        assertEquals(36.5f, module.getTemperature(), 0.001);
    }

    @Test
    public void awakenWakesTheBandWithinItsTime() {
        WristbandModule module = scan(new ArrayList<>());
        assertFalse(module.isAwakened());
        manager.startAwaken(MAC);
        assertTrue(manager.isAwakened());
        band.advertise();
        await(module::isAwakened);
        assertTrue(band.awake);
        manager.stopAwaken();
        assertFalse(manager.isAwakened());

        // setAwakenTime keeps the time within 5000 to 15000: 20000 gives 15000 and 1000 gives
        // 5000.
        manager.setAwakenTime(20000);
        assertEquals(15000, manager.getAwakenTime());
        manager.setAwakenTime(1000);
        assertEquals(5000, manager.getAwakenTime());
    }

    @Test
    public void connectReportsConnectingConnectedVerifyPassword() {
        connect();
        // Only the first three states are fixed; what follows depends on the band's answer to the
        // password.
        assertEquals(Arrays.asList(ConnectionState.Connecting, ConnectionState.Connected, ConnectionState.Verify_Password),
                states.subList(0, 3));
        // The authentication bytes go out, and come back, reversed.
        assertArrayEquals(new byte[]{4, 3, 2, 1}, ByteUtils.swapBytes(new byte[]{1, 2, 3, 4}));
    }

    @Test
    public void connectDropsABandWithoutTheService() {
        WristbandModule module = wake();
        // The interceptor offers a service with a random UUID in place of the expected one, and
        // reports connected later on the main looper.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY));
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).getGattCallback()
                    .onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
        });
        manager.setOnConnStateListener((address, state) -> states.add(state));
        manager.connect(app, module);
        await(() -> states.contains(ConnectionState.Disconnect));
        // Without the expected service, the library reports Disconnect right after Connected and
        // closes the GATT.
        assertEquals(Arrays.asList(ConnectionState.Connecting, ConnectionState.Connected, ConnectionState.Disconnect), states);
        assertTrue(lastGattClosed());
    }

    @Test
    public void requestsGoOnAfterARefusedWriteAnotherBandsStateChangeOrAnUnknownCharacteristic() {
        WristbandModule module = connect();
        // The shadow refuses the next write as busy. The storageSwitch result never arrives, and
        // the readAlarmGear that follows must still be sent and answered.
        shadowOf(lastGatt()).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        manager.storageSwitch(MAC, false, results::add);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(lastGatt()).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        manager.readAlarmGear(module, results::add);
        await(() -> results.size() == 1);
        // Only the gear read answered, with the band's default of 2, and storage stayed on, so the
        // refused write neither reached the band nor blocked the later request.
        assertEquals(Arrays.asList(2), results);
        assertTrue(band.storage);

        // Another band's connection fails while this band's write is in flight.
        BluetoothGatt other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:7C:8D:6A:56:78")
                .connectGatt(app, false, new BluetoothGattCallback() { });
        manager.storageSwitch(MAC, false, results::add);
        // A failure reported for another device's GATT must not end this band's pending write,
        // whose result still arrives as true.
        BaseBleManager.getInstance().gattCallback.onConnectionStateChange(other, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
        await(() -> results.size() == 2);
        assertEquals(true, results.get(1));

        // Writes to UUIDs the service does not have; the test only needs them to return without
        // throwing.
        BaseBleManager.getInstance().writeCharacteristic(MAC, BleUuids.SERVICE_UUID, UUID.randomUUID(), new byte[1]);
        BaseBleManager.getInstance().writeCharacteristicWithResponse(MAC, BleUuids.SERVICE_UUID, UUID.randomUUID(), new byte[1]);
    }

    @Test
    public void connectRefusesAModuleThatIsNotAwakened() {
        WristbandModule module = scan(new ArrayList<>());
        manager.setOnConnStateListener((address, state) -> states.add(state));
        // A module not yet awakened is refused at once with Inactivated alone, before any
        // Connecting.
        manager.connect(app, module);
        assertEquals(Arrays.asList(ConnectionState.Inactivated), states);
    }

    @Test
    public void passwordCompletesTheConnectionOrDropsTheBand() {
        WristbandModule module = connect();
        assertEquals(ConnectionState.Connect_Complete, states.get(states.size() - 1));
        // After Connect_Complete, the manager holds the very module object that was passed to
        // connect.
        assertSame(module, manager.getDeviceByAddress(MAC));

        manager.disConnect(MAC);
        states.clear();
        // The listener from connect() reads this field when Verify_Password arrives, so the
        // reconnect sends the wrong value.
        password = "wrong";
        manager.connect(app, module);
        await(() -> states.contains(ConnectionState.PasswordError));
        assertFalse(states.contains(ConnectionState.Connect_Complete));
        // A rejected password removes the device from the manager and closes its GATT.
        assertNull(manager.getDeviceByAddress(MAC));
        assertTrue(lastGattClosed());
    }

    @Test
    public void disconnectDropsTheBand() {
        connect();
        manager.disConnect(MAC);
        assertNull(manager.getDeviceByAddress(MAC));
        assertTrue(lastGattClosed());
    }

    @Test
    public void readHistoryDataReturnsTheRangeClamped() {
        WristbandModule module = connect();
        // Indices 2 to 4 inclusive give the records at 120, 180 and 240 s.
        manager.readHistoryData(module, 2, 4, (address, list) -> results.add(list));
        await(() -> results.size() == 1);
        List<WristbandHistory> range = (List<WristbandHistory>) results.get(0);
        assertEquals(Arrays.asList("120", "180", "240"), times(range));
        // Record 2 was seen from AC:23:3F:00:00:02 with rssi -52; the address comes back as 12 hex
        // digits without colons.
        assertEquals("AC233F000002", range.get(0).getMacAddress());
        assertEquals(-52f, range.get(0).getRssi(), 0);

        // The listener stores a copy, so the expected count of 7 for 0 to 20 is checked on a list
        // that no later read can change.
        manager.readHistoryData(module, 0, 20, (address, list) -> results.add(new ArrayList<>(list)));
        await(() -> results.size() == 2);
        assertEquals(7, ((List<?>) results.get(1)).size());
        // 8 to 20 runs past the last record and gives only records 8 and 9, at 480 and 540 s.
        manager.readHistoryData(module, 8, 20, (address, list) -> results.add(new ArrayList<>(list)));
        await(() -> results.size() == 3);
        assertEquals(Arrays.asList("480", "540"), times((List<WristbandHistory>) results.get(2)));
        // The first read's list still holds 120, 180 and 240 after two later reads have completed.
        assertEquals(Arrays.asList("120", "180", "240"), times(range));
    }

    @Test
    public void readHistoryDataCompletesEmptyWithoutACommandOutsideTheRecords() {
        WristbandModule module = connect();
        // The ranges are a start beyond the 10 records, a negative start, a negative end, and a
        // start after its end.
        int[][] ranges = {{10, 12}, {-1, 3}, {1, -1}, {5, 2}};
        for (int[] range : ranges) {
            manager.readHistoryData(module, range[0], range[1], (address, list) -> results.add(new ArrayList<>(list)));
        }
        // Completed at once, with no round trip to the band.
        assertEquals(Arrays.asList(List.of(), List.of(), List.of(), List.of()), results);
    }

    /**
     * Each progress value goes into events. On completion, the record times go into events and the
     * list itself into results, so tests can compare list identity.
     */
    private <T extends BaseHistoryBean> OnReadAllHistoryDataListener<T> allHistory(List<Object> events) {
        return new OnReadAllHistoryDataListener<T>() {
            @Override
            public void receiverDataProgress(String address, float progress) {
                events.add(progress);
            }

            @Override
            public void receiverDataCompletely(String address, ArrayList<T> list) {
                events.add(times(list));
                results.add(list);
            }
        };
    }

    @Test
    public void readAllHistoryDataReportsProgressThenEveryRecordToTheCurrentListener() {
        WristbandModule module = connect();
        List<Object> first = new ArrayList<>();
        manager.readAllHistoryData(module, allHistory(first));
        // Three events are expected: progress 0, progress 1, then all ten record times.
        await(() -> first.size() == 3);
        List<String> all = Arrays.asList("0", "60", "120", "180", "240", "300", "360", "420", "480", "540");
        assertEquals(Arrays.asList(0f, 1f, all), first);

        List<Object> second = new ArrayList<>();
        manager.readAllHistoryData(module, allHistory(second));
        await(() -> second.size() == 3);
        assertEquals(Arrays.asList(0f, 1f, all), second);
        // The earlier listener gains no events from the second read, and the second read hands
        // back a different list object.
        assertEquals(3, first.size());
        assertNotSame(results.get(0), results.get(1));
    }

    @Test
    public void readTemperatureHistoryReturnsTheRange() {
        WristbandModule module = connect();
        // Temperature indices 1 and 2 are the records at 300 and 600 s, with 36.25 and 36.5
        // degrees.
        manager.readTemperatureHistory(module, 1, 2, (address, list) -> results.add(list));
        await(() -> results.size() == 1);
        List<TemperatureHistory> range = (List<TemperatureHistory>) results.get(0);
        assertEquals(Arrays.asList("300", "600"), times(range));
        assertEquals(36.25f, range.get(0).getTemperature(), 0.001);
        assertEquals(36.5f, range.get(1).getTemperature(), 0.001);

        // 15 to 40 runs past the 20 records and gives records 15 to 19, at 4500 to 5700 s.
        manager.readTemperatureHistory(module, 15, 40, (address, list) -> results.add(list));
        await(() -> results.size() == 2);
        assertEquals(Arrays.asList("4500", "4800", "5100", "5400", "5700"), times((List<TemperatureHistory>) results.get(1)));
        assertEquals(Arrays.asList("300", "600"), times(range));
    }

    @Test
    public void readAllTemperatureHistoryReportsProgressThenEveryRecordToTheCurrentListener() {
        WristbandModule module = connect();
        List<String> all = new ArrayList<>();
        // The expected times are 0, 300, ..., 5700 s, one for each of the 20 temperature records.
        for (int i = 0; i < 20; i++) {
            all.add(String.valueOf(i * 300));
        }
        List<Object> first = new ArrayList<>();
        manager.readAllTemperatureHistory(module, allHistory(first));
        await(() -> first.size() == 3);
        assertEquals(Arrays.asList(0f, 1f, all), first);

        List<Object> second = new ArrayList<>();
        manager.readAllTemperatureHistory(module, allHistory(second));
        await(() -> second.size() == 3);
        assertEquals(Arrays.asList(0f, 1f, all), second);
        assertEquals(3, first.size());
        assertNotSame(results.get(0), results.get(1));
    }

    @Test
    public void storageSwitchTurnsTheBandsStorageOff() {
        connect();
        manager.storageSwitch(MAC, false, results::add);
        await(() -> results.size() == 1);
        assertEquals(true, results.get(0));
        // The callback's true is checked against the band's own flag, which must now be off.
        assertFalse(band.storage);
    }

    @Test
    public void measureIntervalIsSetThenReadBackOrRefusedWithoutSensor() {
        WristbandModule module = connect();
        manager.setTempMeasureInterval(module, 300, results::add);
        await(() -> results.size() == 1);
        manager.readTempeMeasureInterval(module, results::add);
        await(() -> results.size() == 2);
        assertEquals(Arrays.asList(true, 300), results);
        // With all four interval bytes set, the band's value is reported as -1. That entry is
        // removed so the later list check lines up.
        band.interval = 0xFFFFFFFF;
        manager.readTempeMeasureInterval(module, results::add);
        await(() -> results.size() == 3);
        assertEquals(-1, results.remove(2));

        // A module made from only the address has no sensor, so the set gives false and the read
        // gives -1 at once, without waiting.
        WristbandModule noSensor = new WristbandModule(MAC, null);
        manager.setTempMeasureInterval(noSensor, 300, results::add);
        manager.readTempeMeasureInterval(noSensor, results::add);
        assertEquals(Arrays.asList(true, 300, false, -1), results);
    }

    @Test
    public void alarmTemperatureIsSetThenReadBackOrRefusedWithoutSensor() {
        WristbandModule module = connect();
        manager.setTempAlarmValue(module, 38.5f, results::add);
        await(() -> results.size() == 1);
        manager.readTempAlarmValue(module, results::add);
        await(() -> results.size() == 2);
        assertEquals(Arrays.asList(true, 38.5f), results);
        // The band keeps the alarm in tenths of a degree, so 38.5 is stored as 385.
        assertEquals(385, band.alarmTenths);

        WristbandModule noSensor = new WristbandModule(MAC, null);
        manager.setTempAlarmValue(noSensor, 38.5f, results::add);
        manager.readTempAlarmValue(noSensor, results::add);
        // For a module without a sensor, the set gives false and the read gives -100 at once.
        assertEquals(Arrays.asList(true, 38.5f, false, -100f), results);
    }

    @Test
    public void alarmGearIsClampedThenReadBackOrRefusedBelowVersionThree() {
        WristbandModule module = connect();
        // Gear 7 is cut to 4 before it is sent: the band stores 4 and reads back 4.
        manager.setAlarmGear(module, 7, results::add);
        await(() -> results.size() == 1);
        manager.readAlarmGear(module, results::add);
        await(() -> results.size() == 2);
        assertEquals(Arrays.asList(true, 4), results);
        assertEquals(4, band.gear);
        // A gear of 9 stored in the band still reads back as 4, so the read is bounded as well.
        band.gear = 9;
        manager.readAlarmGear(module, results::add);
        await(() -> results.size() == 3);
        assertEquals(4, results.get(2));
        results.clear();

        // A module without version info is refused at once: the set gives false and the read gives
        // -1.
        WristbandModule noVersion = new WristbandModule(MAC, null);
        manager.setAlarmGear(noVersion, 1, results::add);
        manager.readAlarmGear(noVersion, results::add);
        assertEquals(Arrays.asList(false, -1), results);
    }

    @Test
    public void resetRestoresTheBandAndDropsIt() {
        // A non-default interval shows whether reset reached the band, which sets it back to 60.
        band.interval = 900;
        WristbandModule module = connect();
        manager.resetDevice(module, results::add);
        await(() -> results.size() == 1);
        assertEquals(true, results.get(0));
        assertEquals(ConnectionState.Reset_Device, states.get(states.size() - 1));
        assertEquals(60, band.interval);
        assertNull(manager.getDeviceByAddress(MAC));
    }

    @Test
    public void resetBelowVersionThreeFailsWithoutACommand() {
        // The band reports version 2 in its config record, so the module falls below version
        // three.
        band.versionCode = 2;
        band.interval = 900;
        WristbandModule module = connect();
        manager.resetDevice(module, results::add);
        // The false arrives synchronously. A second of looper time then shows that no command
        // reached the band, because the interval is still 900.
        assertEquals(Arrays.asList(false), results);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(900, band.interval);
    }

    @Test
    public void powerOffReportsPowerOffAndTrue() {
        connect();
        manager.powerOff(MAC, results::add);
        await(() -> results.size() == 1);
        assertEquals(true, results.get(0));
        assertEquals(ConnectionState.Power_Off, states.get(states.size() - 1));
        // The power-off command clears the band's awake flag.
        assertFalse(band.awake);
    }

    /**
     * Records progress values, "success" and "failed" in one list, so tests can check their order.
     */
    private OnFirmwareUpgradeListener upgrade(List<Object> events) {
        return new OnFirmwareUpgradeListener() {
            @Override
            public void updateProgress(int progress) {
                events.add(progress);
            }

            @Override
            public void upgradeSuccess() {
                events.add("success");
            }

            @Override
            public void upgradeFailed() {
                events.add("failed");
            }
        };
    }

    @Test
    public void firmwareUpgradeSendsTheWholeImage() {
        connect();
        // Each byte is i * 7 truncated, so the band's received copy can be compared byte for byte.
        byte[] image = new byte[300];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7);
        }
        List<Object> events = new ArrayList<>();
        manager.firmwareUpgrade(MAC, image, upgrade(events));
        await(() -> events.contains("success"));
        // Progress is expected to begin at 33 and 66, to reach 100, and to end with success.
        assertEquals(Arrays.asList(33, 66), events.subList(0, 2));
        assertTrue(events.contains(100));
        assertEquals("success", events.get(events.size() - 1));
        assertArrayEquals(image, band.firmware);
        assertEquals(ConnectionState.Firmware_Upgrade_Successfully, states.get(states.size() - 1));
    }

    @Test
    public void firmwareUpgradeReportsDisconnectThenFailureOnAFailedWrite() {
        connect();
        band.failWrites = true;
        List<Object> events = new ArrayList<>();
        // Connection states go into the same events list, so their order against the upgrade
        // result can be checked.
        manager.setOnConnStateListener((address, state) -> events.add(state));
        manager.firmwareUpgrade(MAC, new byte[300], upgrade(events));
        await(() -> events.contains("failed"));
        // A refused write reports Disconnect first and then upgradeFailed, with no progress value
        // in between.
        assertEquals(Arrays.asList(ConnectionState.Disconnect, "failed"), events);
        assertNull(band.firmware);
    }

    @Test
    public void packageDataCutsThePrefixedMessageInto111ByteChunks() {
        LinkedList<byte[]> chunks = new LinkedList<>();
        // A 104-byte payload gets an 8-byte head. The head is 3, then 0, then the length 106
        // little-endian in bytes 2 to 5, then the two given bytes. That makes 112 bytes, cut into
        // chunks of 111 and 1.
        WristbandCommand.packageData(new byte[104], (byte) 0xFF, (byte) 0xFF, chunks);
        assertEquals(2, chunks.size());
        assertEquals(111, chunks.get(0).length);
        assertEquals(1, chunks.get(1).length);
        // 106 counts everything after byte 5: the two given bytes plus the 104-byte payload.
        assertArrayEquals(new byte[]{3, 0, 106, 0, 0, 0, (byte) 0xFF, (byte) 0xFF}, Arrays.copyOf(chunks.get(0), 8));

        chunks.clear();
        // 214 + 8 = 222 fills exactly two 111-byte chunks, with no empty third chunk.
        WristbandCommand.packageData(new byte[214], (byte) 0xFF, (byte) 0xFF, chunks);
        assertEquals(Arrays.asList(111, 111), Arrays.asList(chunks.get(0).length, chunks.get(1).length));
    }

    /** A static info record carrying the given power, with right or wrong check bytes. */
    private static byte[] staticInfo(int power, boolean rightCheck) {
        // Flags, then a 27-byte manufacturer-data structure for id 0x0639. Its 27 bytes are 1 type
        // byte, 2 id bytes, 0xCA, the 0x00 frame head, 20 payload bytes and 2 check bytes.
        byte[] record = {2, 1, 6, 27, (byte) 0xFF, 0x39, 0x06, (byte) 0xCA, 0x00};
        byte[] payload = new byte[20];
        // Byte 6 is the power, and bytes 7 and 8 the version: 0x2203 splits into mode 1, major 4
        // and minor 3, which the module reports as 1.4.3.
        payload[6] = (byte) power;
        payload[7] = 0x22;
        payload[8] = 0x03;
        byte[] check = CmacHelper.cmac(payload);
        // Flipping the low bit of the first check byte makes the record fail its CMAC check.
        check[0] ^= rightCheck ? 0 : 1;
        byte[] all = Arrays.copyOf(record, 31);
        System.arraycopy(payload, 0, all, 9, 20);
        // Only the first two CMAC bytes are carried, at offsets 29 and 30 of the 31-byte record.
        System.arraycopy(check, 0, all, 29, 2);
        return all;
    }

    @Test
    public void scannerIgnoresARecordWithAWrongCheckByte() throws Exception {
        List<ArrayList<WristbandModule>> reports = new ArrayList<>();
        WristbandModule module = scan(reports);
        // The manager's live scan callback is fed records directly, without advertise().
        ScanCallback callback = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()
                .iterator().next();
        for (boolean rightCheck : new boolean[]{false, true}) {
            callback.onScanResult(1, new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC),
                    ScanRecord.parseFromBytes(staticInfo(-20, rightCheck)), -60, 0));
            // The scanner parses on its one worker thread: wait until that has run.
            BleThreadPool.getInstance().getExecutor().submit(() -> { }).get();
            // With a wrong check, the power keeps the -4 from the band's own advertising; with a
            // right one it becomes -20.
            assertEquals(rightCheck ? -20 : -4, module.getPower());
        }
        // The version comes from the one record that passed its check.
        assertEquals("1.4.3", module.getFirmwareVersion());
    }

    @Test
    public void framesParseTheirFieldsAndKeepThemOnAShortFrame() {
        ConfigFrame config = new ConfigFrame();
        byte[] data = new byte[16];
        // Bytes 0 and 1 hold the record count little-endian (0x012C = 300), byte 6 the rssi, and
        // byte 12 the temperature record count.
        data[0] = 0x2C;
        data[1] = 0x01;
        data[6] = -70;
        data[12] = 0x05;
        config.setVersionInfo(2, true);
        config.dealWithData(data);
        assertEquals(300, config.getRecordNum());
        assertEquals(-70, config.getRssi());
        // At version 2, byte 12 is not read, so the temperature record count stays 0.
        assertEquals(0, config.getTemperatureRecordNum());
        config.setVersionInfo(3, true);
        config.dealWithData(data);
        assertEquals(5, config.getTemperatureRecordNum());
        // A 6-byte frame is too short, and the fields parsed before are kept.
        config.dealWithData(new byte[6]);
        assertEquals(300, config.getRecordNum());

        CombinedFrame combined = new CombinedFrame();
        // Bytes 1 and 2 are a big-endian count of 1/256 degrees: 0x2540 = 9536, and 9536 / 256 =
        // 37.25.
        combined.dealWithData(new byte[]{0x20, 0x25, (byte) 0x40});
        assertEquals(37.25f, combined.getTemperature(), 0.001);
        // A two-byte frame is too short, so the temperature stays 37.25.
        combined.dealWithData(new byte[]{0x20, 0x10});
        assertEquals(37.25f, combined.getTemperature(), 0.001);
    }
}
