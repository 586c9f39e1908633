/*
 * Bridges a USB serial device to a method channel and keeps the event sink that the event channel
 * hands over. Method calls list the attached serial devices, open one at a requested baud rate,
 * write bytes, report whether a port is open, and close it. An open that lacks USB permission asks
 * the user for it first. Drivers are found by trying the library's default prober, then a fixed
 * vendor/product table, then by treating devices that have CDC interfaces as CDC-ACM. An opened
 * port is read by a SerialIoManager on its own thread, and writes run on a single-thread executor.
 * Because openPort closes the current port first, at most one port and one manager are held at a
 * time.
 */
package ixdemex.soilusb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import channel.CallChannel;
import channel.EventEmitter;
import channel.MethodHandler;
import channel.MethodInvocation;
import channel.StreamListener;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.Ch34xSerialDriver;
import com.hoho.android.usbserial.driver.Cp21xxSerialDriver;
import com.hoho.android.usbserial.driver.FtdiSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.ProlificSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import events.StreamChannel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;

import messaging.Messenger;

import receiver.UsbPermissionReceiver;

import results.MethodReply;

import serial.SerialIoManager;

import tasks.PortTask;

public final class SoilUsbPlugin implements MethodHandler, StreamListener {

    public final Context context;
    public final CallChannel methodChannel;
    public final StreamChannel eventChannel;
    public final Handler mainHandler;
    /**
     * One worker thread, so write tasks run one at a time in the order they were submitted, off
     * the calling thread.
     */
    public final ExecutorService executor;

    /**
     * Set by onListen and cleared by onCancel; null while no listener is attached.
     */
    public EventEmitter eventSink;
    public UsbSerialPort port;
    public SerialIoManager ioManager;

    public int baudRate;
    /**
     * Reply of the single open call still waiting on a permission answer, or null.
     */
    public MethodReply pendingResult;
    /**
     * Keeps the permission receiver from being registered twice, and lets
     * unregisterPermissionReceiver return early when nothing is registered.
     */
    public boolean receiverRegistered;

    public final UsbPermissionReceiver permissionReceiver;
    /**
     * A single instance is reused so that removeCallbacks can cancel the previously posted timeout
     * before a new one is posted.
     */
    public final PermissionTimeout permissionTimeout;

    public SoilUsbPlugin(Context context, Messenger binaryMessenger) {
        // Fails fast with a NullPointerException when the messenger is null, before any channel is
        // built.
        binaryMessenger.getClass();
        this.context = context;
        this.methodChannel = new CallChannel(binaryMessenger, "ixdemex/soil_usb");
        this.eventChannel = new StreamChannel(binaryMessenger, "ixdemex/soil_usb/rx");
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newSingleThreadExecutor();
        // Default rate; each open that finds a driver replaces it.
        this.baudRate = 9600;
        this.permissionTimeout = new PermissionTimeout(9, this);
        this.methodChannel.setHandler(this);
        this.eventChannel.setListener(this);
        this.permissionReceiver = new UsbPermissionReceiver(1, this);
    }

