/*
 * Runs the app's whole flow once under Robolectric against a WristbandStandIn band. It enables BLE
 * on the shadow adapter and fills the band with three sighting records and three temperature
 * records. It then scans until the band's module shows power and temperature, wakes it, connects
 * with a password, reads both histories, and sets and reads back the measure interval. Each
 * library call is asynchronous, and its callback adds a marker to a list. waitFor pumps the main
 * looper until that marker appears, so each step finishes before the next starts.
 */
package com.melrelix.wristband.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.melrelix.wristband.ble.bean.TemperatureHistory;
import com.melrelix.wristband.ble.bean.WristbandHistory;
import com.melrelix.wristband.ble.bean.WristbandModule;
import com.melrelix.wristband.ble.enums.ConnectionState;
import com.melrelix.wristband.ble.manager.MinewWristbandManager;
import com.melrelix.wristband.standin.WristbandStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app's part, run under Robolectric against the wristband stand-in: scan, wake, connect with
 * the password (-Dpassword=... to try another), read both histories, set and read the interval.
 */
@RunWith(RobolectricTestRunner.class)
public class WristbandExample {
    private static final String MAC = "C4:7C:8D:6A:12:34";

    @Test
    public void run() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Bluetooth counts as on only with both the LE feature and an enabled adapter, so both are
        // set before the manager is used.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        WristbandStandIn band = new WristbandStandIn(MAC, "minew123");
        band.addHistory(1767225600L, "AC:23:3F:00:00:01", -61);
        band.addHistory(1767225660L, "AC:23:3F:00:00:02", -72);
        band.addHistory(1767225720L, "AC:23:3F:00:00:03", -58);
        band.addTemperature(1767225600L, 36.5f);
        band.addTemperature(1767225900L, 36.75f);
        band.addTemperature(1767226200L, 37.25f);

        MinewWristbandManager manager = MinewWristbandManager.getInstance(app);
        List<WristbandModule> found = new ArrayList<>();
        // Each scan report replaces the list's contents, so found always holds only the latest
        // report.
        manager.startScan(list -> {
            found.clear();
            found.addAll(list);
        });
        // The band sends scan records only when advertise() is called, so nothing reaches the scan
        // callback until this round.
        band.advertise();
        // The wait goes on until the module carries a power other than -1 and a temperature other
        // than -10000, which this check treats as not yet read from the scan records.
        waitFor(() -> !found.isEmpty() && found.get(0).getPower() != -1 && found.get(0).getTemperature() != -10000);
        WristbandModule module = found.get(0);
        print("scanned", module);

        // The band wakes only on an advertise() round that follows startAwaken, so advertise() is
        // called again before waiting on isAwakened.
        manager.startAwaken(MAC);
        band.advertise();
        waitFor(module::isAwakened);
        print("awakened", module);

        List<ConnectionState> states = new ArrayList<>();
        // The listener answers the Verify_Password state by sending the password; a wrong one ends
        // in PasswordError instead of Connect_Complete.
        manager.setOnConnStateListener((address, state) -> {
            System.out.println("state " + address + " " + state);
            states.add(state);
            if (state == ConnectionState.Verify_Password) {
                manager.sendPassword(address, System.getProperty("password", "minew123"));
            }
        });
        manager.connect(app, module);
        // Either end state stops the wait; on PasswordError the run returns without reading
        // anything.
        waitFor(() -> states.contains(ConnectionState.Connect_Complete) || states.contains(ConnectionState.PasswordError));
        if (!states.contains(ConnectionState.Connect_Complete)) {
            return;
        }

        List<String> done = new ArrayList<>();
        // Indices are zero-based and inclusive, so 0 to getTotalRecord() - 1 asks for every stored
        // record: 0 to 2 for the three seeded here.
        manager.readHistoryData(module, 0, module.getTotalRecord() - 1, (address, list) -> {
            for (WristbandHistory h : list) {
                System.out.println("history " + h.getTime() + " " + h.getMacAddress() + " rssi " + h.getRssi());
            }
            done.add("history");
        });
        waitFor(() -> done.contains("history"));
        manager.readTemperatureHistory(module, 0, module.getTotalTemperatureRecord() - 1, (address, list) -> {
            for (TemperatureHistory t : list) {
                System.out.println("temperature " + t.getTime() + " " + t.getTemperature());
            }
            done.add("temperature");
        });
        waitFor(() -> done.contains("temperature"));
        // The interval is read back only after the set has answered, so the printed value shows
        // what the band stored.
        manager.setTempMeasureInterval(module, 300, success -> {
            System.out.println("interval set to 300 s: " + success);
            done.add("set");
        });
        waitFor(() -> done.contains("set"));
        manager.readTempeMeasureInterval(module, value -> {
            System.out.println("interval read back: " + value + " s");
            done.add("interval");
        });
        waitFor(() -> done.contains("interval"));
        manager.disConnect(MAC);
        manager.stopScan();
    }

    private static void print(String what, WristbandModule m) {
        System.out.println(what + " " + m.getMacAddress() + " firmware " + m.getFirmwareVersion() + " power " + m.getPower()
                + " temperature " + m.getTemperature() + " records " + m.getTotalRecord()
                + " temperature records " + m.getTotalTemperatureRecord());
    }

    /** Runs the main looper, and lets the library's worker thread run, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round moves the main looper 50 ms and sleeps 5 ms, so 400 rounds give up to 20 s of
        // looper time before the run fails.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("the wristband did not answer");
        }
    }
}
