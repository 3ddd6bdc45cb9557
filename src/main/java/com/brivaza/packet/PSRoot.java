/*
 * Holds one outgoing status report and fills it from the device on demand. The report carries the
 * driver id, the device number and its byte length, a record count, one GPS record, the car state
 * and a six-byte report time. composePacketByOder gathers these values from the device number
 * lookup, the active DAOUser and GPSManager, but it produces no bytes.
 * composePacketByOderByStringCarState runs it, overrides the car state and hands the object to
 * PacketBuilder, which reads the fields in the order the given PKService lists them.
 */
package com.brivaza.packet;

import android.content.Context;
import android.log.Log;

import com.brivaza.aidl.IRemoteService;
import com.brivaza.aidl.service.GPSManager;
import com.brivaza.aidl.utils.GeoPoint;
import com.brivaza.aidl.utils.GeoTrans;
import com.brivaza.dao.DAOUser;
import com.brivaza.packet.data.EnumCarState;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.HashMap;

import util.Logging;
import util.UTILString;

/**
 * PacketBuilder looks up each PK field by name in a Gson tree of this object, so the Java field
 * names act as packet keys; renaming one means that field is no longer sized or written.
 */
public class PSRoot extends PKRoot {
	int driverId =0;
	String cdmanumber;
	/**
	 * Must equal the byte length of cdmanumber, but the two setters are separate. Whoever changes
	 * the number must update this too, as the constructor and composePacketByOder do.
	 */
	short sizeofcdma;
	byte gpscnt = 0;
	GPSFormat gpsformat;			// GPS 정보
	/**
	 * composePacketByOder writes into this array by index, so any array given to setReporttime
	 * needs at least six entries.
	 */
	byte[] reporttime = {0,0,0,0,0,0};		// 메시지 발생시간 년, 월, 일, 시, 분, 초
	byte carstate = 0;

	public PSRoot() {
        setOrderCode(getOrderCode());

        //드라이버 아이디 초기 전송
        setDriverId(0);

        //씨디엠에이 넘버
        setCdmanumber( "0000000000" );
        setSizeofcdma( (short)getCdmanumber().getBytes().length );

        //레코드수
        setGpscnt((byte) 1);

        //gps
        setGpsformat( new GPSFormat() );
	}
	// DRIVER ID
	public int getDriverId() {
		return driverId;
	}
	public void setDriverId(int driverId) {
		this.driverId = driverId;
	}
	// CDMA Number length
	public short getSizeofcdma() {
		return sizeofcdma;
	}
	public void setSizeofcdma(short sizeofcdma) {
		this.sizeofcdma = sizeofcdma;
	}
	// CDMA Number
	public String getCdmanumber() {
		return cdmanumber;
	}
	public void setCdmanumber(String cdmanumber) {
		this.cdmanumber = cdmanumber;
	}
	// GPS 개수
	public byte getGpscnt() {
		return gpscnt;
	}
	public void setGpscnt(byte gpscnt) {
		this.gpscnt = gpscnt;
	}
	// GPS 정보
	public GPSFormat getGpsformat() {
		return gpsformat;
	}
	public void setGpsformat(GPSFormat gpsformat) {
		this.gpsformat = gpsformat;
	}
	// 메시지 보내는 시간
	public byte[] getReporttime() {
		return reporttime;
	}
	public void setReporttime(byte[] reporttime) {
		this.reporttime = reporttime;
	}


    @Override
    public PK[] definePacketOrder() {
        return new PK[0];
    }

    @Override
    public byte setCommandCode() {
        return 0;
    }

    public void setPacketElementStrong() {
    }

