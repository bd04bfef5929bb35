package com.example.android.BluetoothConnect;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
