/*
 * Supplies one process-wide executor for background BLE work, created on the first getInstance
 * call; its tasks run one at a time in submission order.
 */
package com.melrelix.wristband.ble.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BleThreadPool {
    private static BleThreadPool instance;
    private final ExecutorService executor;

    /**
     * Rechecked under the class lock so racing first calls build only one pool.
     */
    public static BleThreadPool getInstance() {
        if (instance == null) {
            synchronized (BleThreadPool.class) {
                if (instance == null) {
                    instance = new BleThreadPool();
                }
            }
        }
        return instance;
    }

    private BleThreadPool(ExecutorService executor, Executor mainExecutor) {
        this.executor = executor;
    }

    private BleThreadPool() {
        // The unbounded queue never fills, so no thread past the single core one is added; the
        // maximum of 2 and the 80 ms keep-alive never apply.
        this(new ThreadPoolExecutor(1, 2, 80L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>()), new MainThreadExecutor());
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    private static class MainThreadExecutor implements Executor {
        private Handler mainHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            mainHandler.post(command);
        }
    }
}
