/*
 * Watches USB devices. Once register is called, a receiver picks up this instance's permission
 * replies plus attach and detach broadcasts, and forwards each to the listeners on the main
 * thread. openDevice opens a connection and caches it as one UsbControlBlock per device; a detach
 * closes that block, and close removes it from the cache. destroy unregisters the receiver and
 * closes every cached block, so register comes first and destroy last. The context and devices are
 * held through weak references.
 */
package com.melmelor.camlist;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.melmelor.util.ThreadUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class UsbMonitor
{
    /**
     * One open block per device, filled by openDevice and emptied by close, detach and destroy.
     * Being a concurrent map, it lets destroy remove entries while iterating its key set.
     */
    private final ConcurrentHashMap<UsbDevice, UsbControlBlock> mCtrlBlocks = new ConcurrentHashMap<>();
    public  final UsbManager usbManager;
    /**
     * Weak, so the monitor does not keep the context alive; register and unregister do nothing
     * once it is gone.
     */
    private final WeakReference<Context> contextWeakReference;
    /**
     * The instance hash makes the action unique per monitor, so each receiver only sees replies to
     * its own requests.
     */
    private final String ACTION_USB_PERMISSION = "com.example.USB_PERMISSION." + hashCode();
    /**
     * Mutable so the system can add the device and the grant result as extras when it broadcasts
     * the reply.
     */
    private final PendingIntent permissionIntent;
    /**
     * Not synchronized; notifications iterate it on the main thread.
     */
    private final List<OnUsbDeviceListener> listeners = new ArrayList<>();

    public interface OnUsbDeviceListener
    {
        void onPermissionResult(final UsbDevice usbDevice, boolean isGranted);
        void onAttach(final UsbDevice usbDevice);
        void onDetach(final UsbDevice usbDevice);
    }

    /**
     * Leaves onDetach abstract, so subclasses must still implement it.
     */
    public abstract static class OnUsbDeviceAdapter implements OnUsbDeviceListener
    {
        @Override
        public void onPermissionResult(UsbDevice device, boolean isGranted) {}
        @Override
        public void onAttach(UsbDevice device) {}
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            // Read for all three actions; attach and detach intents carry the device in the same
            // extra.
            final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Takes the same monitor lock as register and requestPermission.
                synchronized (UsbMonitor.this) {
                    // A missing grant extra counts as denied.
                    final boolean isGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    notifyPermission(device, isGranted);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                notifyAttached(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                handleDetached(device);
            }
        }
    };

    public UsbMonitor(Context context)
    {
        contextWeakReference = new WeakReference<>(context);
        usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        permissionIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Copies the manager's map values into a new list, empty when the manager returns null, so
     * callers can change it freely.
     */
    public List<UsbDevice> getDeviceList() {
        final HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
        final List<UsbDevice> result = new ArrayList<>();
        if (devices != null) {
            result.addAll(devices.values());
        }
        return result;
    }

    private void notifyAttached(final UsbDevice device)
    {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (OnUsbDeviceListener listener:listeners) {
                    listener.onAttach(device);
                }
            }
        });
    }

    private void handleDetached(final UsbDevice device)
    {
        // The cached block is closed before listeners hear of the detach, so by then its
        // connection is closed and it is out of the cache.
        final UsbControlBlock ctrlBlock = mCtrlBlocks.get(device);
        if (ctrlBlock != null) {
            ctrlBlock.close();
        }
        runOnMainThread(() -> notifyDetached(device));
    }

    private void notifyPermission(final UsbDevice device,boolean result)
    {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (OnUsbDeviceListener listener:listeners) {
                    listener.onPermissionResult(device, result);
                }
            }
        });
    }

    private void notifyDetached(final UsbDevice device)
    {
        for (OnUsbDeviceListener listener:listeners) {
            listener.onDetach(device);
        }
    }

    /**
     * Runs in place on the main thread, so a receiver called there notifies at once; other threads
     * post the action instead.
     */
    private void runOnMainThread(Runnable action) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            action.run();
        } else {
            ThreadUtil.postToMain(action);
        }
    }

    private synchronized void unregisterReceiver()
    {
        final Context context = contextWeakReference.get();
        if ( context != null ) {
            // Unregistering a receiver that was never registered throws, which is logged and
            // ignored here.
            try {
                context.unregisterReceiver(usbReceiver);
            } catch (Exception e) {
                Log.w("USBMonitor", e);
            }
        }
    }

    public void addListener(final OnUsbDeviceListener listener)
    {
        // Adding the same listener twice has no effect.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void destroy() {
        unregisterReceiver();
        // Each key is removed before its block is closed, so close's own removal then finds
        // nothing. The final clear drops any entries left if a close throws and ends the loop.
        final Set<UsbDevice> keys = mCtrlBlocks.keySet();
        if (keys != null) {
            try {
                for (UsbDevice key : keys) {
                    final UsbControlBlock ctrlBlock = mCtrlBlocks.remove(key);
                    if (ctrlBlock != null) {
                        ctrlBlock.close();
                    }
                }
            } catch (Exception e) {
                Log.e("USBMonitor", "destroy:", e);
            }
        }
        mCtrlBlocks.clear();
    }

    public final boolean hasPermission(final UsbDevice device) {
        return  usbManager.hasPermission(device);
    }

    /**
     * Without permission this starts a request and throws, so callers retry after
     * onPermissionResult reports a grant. A block still cached is returned again, so repeated
     * calls share one connection.
     */
    public UsbControlBlock openDevice(final UsbDevice device) {
        if (device == null) {
            throw new IllegalStateException("device is null");
        }
        if (!hasPermission(device)) {
            requestPermission(device);
            throw new IllegalStateException("has no permission");
        }
        UsbControlBlock ctrlBlock = mCtrlBlocks.get(device);
        if (ctrlBlock == null) {
            // The constructor throws if the connection cannot be opened, so nothing is cached
            // then.
            ctrlBlock = new UsbControlBlock(this, device);
            mCtrlBlocks.put(device, ctrlBlock);
        }
        return ctrlBlock;
    }

    /**
     * No events reach listeners until this runs; the filter covers this instance's permission
     * action plus attach and detach.
     */
    public synchronized void register()
    {
        final Context context = contextWeakReference.get();
        if ( context != null ) {
            final IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            context.registerReceiver(usbReceiver, filter);
        }
    }

    public void removeListener(final OnUsbDeviceListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Does nothing if permission is already held; the answer arrives through the receiver as
     * onPermissionResult.
     */
    public synchronized void requestPermission(final UsbDevice device) {
        if (!hasPermission(device)) {
            try {
                usbManager.requestPermission(device, permissionIntent);
            } catch (Exception e) {
                Log.e("USBMonitor", e.getLocalizedMessage());
            }
        }
    }

    public static final class UsbControlBlock {
        /**
         * Weak references, so a block keeps neither the monitor nor the device alive.
         */
        private final WeakReference<UsbMonitor> monitorRef;
        private final WeakReference<UsbDevice> deviceRef;
        /**
         * Null after close, which makes checkOpen throw.
         */
        private UsbDeviceConnection connection;
        private final int busNumber;
        private final int deviceAddress;
        /**
         * Interfaces grouped by two int keys; close releases each one before it closes the
         * connection.
         */
        private final SparseArray<SparseArray<UsbInterface>> interfaceMap = new SparseArray<>();

        private UsbControlBlock(final UsbMonitor monitor, final UsbDevice device) {
            monitorRef = new WeakReference<>(monitor);
            deviceRef = new WeakReference<>(device);
            connection = monitor.usbManager.openDevice(device);
            if (connection == null) {
                throw new IllegalStateException("device may already be removed or have no permission");
            } else {
                final String name = device.getDeviceName();
                String[] sets = null;
                // The last two path parts give bus and address: /dev/bus/usb/001/002 splits into
                // empty, dev, bus, usb, 001 and 002, giving bus 1 and address 2. An empty name
                // leaves both at 0.
                if (!TextUtils.isEmpty(name)) {
                    sets = name.split("/");
                }
                int busNum = 0;
                int devAddr = 0;
                if (sets != null) {
                    busNum = Integer.parseInt(sets[sets.length - 2]);
                    devAddr = Integer.parseInt(sets[sets.length - 1]);
                }
                busNumber = busNum;
                deviceAddress = devAddr;
                if (connection != null) {
                    final int fd = connection.getFileDescriptor();
                    final byte[] desc = connection.getRawDescriptors();
                } else {
                    Log.e("USBMonitor", "could not connect to device " + name);
                }
            }
        }

        private synchronized void checkOpen() {
            if (connection == null) {
                throw new IllegalStateException("already closed");
            }
        }

        /**
         * Later calls do nothing because connection is null. Interfaces are released before the
         * connection is closed, and then the block removes itself from the monitor's cache.
         */
        public synchronized void close() {
            if (connection != null) {
                final int n = interfaceMap.size();
                for (int i = 0; i < n; i++) {
                    final SparseArray<UsbInterface> intfs = interfaceMap.valueAt(i);
                    if (intfs != null) {
                        final int m = intfs.size();
                        for (int j = 0; j < m; j++) {
                            final UsbInterface intf = intfs.valueAt(j);
                            connection.releaseInterface(intf);
                        }
                        intfs.clear();
                    }
                }
                interfaceMap.clear();
                connection.close();
                connection = null;
                final UsbMonitor m = monitorRef.get();
                if (m != null) {
                    m.mCtrlBlocks.remove(getDevice());
                }
            }
        }

        public int getBusNumber() {
            return busNumber;
        }

        public int getDeviceAddress() {
            return deviceAddress;
        }

        public final UsbDevice getDevice() {
            return deviceRef.get();
        }

        @Override
        public boolean equals(final Object o) {
            if (o == null) return false;
            if (o instanceof UsbControlBlock) {
                final UsbDevice device = ((UsbControlBlock) o).getDevice();
                if (device == null) {
                    return deviceRef.get() == null;
                }
                return device.equals(deviceRef.get());
            } else if (o instanceof UsbDevice) {
                return o.equals(deviceRef.get());
            } else {
                return super.equals(o);
            }
        }

        /**
         * Throws once closed rather than using a null connection.
         */
        public synchronized int getFileDescriptor() {
            checkOpen();
            return connection.getFileDescriptor();
        }

        public int getProductId() {
            final UsbDevice device = deviceRef.get();
            // 0 once the weakly held device has been collected.
            return device != null ? device.getProductId() : 0;
        }

        /**
         * Drops the last two parts of the device name: /dev/bus/usb/001/002 gives /dev/bus/usb,
         * since the leading empty part starts the builder and parts 1 to 3 are appended. An empty
         * name, or one with two parts or fewer, falls back to /dev/bus/usb.
         */
        public String getUsbFsPath() {
            String result = null;
            final UsbDevice device = getDevice();
            final String name = device.getDeviceName();
            String[] paths = null;
            if (!TextUtils.isEmpty(name)) {
                paths = name.split("/");
            }
            if ((paths != null) && (paths.length > 2)) {
                final StringBuilder sb = new StringBuilder(paths[0]);
                for (int i = 1; i < paths.length - 2; i++) {
                    sb.append("/").append(paths[i]);
                }
                result = sb.toString();
            }
            if (TextUtils.isEmpty(result)) {
                Log.w("USBMonitor", "failed to get USBFS path, try to use default path:" + name);
                result = "/dev/bus/usb";
            }
            return result;
        }

        public int getVendorId() {
            final UsbDevice device = deviceRef.get();
            // Same fallback of 0 as getProductId.
            return device != null ? device.getVendorId() : 0;
        }
    }
}
