package com.brivaza.aidl;

import com.brivaza.aidl.IServiceCallback;

// Screens -> AIDLService: control codes, callback registration and packets to write to the socket
interface IRemoteService {
    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString);
    void registerCB(IServiceCallback cb);
    void requestWithCallBack(String json, in byte[] data, IServiceCallback cb);
}
