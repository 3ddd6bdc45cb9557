/*
 * Holds state that lives as long as the app process: static fields that screens and the service
 * read and write directly, plus pause and auto-login flags behind getters and setters on the
 * Application instance. Application.onCreate runs before any activity, service or receiver of the
 * process is created, so mLogFilePwd is already set when they run. When the process restarts, the
 * statics go back to their defaults: 30 seconds for cancleSec, step 0 and null texts.
 */
package com.teltatra.incheonjavataxi;

import android.app.Application;
import android.content.Context;

import java.io.File;

/**
 * Process-wide state shared by the screens and AIDLService (same process).
 */
public class MyApplication extends Application {
    /** 로그 파일 폴더, "/"로 끝난다 */
    public static String mLogFilePwd;
    /** 자동배차 취소 카운트다운(초), 0x11 응답으로 갱신 */
    public static int cancleSec = 30;
    /** 메인 화면의 현재 상태 표시 글자 */
    public static String mCarStae;
    /** 운행 단계: 0 승차 전, 2 주행, 3 하차 보고 */
    public static int mCallStep;

    /** 운행 종료(로그오프)로 멈춘 상태 */
    private boolean pPause;
    private boolean pause;
    /** 이 프로세스에서 자동 로그인을 이미 했음 */
    private boolean flagAutoLogin;

    @Override
    public void onCreate() {
        super.onCreate();
        File dir = getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable; falling back to the
        // internal files folder keeps the log path non-null.
        if (dir == null) dir = getFilesDir();
        mLogFilePwd = dir.getPath() + "/";
    }

    /**
     * Never returns null: both a missing versionName and a failed package lookup give "".
     */
    public static String getAppVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (Exception e) {
            return "";
        }
    }

    public boolean getPPause() {
        return pPause;
    }

    public void setPPause(boolean pPause) {
        this.pPause = pPause;
    }

    public boolean getPause() {
        return pause;
    }

    public void setPause(boolean pause) {
        this.pause = pause;
    }

    public boolean getflagAutoLogin() {
        return flagAutoLogin;
    }

    public void setflagAutoLogin(boolean flagAutoLogin) {
        this.flagAutoLogin = flagAutoLogin;
    }
}
