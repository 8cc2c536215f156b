/*
 * Verifies a device's authentication reply: the byte-swapped payload holds an 8-byte vector and an
 * 8-byte expected value that must agree with the vector's CMAC. On agreement the static AES IV is
 * rebuilt from the shared sendBuffer, and the connection listener is told on the main thread to
 * move to Verify_Password; otherwise the device is marked disconnected.
 */
package com.melrelix.wristband.ble.notify;

import static com.melrelix.wristband.ble.manager.ConnectionRegistry.connStateListener;
import static com.melrelix.wristband.ble.manager.ConnectionRegistry.sendBuffer;
import static com.melrelix.wristband.ble.manager.ConnectionRegistry.setDeviceDisconnected;

import com.melrelix.wristband.ble.enums.ConnectionState;
import com.melrelix.wristband.ble.interfaces.outside.OnConnStateListener;
import com.melrelix.wristband.ble.utils.AesCipher;
import com.melrelix.wristband.ble.utils.ByteUtils;
import com.melrelix.wristband.ble.utils.CmacHelper;
import com.melrelix.wristband.ble.utils.Logger;

import java.util.Arrays;

public class AuthResponseHandler extends NotifyHandler {
    @Override
    public void handleData(String address, byte[] rawData) {
        // The swapped payload needs at least 16 bytes, or the copies below throw.
        byte[] respData = ByteUtils.swapBytes(rawData);

        // 获取 authVector 和回调验证值
        byte[] authVector = new byte[8];
        byte[] expectedCallbackValue = new byte[8];
        System.arraycopy(respData, 0, authVector, 0, 8);
        System.arraycopy(respData, 8, expectedCallbackValue, 0, 8);

        // 计算本地 CMAC 值用于验证
        byte[] computedCallbackValue = CmacHelper.cmac(authVector);

        // 验证回调值
        boolean isAuthenticated = true;
        // Only the first half of the computed value is compared, e.g. 8 bytes for a 16-byte CMAC;
        // the first mismatch fails the check.
        for (int i = 0; i < computedCallbackValue.length / 2; i++) {
            if (computedCallbackValue[i] != expectedCallbackValue[i]) {
                isAuthenticated = false;
                break;
            }
        }

        if (isAuthenticated) {
            Logger.logInfo("ConnWristbandManager", "Auth :" + Arrays.toString(authVector));
            Logger.logInfo("ConnWristbandManager", "Auth deal ori:" + Arrays.toString(expectedCallbackValue));
            Logger.logInfo("ConnWristbandManager", "Auth deal ori:" + Arrays.toString(computedCallbackValue));

            // 计算最终 IV
            byte[] ivResponse = sendBuffer;
            System.arraycopy(respData, 0, ivResponse, 8, 8);

            byte[] ivB = new byte[4];
            // Only bytes 0 to 3, left untouched by that copy, feed the CMAC that replaces the
            // static AesCipher.iv.
            System.arraycopy(ivResponse, 0, ivB, 0, 4);

            Logger.logInfo("ConnWristbandManager", "Auth 总向量值为：ivB:" + Arrays.toString(ivB));
            AesCipher.iv = CmacHelper.cmac(ivB);
            Logger.logInfo("ConnWristbandManager", "Auth 总向量值为：new ivB:" + Arrays.toString(AesCipher.iv));

            final OnConnStateListener listener = connStateListener;
            if (listener != null) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onUpdateConnState(address, ConnectionState.Verify_Password);
                    }
                });
            }
        } else {
            setDeviceDisconnected(address);
        }
    }
}
