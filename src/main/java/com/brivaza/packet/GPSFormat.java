/*
 * Packs and unpacks the fixed 17-byte position record carried in packets, always little-endian
 * whatever order the surrounding buffer uses. toByte writes the fields in declaration order, and
 * fromByteBuffer reads them back in the same order.
 */
package com.brivaza.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * GPS record of a sent packet, 17 bytes little-endian: latitude(4) longtitude(4) speed(2)
 * degree(2) gpstime(4) valid(1). Coordinates are degrees x 1,000,000.
 */
public class GPSFormat {
	/**
	 * 4 + 4 + 2 + 2 + 4 + 1 = 17.
	 */
	static final int SIZE = 17;

	/**
	 * Degrees × 1,000,000: 37.5° is stored as 37500000.
	 */
	int latitude;
	int longtitude;
	short speed;
	short degree;
	int gpstime;
	byte valid;

	public GPSFormat() {
	}

	public byte[] toByte() {
		ByteBuffer buffer = ByteBuffer.allocate(SIZE);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(latitude);
		buffer.putInt(longtitude);
		buffer.putShort(speed);
		buffer.putShort(degree);
		buffer.putInt(gpstime);
		buffer.put(valid);
		return buffer.array();
	}

	/**
	 * Reads the 17 bytes at the buffer's position; the buffer's own byte order is not used.
	 */
	public void fromByteBuffer(ByteBuffer src) {
		byte[] b = new byte[SIZE];
		// Advances src by 17 bytes; with fewer than 17 remaining it throws
		// BufferUnderflowException and src is left unchanged.
		src.get(b);
		ByteBuffer buffer = ByteBuffer.wrap(b);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		latitude = buffer.getInt();
		longtitude = buffer.getInt();
		speed = buffer.getShort();
		degree = buffer.getShort();
		gpstime = buffer.getInt();
		valid = buffer.get();
	}

	public int getLatitude() {
		return latitude;
	}
	public void setLatitude(int latitude) {
		this.latitude = latitude;
	}
	public int getLongtitude() {
		return longtitude;
	}
	public void setLongtitude(int longtitude) {
		this.longtitude = longtitude;
	}
	public void setSpeed(short speed) {
		this.speed = speed;
	}
	public void setDegree(short degree) {
		this.degree = degree;
	}
}
