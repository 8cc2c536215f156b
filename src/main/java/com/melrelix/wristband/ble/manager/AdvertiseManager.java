/*
 * Broadcasts a connectable BLE advertisement that carries a 21-byte manufacturer-data block
 * identifying one wristband by its MAC, and withdraws it after a bounded time. startAwaken builds
 * the block through buildPayload, which combines the normalized MAC, a random 2-byte nonce and a
 * hex token taken from the CMAC of that payload. It then restarts advertising with fixed
 * low-latency, high-power settings and schedules stopAwaken on the handler. The awakened flag ties
 * these together: buildPayload keeps the current nonce and token while it is set for the same MAC,
 * and stopAwaken acts only when it is set.
 */
package com.melrelix.wristband.ble.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.melrelix.wristband.ble.callback.AwakenController;
import com.melrelix.wristband.ble.utils.ByteUtils;
import com.melrelix.wristband.ble.utils.CmacHelper;

import java.security.SecureRandom;
import java.util.Random;

class AdvertiseManager implements AwakenController {

	private final BluetoothManager bluetoothManager;
	private final BluetoothAdapter bluetoothAdapter;

	private Context context;
	/**
	 * Created without a Looper argument, so it binds to the Looper of the thread that constructs
	 * this object, and stopRunnable later runs on that thread.
	 */
	private Handler handler = new Handler();
	private Random random;
	private BluetoothLeAdvertiser advertiser;
	/**
	 * Advertising window in milliseconds; setAwakenTime keeps it between 5000 and 15000.
	 */
	private long awakenTime = 10 * 1000;
	private boolean awakened = false;
	private final byte[] advertiseData;
	private final AdvertiseSettings advertiseSettings;
	private String payloadSource;
	private byte[] payload;
	private byte[] nonce;
	private byte[] token;

	private Runnable stopRunnable = new Runnable() {
		@Override
		public void run() {
			stopAwaken();
		}
	};

	private AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
		@Override
		public void onStartSuccess(AdvertiseSettings settingsInEffect) {
			Log.d("AdvertiseManager", "BLE Advertising has been started successfully");
		}

		@Override
		public void onStartFailure(int errorCode) {
			Log.d("AdvertiseManager", "BLE Advertising could not be started, and errorCode is:" + errorCode);
		}
	};

	AdvertiseManager(Context context) {
		this.context = context;

		random = new SecureRandom();
		nonce = new byte[2];
		token = new byte[2];
		bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		advertiseSettings = new AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
				.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH).setConnectable(true).build();
		advertiseData = new byte[21];
		advertiseData[0] = (byte) 0xCA;
		advertiseData[1] = (byte) 0xFC;
		advertiseData[2] = 0x30;
		advertiseData[15] = 0x01;
		advertiseData[16] = 0x01;
		advertiseData[17] = 0x01;
		payload = new byte[14];
	}

	/**
	 * Removing any pending stop before posting leaves exactly one stop queued, so each startAwaken
	 * restarts the full window instead of being cut short by an earlier timer.
	 */
	private void scheduleStop() {
		handler.removeCallbacks(stopRunnable);
		handler.postDelayed(stopRunnable, awakenTime);
	}

	/**
	 * After a rebuild, advertiseData holds the three fixed leading bytes, the 14-byte payload at
	 * indices 3-16 and the 4 hex characters of the token at 17-20. The normalized MAC has to fit
	 * in the first 12 payload bytes, because bytes 12 and 13 take the nonce.
	 */
	private void buildPayload(String macAddress) {
		macAddress = ByteUtils.normalizeMac(macAddress);
		// The rebuild is skipped only when the same MAC is already being advertised, so a repeated
		// startAwaken keeps the nonce and token already on air; a new MAC or an idle state draws a
		// fresh nonce.
		if (!(payloadSource != null && payloadSource.equals(macAddress) && awakened)) {
			payloadSource = macAddress;
			//设置广播的PDU中的BLE mac地址
			System.arraycopy(macAddress.getBytes(), 0, payload, 0, macAddress.length());
			//求出16位的nonce，填充在payload中， 和需要发送的数据，形成整个payload
			random.nextBytes(nonce);
			payload[12] = nonce[0];
			payload[13] = nonce[1];
			//通过cmac求出token，取前两个字节，放在广播包值的第二部分的后面
			byte[] cmac = CmacHelper.cmac(payload);
			// Only the first two CMAC bytes become the token, and the same token array is reused
			// on every build.
			token[0] = cmac[0];
			token[1] = cmac[1];
			// The token in hex: 2 token bytes become 4 characters, e.g.
			// {0x1A, 0x2B} -> "1a2b" or "1A2B" by ByteUtils' casing, filling bytes 17-20.
			String hexToken = ByteUtils.bytesToHex(token);
			//广播包的第二部分为payload
			System.arraycopy(payload, 0, advertiseData, 3, payload.length);
			//广播包的第3部分为编码后的token，放在payload的后面
			System.arraycopy(hexToken.getBytes(), 0, advertiseData, 17, hexToken.length());
		}
	}

	@Override
	public boolean isAwakened() {
		return awakened;
	}

	@Override
	public boolean isSupportAdvertisement() {
		// 判断是否支持广播
		if (bluetoothAdapter.isMultipleAdvertisementSupported()) {
			return true;
		} else {
			// When the adapter does not report multiple-advertisement support, advertising still
			// counts as possible if an advertiser object is available.
			return bluetoothAdapter.getBluetoothLeAdvertiser() != null;
		}
	}

	/**
	 * Returns silently when advertising is unsupported, so no stop is scheduled and awakened is
	 * left unchanged.
	 */
	@Override
	public void startAwaken(String macAddress) {
		if (!isSupportAdvertisement()) {
			return;
		}
		scheduleStop();
		buildPayload(macAddress);
		// Advertising already started with advertiseCallback is stopped first, because the
		// platform refuses to start another advertisement on a callback that is still in use.
		if (awakened) {
			stopAwaken();
		}

		//广播的内容，包括公司码和广播数据
		AdvertiseData ad = new AdvertiseData.Builder().setIncludeDeviceName(false)
				.addManufacturerData(0x0639, advertiseData).build();
		//获取广播器，开始广播
		advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
		advertiser.startAdvertising(advertiseSettings, ad, advertiseCallback);
		// Set as soon as the request is made; the callback only logs the outcome and never changes
		// this flag.
		awakened = true;
	}

	@Override
	public void stopAwaken() {
		// Does nothing if advertising was never started or is already stopped, so the timed
		// stopRunnable and an explicit call can both run without effect on each other.
		if (advertiser != null && awakened) {
			advertiser.stopAdvertising(advertiseCallback);
			awakened = false;
		}
	}

	@Override
	public void setAwakenTime(long time) {
		// For example, 20000 becomes 15000 and 1000 becomes 5000, while values in between are
		// kept. The new value applies only to stops scheduled after this call.
		if (time > 15 * 1000) {
			time = 15 * 1000;
		} else if (time < 5 * 1000) {
			time = 5 * 1000;
		}

		awakenTime = time;
	}

	@Override
	public long getAwakenTime() {
		return awakenTime;
	}
}