	/**
	 * paramData is never read, so null is accepted; composePacketByOderByStringCarState passes
	 * null.
	 */
	@Override
	public byte[] composePacketByOder(Context context, HashMap<String, Object> paramData )
	{
            setOrderCode(getOrderCode());

            //드라이버 아이디 초기 전송
            setDriverId(0);

            //씨디엠에이 넘버
            try{
                // If the lookup itself throws, neither the number nor its length changes.
                setCdmanumber( UTILString.getDeviceCDMANumber(context) );
                setSizeofcdma( (short)getCdmanumber().getBytes().length );
            }catch(Exception e){
                Log.log(getClass()," CDMa number err "+e.getMessage());
            }

            GPSManager gpsService =	 GPSManager.newInstance(context);

            //레코드수
            try{
                setGpscnt((byte) 1);
                // With no active user, or if the query throws, the driver id stays 0 and the car
                // state keeps its previous value.
                DAOUser user = DAOUser.queryActivateUser(context);
                if( user != null){
                    setDriverId( user.getDriverId() );
                    // The cast keeps only the low 8 bits, so a state of 300 would be sent as 44.
                    setCarstate( (byte)user.getCarState() );

                    Log.log(getClass(), "..user getDriverId: "+user.getDriverId() );
                    Log.log(getClass(), "..user carState: "+user.getCarState() );

                    int carState = user.getCarState();
                    for( EnumCarState csCode : EnumCarState.values() )
                    {
                        if(  csCode.getCode() == carState){
                            Log.log(getClass(), "..0x31 차량상태 "+csCode.getState() +"\t"+csCode.toString());
                        }
                    }
                }
            }catch(Exception e){
                Logging.TraceLog(getClass(), "..### err "+e.getMessage() );
            }

            //GPS 정보
            double latitude = 0, longitude = 0 ;
            gpsService.getLocation();

            latitude = gpsService.getLatitude();
            longitude = gpsService.getLongitude();

            // Degrees are scaled to millionths and truncated toward zero, so 37.5 becomes 37500000
            // and -122.25 becomes -122250000.
            getGpsformat().setLatitude((int)( latitude * 1000000 ));//LATITUDE
            getGpsformat().setLongtitude((int)( longitude * 1000000 )); //LONGTITUDE
            getGpsformat().setSpeed( gpsService.getSpeed());
            getGpsformat().setDegree(gpsService.getDegree());

            Log.log(getClass(), "%%%!!! gpsTime "+gpsService.getGPSTime() );

            // 좌표 변환 (결과는 사용하지 않음)
            GeoPoint point, converted;
            point = new GeoPoint(longitude, latitude);
            converted = GeoTrans.convert(GeoTrans.GEO, GeoTrans.TM, point);

            point = new GeoPoint(longitude, latitude);
            converted = GeoTrans.convert(GeoTrans.GEO, GeoTrans.TM, point);

            Log.log(getClass(), "SEND : gpsformat="+getGpsformat().getLongtitude()+", yGeo="+getGpsformat().getLatitude()  );
            Calendar cal = Calendar.getInstance();
            // The year is stored minus 2000 so it fits in one byte. The month gets plus one
            // because Calendar numbers March as 2, and it is stored as 3.
            reporttime[0] = ((byte)(cal.get(Calendar.YEAR) - 2000));
            reporttime[1] = ((byte)( cal.get(Calendar.MONTH)+1 ));
            reporttime[2] = ((byte)(cal.get(Calendar.DAY_OF_MONTH)));
            reporttime[3] = ((byte)(cal.get(Calendar.HOUR_OF_DAY)));
            reporttime[4] = ((byte)(cal.get(Calendar.MINUTE)));
            reporttime[5] = ((byte)(cal.get(Calendar.SECOND)));

            // The fields are filled but no bytes are built here; callers that need the encoded
            // packet use composePacketByOderByStringCarState.
            return new byte[0];

	}
	@Override
	public String executeCallBack(Context cxt, IRemoteService rs, HashMap<String, Object> param) {
        Log.log(getClass(), "...executeCallBack ...");

		return null;
	}

    // 차량 상태
    public byte getCarstate() {
        return carstate;
    }
    public void setCarstate(byte carstate) {
        this.carstate = carstate;
    }
    // 차량 상태만 별도로 지정하여 패킷 생성
    public byte[] composePacketByOderByStringCarState( Context context, byte carStateCode, PKService pkService )
	{
        // Runs first so the car state read from the user record is then replaced by carStateCode;
        // swapping these two calls would lose the override.
        composePacketByOder(context, null);

        Log.log(getClass(), "0x31 0x13  composePacketByOderByStringCarState 상태값 강제로 변경  carStateCode "+carStateCode);
        setCarstate( carStateCode );

        try{
            String orderDdata = new Gson().toJson( this );
            Log.log(getClass(), "0x31 상태값 강제로 변경 후 데이타 "+orderDdata);
        }catch(Exception e){
            Logging.TraceLog(getClass(), " 0x31 0x31상태값 강제로 변경 후 데이타 오류 "+e.getMessage());
        }
        PacketBuilder pb = new PacketBuilder();
        // Stores the computed body size as dataLen before encoding, so the buffer matches the
        // fields just filled.
        return pb.fromObjectToPacketByteArrayWithSize( this , pkService);

	}
}