    // Fallback prober with the known USB-serial chip vendor/product ids
    public static UsbSerialProber buildProber() {
        // Each entry maps a vendor id and product id pair to the driver class that wraps a
        // matching device; a new table is built on every call.
        ProbeTable table = new ProbeTable();
        table.addProduct(0x1A86, 0x7523, Ch34xSerialDriver.class);
        table.addProduct(0x1A86, 0x5523, Ch34xSerialDriver.class);
        table.addProduct(0x1A86, 0x5512, Ch34xSerialDriver.class);
        table.addProduct(0x1A86, 0x55D4, Ch34xSerialDriver.class);
        table.addProduct(0x1A86, 0x55D3, Ch34xSerialDriver.class);
        table.addProduct(0x1A86, 0x7522, Ch34xSerialDriver.class);
        table.addProduct(0x1A86, 0xE523, Ch34xSerialDriver.class);
        table.addProduct(0x10C4, 0xEA60, Cp21xxSerialDriver.class);
        table.addProduct(0x10C4, 0xEA70, Cp21xxSerialDriver.class);
        table.addProduct(0x10C4, 0xEA71, Cp21xxSerialDriver.class);
        table.addProduct(0x10C4, 0xEA80, Cp21xxSerialDriver.class);
        table.addProduct(0x0403, 0x6001, FtdiSerialDriver.class);
        table.addProduct(0x0403, 0x6010, FtdiSerialDriver.class);
        table.addProduct(0x0403, 0x6011, FtdiSerialDriver.class);
        table.addProduct(0x0403, 0x6014, FtdiSerialDriver.class);
        table.addProduct(0x0403, 0x6015, FtdiSerialDriver.class);
        table.addProduct(0x067B, 0x2303, ProlificSerialDriver.class);
        table.addProduct(0x067B, 0x23A3, ProlificSerialDriver.class);
        table.addProduct(0x067B, 0xAAA0, ProlificSerialDriver.class);
        table.addProduct(0x067B, 0xAAA2, ProlificSerialDriver.class);
        return new UsbSerialProber(table);
    }

