package com.brivaza.aidl;

// AIDLService -> screens: connection state and every frame read from the socket
interface IServiceCallback {
    void execute(String json);
    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString);
    void callback();
    void executeReadCallBack(byte cmd, in byte[] data, String json);
}
