/*
 * Saves each received order as a row holding its command byte, order JSON, dispatch number and
 * local receive time. insertCall builds the row and writes it through the shared DatabaseHelper
 * DAO. Failures are logged and swallowed, so callers cannot tell a lost row from a stored one.
 */
package com.brivaza.dao;

import android.content.Context;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import util.Logging;

/**
 * One received order (0xB8/0xB9) for the call history: command byte, order JSON, receive time.
 */
@DatabaseTable(tableName = "DAOCalls")
public class DAOCalls {
    /**
     * Assigned by the database on create, so a new row leaves it 0.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private byte code;
    @DatabaseField(dataType = DataType.LONG_STRING)
    private String cmdBody;
    /** receive time, epoch ms */
    @DatabaseField
    private long date;
    @DatabaseField(columnName = "allocIndex")
    private int allocIndex;

    public DAOCalls() {
        // ORMLite
    }

    public byte getCode() {
        return code;
    }

    public String getCmdBody() {
        return cmdBody;
    }

    public long getDate() {
        return date;
    }

    /** Stores one order, stamped with the current time. */
    public static void insertCall(Context context, byte code, String cmdBody, int allocIndex) {
        DAOCalls call = new DAOCalls();
        call.code = code;
        call.cmdBody = cmdBody;
        // Stamped here, at storing time, not taken from the packet.
        call.date = System.currentTimeMillis();
        call.allocIndex = allocIndex;
        try {
            DatabaseHelper.getHelper(context).getDaoCall().create(call);
        } catch (SQLException e) {
            Logging.TraceLog(DAOCalls.class, "insertCall " + e.getMessage());
        }
    }
}