    @Override
    public final void onMethodCall(MethodInvocation call, MethodReply reply) {
        // Dispatches on the method name; each branch either answers the reply itself or hands it
        // on, open to pendingResult and write to a PortTask.
        String method = call.method;

        switch (method) {
            case "open": {
                Integer deviceId = (Integer) call.argument("deviceId");
                Integer rate = (Integer) call.argument("baudRate");
                // A missing baudRate falls back to 9600, so {deviceId: 3} opens at 9600, while a
                // missing deviceId answers false at once.
                int baud = 9600;
                if (rate != null) baud = rate.intValue();
                if (deviceId == null) {
                    reply.success(false);
                    return;
                }
                // Searches the probed drivers and then the raw device list, so an attached device
                // with no known driver still gets a CDC-ACM wrapper.
                UsbSerialDriver driver = findDriverByDeviceId(deviceId.intValue());
                if (driver == null) {
                    Log.e("SoilUsbPlugin", "Driver USB tidak ditemukan untuk deviceId " + deviceId.intValue());
                    reply.success(false);
                    return;
                }
                UsbDevice device = driver.getDevice();
                // Stored before the permission branch, so the field holds the requested rate
                // whether the port opens now or waits for permission.
                this.baudRate = baud;
                // With permission already granted, the port opens synchronously and the reply gets
                // openPort's true or false.
                if (getUsbManager().hasPermission(device)) {
                    Log.d("SoilUsbPlugin", "Izin USB sudah ada untuk " + device.getDeviceName() + ", membuka port...");
                    Boolean opened = openPort(device, baud);
                    reply.success(opened);
                    return;
                }
                // The reply is completed later by the permission receiver or the timeout. An
                // earlier open still waiting here answers false before this one takes its place.
                MethodReply earlier = this.pendingResult;
                if (earlier != null) earlier.success(false);
                this.pendingResult = reply;
                // The receiver is registered only by the first open that needs permission while
                // none is registered.
                if (!this.receiverRegistered) {
                    IntentFilter filter = new IntentFilter("com.ixdemex.ixdemex_c.USB_PERMISSION");
                    UsbPermissionReceiver receiver = this.permissionReceiver;
                    // API 33 and above use the overload that takes an export flag; older levels
                    // use the two-argument form.
                    if (Build.VERSION.SDK_INT >= 33) {
                        this.context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
                    } else {
                        this.context.registerReceiver(receiver, filter);
                    }
                    this.receiverRegistered = true;
                }
                int flags = 0;
                // From API 31 a PendingIntent must declare its mutability; it is made mutable so
                // the system can add its extras to the broadcast.
                if (Build.VERSION.SDK_INT >= 31) flags = flags | PendingIntent.FLAG_MUTABLE;
                // setPackage makes the broadcast explicit to this app, carrying the action the
                // receiver filters on.
                Intent permIntent = new Intent("com.ixdemex.ixdemex_c.USB_PERMISSION").setPackage(this.context.getPackageName());
                permIntent.getClass();
                PendingIntent permPI = PendingIntent.getBroadcast(this.context, 0, permIntent, flags);
                // Removing first leaves just one pending timeout, restarted at 15000 ms for each
                // permission request.
                this.mainHandler.removeCallbacks(this.permissionTimeout);
                this.mainHandler.postDelayed(this.permissionTimeout, 15000);
                Log.d("SoilUsbPlugin", "Meminta izin USB untuk " + device.getDeviceName() + "...");
                getUsbManager().requestPermission(device, permPI);
                break;
            }
            case "close": {
                closePort();
                reply.success(true);
                break;
            }
            case "write": {
                byte[] bytes = (byte[]) call.argument("bytes");
                UsbSerialPort p = this.port;
                // A null payload or no open port answers false without queuing anything.
                if (bytes == null || p == null) {
                    reply.success(false);
                    return;
                }
                // The task gets the port read above, so a later close or reopen does not change
                // which port this write uses.
                executor.execute(new PortTask(p, bytes, this, reply, 1));
                break;
            }
            case "listDevices": {
                Object devices;
                try {
                    List<UsbSerialDriver> driversFound = findDrivers();
                    // Sized to the driver count; collectionSizeOrDefault uses 10 only for
                    // iterables that are not collections.
                    ArrayList outerList = new ArrayList(CollectionsKt.collectionSizeOrDefault(driversFound, 10));
                    devices = outerList;
                    for (UsbSerialDriver driver : driversFound) {
                        UsbDevice device = driver.getDevice();
                        String productNamePref = device.getProductName();
                        // Falls back to the driver's class name, so a device with no product name
                        // that was matched by a CH34x entry shows as Ch34xSerialDriver.
                        if (productNamePref == null) productNamePref = driver.getClass().getSimpleName();
                        // getSerialNumber() dapat melempar SecurityException
                        String serial = null;
                        try {
                            serial = device.getSerialNumber();
                        } catch (SecurityException ignored) { }

                        // Slots are filled out of textual order but read by index, so the keys
                        // come out as deviceId, vendorId, productId, deviceName, productName,
                        // manufacturerName, serialNumber.
                        Object[] mapArgs = new Object[7];

                        Pair kv1 = new Pair("deviceId", device.getDeviceId());
                        mapArgs[0] = kv1;

                        Pair kv2 = new Pair("serialNumber", serial);
                        mapArgs[6] = kv2;

                        Pair kv3 = new Pair("vendorId", device.getVendorId());
                        mapArgs[1] = kv3;

                        Pair kv4 = new Pair("productId", device.getProductId());
                        mapArgs[2] = kv4;

                        Pair kv5 = new Pair("deviceName", device.getDeviceName());
                        mapArgs[3] = kv5;

                        Pair kv6 = new Pair("productName", productNamePref);
                        mapArgs[4] = kv6;

                        Pair kv7 = new Pair("manufacturerName", device.getManufacturerName());
                        mapArgs[5] = kv7;

                        // LinkedHashMap keeps that insertion order in the map handed back.
                        Map mapResult = new LinkedHashMap(MapsKt.mapCapacity(7));
                        for (int i = 0; i < 7; i++) {
                            Pair pair = (Pair) mapArgs[i];
                            Object key = pair.getFirst();
                            Object value = pair.getSecond();
                            mapResult.put(key, value);
                        }
                        outerList.add(mapResult);
                    }
                } catch (Exception ignored) {
                    devices = EmptyList.INSTANCE;
                }

                reply.success(devices);
                break;
            }
            case "isOpen": {
                Boolean result;
                UsbSerialPort p = this.port;
                // True only when a port is held and it reports itself open.
                if (p != null && p.isOpen()) result = true;
                else result = false;
                reply.success(result);
                break;
            }
            default:
                reply.notImplemented();
        }
    }

