package com.pelledor.alade.model2;

public class BluetoothStateEvent {
    private static BluetoothStateEvent instance;
    private static boolean enabled;

    private BluetoothStateEvent() {}

    /**
     * Every call overwrites the static flag, so all holders of the instance see the latest value.
     */
    public static BluetoothStateEvent obtain(boolean enabled) {
        if (instance == null)
            instance = new BluetoothStateEvent();
        BluetoothStateEvent.enabled = enabled;
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

}
