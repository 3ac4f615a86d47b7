package com.dorrenex;

import android.app.Application;
import android.bluetooth.BluetoothGatt;

public class MyApplication extends Application {

    // 브레인 트레이닝 기기와의 연결 (BrainHomeDBActivity.onBackPressed 에서 끊는다)
    public BluetoothGatt mService;
}
