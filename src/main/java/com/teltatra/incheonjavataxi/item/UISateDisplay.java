/*
 * Each constant stores its car state, a free-driver flag and a Disp built once in the constructor.
 * Constants come in pairs, one per flag value, so a given state and flag select exactly one row.
 * Several states share a colour resource; for example, state_color_driving is used by ONDRIVE,
 * ONDRIVE_ADD and ONDRIVE_ALLOCCAR. The colour alone therefore does not identify a state.
 */
package com.teltatra.incheonjavataxi.item;

import com.brivaza.packet.data.EnumCarState;
import com.teltatra.incheonjavataxi.R;

/**
 * How the main screen shows a car state: one row for every EnumCarState code and each value of
 * the free-driver flag, except CAR_STATE_DEFAULT (an unknown server code finds no row). The first text's colour is the colour of the state label; a free-driver
 * row adds a "(자유)" mark after the label.
 */
public enum UISateDisplay {
     /**
      * Within each pair, the false row comes first and the true row second, both with the same
      * label and colour.
      */
     TMPCAR(EnumCarState.CAR_STATE_TMPCAR, false, "빈차", R.color.state_color_empty)
    ,TMPCAR_FREE(EnumCarState.CAR_STATE_TMPCAR, true, "빈차", R.color.state_color_empty)
    ,ONDRIVE(EnumCarState.CAR_STATE_ONDRIVE, false, "주행", R.color.state_color_driving)
    ,ONDRIVE_FREE(EnumCarState.CAR_STATE_ONDRIVE, true, "주행", R.color.state_color_driving)
    ,REGISTRATE(EnumCarState.CAR_REGISTRATE, false, "예약", R.color.state_color_reserve)
    ,REGISTRATE_FREE(EnumCarState.CAR_REGISTRATE, true, "예약", R.color.state_color_reserve)
    ,WAIT(EnumCarState.CAR_WAIT, false, "대기", R.color.state_color_wait)
    ,WAIT_FREE(EnumCarState.CAR_WAIT, true, "대기", R.color.state_color_wait)
    ,WAIT_LOAD(EnumCarState.CAR_WAIT_LOAD, false, "승차대기", R.color.state_color_wait_load)
    ,WAIT_LOAD_FREE(EnumCarState.CAR_WAIT_LOAD, true, "승차대기", R.color.state_color_wait_load)
    ,EMERGENCY(EnumCarState.CAR_EMERGENCY, false, "긴급", R.color.state_color_emergency)
    ,EMERGENCY_FREE(EnumCarState.CAR_EMERGENCY, true, "긴급", R.color.state_color_emergency)
    ,BREAK(EnumCarState.CAR_BREAK, false, "휴식", R.color.state_color_break)
    ,BREAK_FREE(EnumCarState.CAR_BREAK, true, "휴식", R.color.state_color_break)
    ,STARTOFF(EnumCarState.CAR_STARTOFF, false, "시동오프", R.color.state_color_startoff)
    ,STARTOFF_FREE(EnumCarState.CAR_STARTOFF, true, "시동오프", R.color.state_color_startoff)
    ,HOLYDAY(EnumCarState.CAR_HOLYDAY, false, "휴무", R.color.state_color_holiday)
    ,HOLYDAY_FREE(EnumCarState.CAR_HOLYDAY, true, "휴무", R.color.state_color_holiday)
    ,LOGOFF(EnumCarState.CAR_LOGOFF, false, "로그오프", R.color.state_color_logoff)
    ,LOGOFF_FREE(EnumCarState.CAR_LOGOFF, true, "로그오프", R.color.state_color_logoff)
    ,PRIVATEREG(EnumCarState.CAR_PRIVATEREG, false, "개인예약", R.color.state_color_reserve)
    ,PRIVATEREG_FREE(EnumCarState.CAR_PRIVATEREG, true, "개인예약", R.color.state_color_reserve)
    ,ONDRIVE_ADD(EnumCarState.CAR_ONDRIVE_ADD, false, "실차(할증)", R.color.state_color_driving)
    ,ONDRIVE_ADD_FREE(EnumCarState.CAR_ONDRIVE_ADD, true, "실차(할증)", R.color.state_color_driving)
    ,EMPY_REAL(EnumCarState.CAR_EMPY_REAL, false, "실공차", R.color.state_color_empty)
    ,EMPY_REAL_FREE(EnumCarState.CAR_EMPY_REAL, true, "실공차", R.color.state_color_empty)
    ,ONDRIVE_ALLOCCAR(EnumCarState.CAR_STATE_ONDRIVE_ALLOCCAR, false, "실차(배차)", R.color.state_color_driving)
    ,ONDRIVE_ALLOCCAR_FREE(EnumCarState.CAR_STATE_ONDRIVE_ALLOCCAR, true, "실차(배차)", R.color.state_color_driving)
    ,BASDRIVERSTOP(EnumCarState.CAR_BASDRIVERSTOP, false, "정지", R.color.state_color_suspended)
    ,BASDRIVERSTOP_FREE(EnumCarState.CAR_BASDRIVERSTOP, true, "정지", R.color.state_color_suspended);

    /**
     * Each EnumCarState value appears in exactly two constants, which differ only in freeDriver.
     */
    private final EnumCarState carState;
    private final boolean freeDriver;
    /**
     * The Disp is built once, when the enum class is initialised, and is shared by every caller.
     */
    private final Disp displayA;

    UISateDisplay(EnumCarState carState, boolean freeDriver, String label, int colorRes) {
        this.carState = carState;
        this.freeDriver = freeDriver;
        // For example, REGISTRATE_FREE gets two pieces, "예약" and "(자유)", both in
        // state_color_reserve. REGISTRATE gets only "예약".
        if (freeDriver) {
            this.displayA = new Disp(new ItemCallColor(label, colorRes), new ItemCallColor("(자유)", colorRes));
        } else {
            this.displayA = new Disp(new ItemCallColor(label, colorRes));
        }
    }

    public EnumCarState getCarState() {
        return carState;
    }

    public boolean isFreeDriver() {
        return freeDriver;
    }

    public Disp getDisplayA() {
        return displayA;
    }

    /**
     * The coloured text pieces of one state display, in reading order.
     */
    public static class Disp {
        private final ItemCallColor[] texts;

        /**
         * The array holds one piece for a normal row and two for a free-driver row. Readers should
         * loop over its length rather than assume one size.
         */
        Disp(ItemCallColor... texts) {
            this.texts = texts;
        }

        /**
         * This returns the stored array itself, so every caller sees the same pieces.
         */
        public ItemCallColor[] getTexts() {
            return texts;
        }
    }
}