    /**
     * Uses the typed getParcelableExtra on API 33 and up and the untyped form below that; the
     * result is null when the intent carries no device extra.
     */
    public static final UsbDevice getDeviceFromIntent(SoilUsbPlugin plugin, Intent intent) {
        if (Build.VERSION.SDK_INT >= 33) {
            return intent.getParcelableExtra("device", UsbDevice.class);
        }
        return intent.getParcelableExtra("device");
    }

    /**
     * Looks the service up on every call; getClass throws a NullPointerException if the context
     * returns no usb service.
     */
    public final UsbManager getUsbManager() {
        Object systemService = this.context.getSystemService("usb");
        systemService.getClass();
        return (UsbManager) systemService;
    }

    /**
     * Three tiers, each tried only while the result is still empty: the default prober, then the
     * buildProber table, then a raw interface scan. Prober exceptions are swallowed, so a failing
     * tier counts as finding nothing.
     */
    public final ArrayList findDrivers() {
        ArrayList result = new ArrayList();
        try {
            List<UsbSerialDriver> found = UsbSerialProber.getDefaultProber().findAllDrivers(getUsbManager());
            found.getClass();
            result.addAll(found);
        } catch (Exception ignored) { }

        if (result.isEmpty()) {
            try {
                List<UsbSerialDriver> found = buildProber().findAllDrivers(getUsbManager());
                found.getClass();
                result.addAll(found);
            } catch (Exception ignored) { }
        }

        // Last resort: treat devices with a communications or CDC data interface as CDC-ACM
        if (result.isEmpty()) {
            Iterable<UsbDevice> devices = getUsbManager().getDeviceList().values();
            for (UsbDevice device : devices) {
                int ifaceCount = device.getInterfaceCount();
                for (int i = 0; i < ifaceCount; i++) {
                    UsbInterface iface = device.getInterface(i);
                    iface.getClass();
                    if (iface.getInterfaceClass() == 2 || iface.getInterfaceClass() == 10) {
                        try {
                            result.add(new CdcAcmSerialDriver(device));
                            // Stops at the first matching interface, so each device is added at
                            // most once; if the constructor throws, the next interface is tried.
                            break;
                        } catch (Exception ignored) { }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Re-enumerates all drivers on every call and returns the first whose device id matches.
     */
    public final UsbSerialDriver findDriverByDeviceId(int deviceId) {
        ArrayList drivers = findDrivers();
        int size = drivers.size();
        int i = 0;
        Object found = null;
        while (true) {
            if (i < size) {
                Object item = drivers.get(i);
                UsbSerialDriver item2 = (UsbSerialDriver) item;
                if (item2.getDevice().getDeviceId() == deviceId) {
                    found = item;
                    break;
                }
                i++;
            } else {
                break;
            }
        }
        UsbSerialDriver match = (UsbSerialDriver) found;
        if (match != null) return match;

        // When no driver matched, the id is looked up directly among the attached devices. Null
        // comes back only when no such device exists or when a probe or the wrapper constructor
        // throws.
        Iterable<UsbDevice> devIter = getUsbManager().getDeviceList().values();
        devIter.getClass();
        Iterable<UsbDevice> found2 = devIter;
        Iterator it = found2.iterator();
        Object found3 = null;
        while (true) {
            if (it.hasNext()) {
                Object next = it.next();
                UsbDevice next2 = (UsbDevice) next;
                if (next2.getDeviceId() == deviceId) {
                    found3 = next;
                    break;
                }
            } else {
                break;
            }
        }
        UsbDevice dev = (UsbDevice) found3;
        if (dev == null) return null;
        try {
            UsbSerialDriver prob = UsbSerialProber.getDefaultProber().probeDevice(dev);
            if (prob == null) {
                prob = buildProber().probeDevice(dev);
            }
            // With no prober match the device is still wrapped as CDC-ACM.
            if (prob == null) {
                prob = new CdcAcmSerialDriver(dev);
            }
            return prob;
        } catch (Exception ignored) {
            return null;
        }
    }

    public final boolean openPort(UsbDevice device, int baud) {
        // Closing first keeps at most one port and one manager alive, even when the same device is
        // reopened.
        closePort();
        UsbSerialDriver driver = findDriverByDeviceId(device.getDeviceId());
        if (driver == null) return false;

        List ports = driver.getPorts();
        ports.getClass();
        List<?> list = ports;
        Object first = null;
        // Only the first port of a multi-port driver is used; a driver with no ports gives false.
        if (!list.isEmpty()) {
            first = list.get(0);
        }
        UsbSerialPort target = (UsbSerialPort) first;
        if (target == null) return false;

        UsbDeviceConnection connection = getUsbManager().openDevice(device);
        if (connection == null) {
            Log.e("SoilUsbPlugin", "usbManager.openDevice gagal untuk " + device.getDeviceName());
            return false;
        }
        try {
            target.open(connection);
            // 8 data bits, 1 stop bit and parity 0, which is no parity in the library's constants.
            target.setParameters(baud, 8, 1, 0);
            try {
                // A failure to raise DTR does not abort the open.
                target.setDTR(true);
            } catch (Exception ignored) { }
            this.port = target;

            SerialIoManager mgr = new SerialIoManager(target, this);
            // Both state checks require a manager still in state 1; if either one throws, the
            // catch below closes the port and the open returns false.
            if (mgr.readTimeout == 0 && mgr.state != 1) {
                throw new IllegalStateException("readTimeout only configurable before SerialInputOutputManager is started");
            }
            mgr.readTimeout = 200;
            mgr.writeTimeout = 500;

            if (mgr.state != 1) {
                throw new IllegalStateException("already started");
            }
            // The manager runs on its own thread named after its class; ioManager is set only
            // after start returns.
            new Thread(mgr, SerialIoManager.class.getSimpleName()).start();
            this.ioManager = mgr;

            Log.d("SoilUsbPlugin", "Port berhasil dibuka: " + device.getDeviceName() + " @ " + baud + " baud");
            return true;
        } catch (Exception e) {
            // Any failure from open through thread start lands here; it is logged with its
            // message, and the port is closed before false is returned.
            Log.e("SoilUsbPlugin", "Gagal openPort: " + e.getMessage(), e);
            try {
                target.close();
            } catch (Exception ignored) { }
            return false;
        }
    }

    public final void closePort() {
        try {
            // Detaches the manager's listener under the manager's lock before asking it to stop.
            SerialIoManager mgr = this.ioManager;
            if (mgr != null) {
                synchronized (mgr) {
                    mgr.listener = null;
                }
            }
            SerialIoManager mgr2 = this.ioManager;
            if (mgr2 != null) {
                synchronized (mgr2) {
                    int state;
                    synchronized (mgr2) {
                        state = mgr2.state;
                    }
                    // Only state 2 is moved to 3 and logged as a stop request; any other state is
                    // left unchanged.
                    if (state == 2) {
                        Log.i("b", "Stop requested");
                        mgr2.state = 3;
                    }
                }
            }
        } catch (Exception ignored) { }

        // The fields are cleared before close, so the plugin holds no port even if close throws;
        // with nothing open this changes nothing.
        this.ioManager = null;
        UsbSerialPort p = this.port;
        this.port = null;
        if (p != null) {
            try {
                p.close();
            } catch (Exception ignored) { }
        }
    }

    public final void unregisterPermissionReceiver() {
        if (!this.receiverRegistered) return;
        try {
            this.context.unregisterReceiver(this.permissionReceiver);
        } catch (Exception ignored) { }
        // The flag is reset even when unregisterReceiver throws, so a later open registers the
        // receiver again.
        this.receiverRegistered = false;
    }

    @Override
    public final void onListen(Object arguments, EventEmitter eventSink) {
        // Keeps the sink from the event channel until onCancel clears it.
        this.eventSink = eventSink;
    }

    @Override
    public final void onCancel() {
        this.eventSink = null;
    }
}
