/*
 * Callbacks the receiver side makes on one consumer. onLocationChanged passes nothing, so the
 * listener has to fetch the new fix itself after it fires.
 */
package com.velvavio.rtk;

import java.util.List;

/**
 * Receives the receiver's data: a new position in the getters, each raw chunk, each GSV batch and
 * the link state (BluetoothService.STATE_*).
 */
public interface LocationListener {
    void onLocationChanged();

    void onRead(String msg);

    void onReceiveSatellite(List<SatelliteInfo> list);

    void onBluetoothConnStatusChange(int state);
}
