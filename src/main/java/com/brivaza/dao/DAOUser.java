/*
 * Persists driver accounts in SQLite and tracks which one is logged in through the active column.
 * Static helpers look rows up through the DatabaseHelper DAO, change a field on the active row in
 * memory and write it back with update. Each helper catches SQLException, logs it, and returns
 * null or the in-memory row. Instance accessors are plain field access, and setters change only
 * the object until a DAO call stores it.
 */
package com.brivaza.dao;

import android.content.Context;

import com.brivaza.packet.data.EnumCarState;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import util.Logging;

/**
 * One row per login id; the row of the logged-in driver is the one row with active = true.
 * The static helpers work on that active row and return null when it is missing or the database
 * fails (they never throw a checked exception).
 */
@DatabaseTable(tableName = "DAOUser")
public class DAOUser {
    /** 센터 코드 "99" = 콜 서비스 회원이 아닌 기사 (FraDialogWaitZone과 같은 뜻) */
    private static final String CENTER_NOT_SERVICE_USER = "99";

    /**
     * Generated on create; update locates the row by this id, so only rows read from or created in
     * the database can be updated.
     */
    @DatabaseField(generatedId = true)
    private int id;
    /**
     * Login id that queryActivateUserByID matches on; the column is not declared unique.
     */
    @DatabaseField
    private int userId;
    @DatabaseField
    private int userPass;
    @DatabaseField
    private int driverId;
    @DatabaseField
    private String centerCode;
    @DatabaseField
    private boolean active;
    @DatabaseField
    private boolean autoLogin;
    @DatabaseField
    private byte code;
    /**
     * Holds an EnumCarState code written by queryUpdateCarState; 0 for a new row.
     */
    @DatabaseField
    private int carState;
    @DatabaseField
    private boolean badDriver;
    /**
     * Text column of unbounded length (LONG_STRING), not parsed here.
     */
    @DatabaseField(dataType = DataType.LONG_STRING)
    private String userProfileString;

    public DAOUser() {
        // ORMLite
    }

    /** A new, unsaved row (car state 0 = empty car). */
    public DAOUser(Context context) {
    }

    private static Dao<DAOUser, Integer> dao(Context context) throws SQLException {
        return DatabaseHelper.getHelper(context).getDaoUser();
    }

    /** The active (logged-in) row, or null. */
    public static DAOUser queryActivateUser(Context context) {
        try {
            // queryForFirst returns null when no row matches; with several active rows, the first
            // one the query yields wins.
            return dao(context).queryBuilder().where().eq("active", true).queryForFirst();
        } catch (SQLException e) {
            Logging.TraceLog(DAOUser.class, "queryActivateUser " + e.getMessage());
            return null;
        }
    }

    /** The row of this login id, or null. */
    public static DAOUser queryActivateUserByID(Context context, int userId) {
        try {
            // Matches userId only; the active flag is not checked, so a logged-out row is returned
            // too.
            return dao(context).queryBuilder().where().eq("userId", userId).queryForFirst();
        } catch (SQLException e) {
            Logging.TraceLog(DAOUser.class, "queryActivateUserByID " + e.getMessage());
            return null;
        }
    }

    /** Stores the car state on the active row and returns that row (null without one). */
    public static DAOUser queryUpdateCarState(Context context, EnumCarState state) {
        DAOUser user = queryActivateUser(context);
        if (user == null) return null;
        // Stored as the enum's code, an int.
        user.carState = state.getCode();
        return update(context, user);
    }

    /** Stores the suspended-driver flag (true = suspended) on the active row and returns it. */
    public static DAOUser queryUpdateDriveState(Context context, boolean badDriver) {
        DAOUser user = queryActivateUser(context);
        if (user == null) return null;
        user.badDriver = badDriver;
        return update(context, user);
    }

    private static DAOUser update(Context context, DAOUser user) {
        // Writes the whole row, not only the changed field.
        try {
            dao(context).update(user);
        } catch (SQLException e) {
            Logging.TraceLog(DAOUser.class, "update " + e.getMessage());
        }
        // Returned whether or not the write succeeded; a failure only shows in the log.
        return user;
    }

    /** A driver outside the call service: centre code "99". */
    public boolean isFreeDriver(Context context) {
        // trim lets padded values such as " 99 " match; null never matches.
        return centerCode != null && CENTER_NOT_SERVICE_USER.equals(centerCode.trim());
    }

    public int getId() {
        return id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getUserPass() {
        return userPass;
    }

    public void setUserPass(int userPass) {
        this.userPass = userPass;
    }

    public int getDriverId() {
        return driverId;
    }

    public void setDriverId(int driverId) {
        this.driverId = driverId;
    }

    public String getCenterCode() {
        return centerCode;
    }

    public void setCenterCode(String centerCode) {
        this.centerCode = centerCode;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public void setCode(byte code) {
        this.code = code;
    }

    public int getCarState() {
        return carState;
    }

    public boolean isBadDriver() {
        return badDriver;
    }

    public void setBadDriver(boolean badDriver) {
        this.badDriver = badDriver;
    }

    public String getUserProfileString() {
        return userProfileString;
    }

    public void setUserProfileString(String userProfileString) {
        this.userProfileString = userProfileString;
    }
}
