/*
 * Defines the car states. Each state carries a numeric code from -1 to 14, a Korean display label
 * and a schedule value. The constructor narrows the code to a byte, and the three getters return
 * the stored fields unchanged.
 */
package com.brivaza.packet.data;

public enum EnumCarState {
     CAR_STATE_DEFAULT (-1,"서버오류",60)
    ,CAR_STATE_TMPCAR (0,"빈차",60)
    ,CAR_STATE_ONDRIVE (1,"주행",180)
    ,CAR_REGISTRATE (2,"예약",60)
    ,CAR_WAIT (3,"대기",60)
    ,CAR_WAIT_LOAD (4,"승차대기",180)
    ,CAR_EMERGENCY (5,"긴급",0)
    ,CAR_BREAK (6,"휴식", 60)
    ,CAR_STARTOFF(7,"시동오프",60)
    ,CAR_HOLYDAY (8,"휴무", 60)
    ,CAR_LOGOFF (9,"로그오프",60)
    ,CAR_PRIVATEREG(10,"개인예약,0",0)
    ,CAR_ONDRIVE_ADD(11,"실차(할증)",0)
    ,CAR_EMPY_REAL (12, "실공차",180)
    ,CAR_STATE_ONDRIVE_ALLOCCAR (13, "실차(배차)",180)
    ,CAR_BASDRIVERSTOP(14, "정지",180);
    /**
     * Stored as a byte; every code here, including -1, fits without change.
     */
    byte code;
    int schedule;
    String state;
    EnumCarState(int code, String msg, int schedule){this.code =(byte) code; this.schedule = schedule; this.state =msg;}
    public byte getCode() { return this.code;}
    public String getState() { return this.state;}
    public int getSchedule() {return  this.schedule ;}
}
