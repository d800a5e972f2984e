/*
 * Listener for two set-acknowledgement result codes and for five connection strings returned by a
 * get.
 */
package com.velvavio.rtk;

public interface ConfigDeviceInfoListener {
    public void onSetCorsParaAck(int result);
    public void onSetPhoneCorsParaAck(int result);
    public void onGetCorsParaSuccess(String host, String port, String username, String password, String moutPoint);
}
