package com.renrinix.arsdk.ardiscovery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.renrinix.arsdk.simulator.SimulatedAir;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the drone SDK's discovery. It knows the product ids and names, and finds the
 * simulated devices in-process: those the phone reaches (the remote controller on the USB cable).
 * Only products declared with setSupportedProducts are reported. Listeners are called on the main
 * thread, each for the devices of the application that started it.
 */
public class ARDiscoveryService {

    /** Told when the list of discovered devices changes. */
    public interface Listener {
        void onServicesDevicesListUpdated();
    }

    private static final Map<ARDISCOVERY_PRODUCT_ENUM, Integer> PRODUCT_IDS = new EnumMap<>(ARDISCOVERY_PRODUCT_ENUM.class);

    static {
        PRODUCT_IDS.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE, 0x0900);
        PRODUCT_IDS.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE, 0x0901);
        PRODUCT_IDS.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS, 0x0902);
        PRODUCT_IDS.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER, 0x0903);
        PRODUCT_IDS.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS_EVO_LIGHT, 0x0905);
        PRODUCT_IDS.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS_EVO_RACE, 0x0906);
        PRODUCT_IDS.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_LIGHT, 0x0907);
        PRODUCT_IDS.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_BRICK, 0x0909);
        PRODUCT_IDS.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_HYDROFOIL, 0x090a);
        PRODUCT_IDS.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_DELOS3, 0x090b);
        PRODUCT_IDS.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2, 0x090c);
        PRODUCT_IDS.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE, 0x090e);
        PRODUCT_IDS.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER_2, 0x090f);
        PRODUCT_IDS.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_WINGX, 0x0910);
        PRODUCT_IDS.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_TINOS, 0x0912);
        PRODUCT_IDS.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ANAFI4K, 0x0914);
        PRODUCT_IDS.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER_2P, 0x0915);
        PRODUCT_IDS.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_CHIMERA, 0x0916);
        PRODUCT_IDS.put(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER_NG, 0x0918);
    }

    private static final EnumSet<ARDISCOVERY_PRODUCT_ENUM> sSupportedProducts = EnumSet.allOf(ARDISCOVERY_PRODUCT_ENUM.class);
    /** Each listener follows the world of the application that started it. */
    private static final Map<Listener, SimulatedAir.Listener> sListeners = new ConcurrentHashMap<>();
    private static final Map<Listener, SimulatedAir> sAirs = new ConcurrentHashMap<>();

    public static void setSupportedProducts(EnumSet<ARDISCOVERY_PRODUCT_ENUM> products) {
        synchronized (sSupportedProducts) {
            sSupportedProducts.clear();
            sSupportedProducts.addAll(products);
        }
    }

    /**
     * @return the product with that id, or eARDISCOVERY_PRODUCT_UNKNOWN_ENUM_VALUE, never null
     */
    public static ARDISCOVERY_PRODUCT_ENUM getProductFromProductID(int productID) {
        for (Map.Entry<ARDISCOVERY_PRODUCT_ENUM, Integer> entry : PRODUCT_IDS.entrySet()) {
            if (entry.getValue() == productID) {
                return entry.getKey();
            }
        }
        return ARDISCOVERY_PRODUCT_ENUM.eARDISCOVERY_PRODUCT_UNKNOWN_ENUM_VALUE;
    }

    /**
     * @return the product id, or 0 for a value that names no product
     */
    public static int getProductID(ARDISCOVERY_PRODUCT_ENUM product) {
        Integer id = product != null ? PRODUCT_IDS.get(product) : null;
        return id != null ? id : 0;
    }

    /**
     * @return a readable name made from the enum name, e.g. "Js Evo Light"
     */
    public static String getProductName(ARDISCOVERY_PRODUCT_ENUM product) {
        String[] words = product.name().replace("ARDISCOVERY_PRODUCT_", "").toLowerCase(Locale.ROOT).split("_");
        StringBuilder name = new StringBuilder();
        for (String word : words) {
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }

    /**
     * Starts finding the devices that this application reaches. The listener is told at once, on
     * the main thread, then at each change.
     */
    public static void start(Context context, final Listener listener) {
        stop(listener);
        SimulatedAir air = SimulatedAir.getInstance(context);
        SimulatedAir.Listener airListener = new SimulatedAir.Listener() {
            @Override
            public void onReachableDevicesChanged() {
                listener.onServicesDevicesListUpdated();
            }
        };
        sListeners.put(listener, airListener);
        sAirs.put(listener, air);
        air.addListener(airListener);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sListeners.containsKey(listener)) {
                    listener.onServicesDevicesListUpdated();
                }
            }
        });
    }

    public static void stop(Listener listener) {
        SimulatedAir.Listener airListener = sListeners.remove(listener);
        SimulatedAir air = sAirs.remove(listener);
        if (airListener != null && air != null) {
            air.removeListener(airListener);
        }
    }

    /**
     * @return the supported devices that this application reaches now
     */
    public static List<ARDiscoveryDeviceService> getDeviceServicesArray(Context context) {
        List<ARDiscoveryDeviceService> services = new ArrayList<>();
        for (ARDiscoveryDeviceService service : SimulatedAir.getInstance(context).getReachableDevices()) {
            synchronized (sSupportedProducts) {
                if (sSupportedProducts.contains(getProductFromProductID(service.getProductID()))) {
                    services.add(service);
                }
            }
        }
        return services;
    }
}
