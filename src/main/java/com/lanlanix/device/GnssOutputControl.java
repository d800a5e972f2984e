/*
 * Declares controls for a GNSS receiver's output: switching NMEA sentence types, starting and
 * stopping RTCM output at an interval, setting the output interval, and registering a listener for
 * raw location data bytes.
 */
package com.lanlanix.device;

import android.location.Location;

import com.lanlanix.device.device.DeviceInterval;

import kotlin.jvm.functions.Function1;

public interface GnssOutputControl {

    // NMEA句子开关
    void setNMEAEnable (NMEA type, boolean isEnable);

    // 打开RTCM输出数据
    void openRTCM(RTCM[] types, RTCMInterval interval);

    // 关闭RTCM输出数据
    void closeRTCM();

    // 设置输出数据间隔
    void setInterval(DeviceInterval interval);

    // 接收定位数据
    void setLocationListener(Location location, Function1<byte[], kotlin.Unit> listener);
}
