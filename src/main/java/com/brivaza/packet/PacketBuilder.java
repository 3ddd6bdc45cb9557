/*
 * Converts between packet objects and little-endian byte arrays, driven by a PKService whose
 * PKACKItem entries list PK fields by name, type and size. For sending, the object becomes a Gson
 * tree and fromObjectCalculateBodySize sums the byte sizes of the listed fields. That sum is
 * stored as the root's data length, and fromObjectToPacketByteArray writes the fields in list
 * order into a buffer of that capacity. For receiving, findEachCmdAtData picks the PKService from
 * the command byte, and toReceivePacketToObject reads the fields in the same order and returns
 * them as a JSON string. The conversion methods catch and log their errors, leaving partial or
 * null results.
 */
package com.brivaza.packet;

import android.log.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.Logging;

public class PacketBuilder {
	private static String TAG = "PacketBuilder";
	
	/**
	 * The array needs at least five bytes. Returns the first PKService whose command and callback
	 * flag both match, or null if none does.
	 */
	public PKService findEachCmdAtData( byte[] receiverbytes, boolean isCallback ){
		
		PKService r = null;
		// 명령 코드는 5번째 바이트
		byte cmd =  receiverbytes[ 4 ];
		for( PKService pks : PKService.values() ){
			if( pks.getCmd() == cmd && pks.isCb() == isCallback ){
                r = pks;
                break;
			}
		}
		return r;
	}
	/**
	 * Same search as findEachCmdAtData, with the command given directly.
	 */
	public PKService findEachCmdAtCode( byte ordercode, boolean isCallback ){
		
		PKService r = null;
		for( PKService pks : PKService.values() ){
			if( pks.getCmd() == ordercode && pks.isCb() == isCallback ){
                r = pks;
                break;
			}
		}
		return r;
	}
	
	/**
	 * OBJECT Byte Array Size 결정 
	 */
	public short fromObjectCalculateBodySize( Object root, PKService pkService )
	{
		// Counts bytes the way fromObjectToPacketByteArray writes them: each array element 1, a
		// string its encoded length, Byte 1, Short 2, Integer 4, GPSFormat GPSFormat.SIZE. Fields
		// that are absent or null add nothing. For example, a Byte, a Short, an Integer and a
		// ten-character ASCII string sum to 1+2+4+10 = 17.
		int bodySize = 0;
		JsonObject jsonObject = null;
		JsonElement jsonElement;
	    	
	    try{
	    	JsonElement jsonElementFromObject = new Gson().toJsonTree( root );
	    	jsonObject = jsonElementFromObject.getAsJsonObject();
	    }catch(Exception e ){
	    	Logging.TraceLog(getClass(),"######JSON eRR #" + e.getMessage());    	
	    }
    	// If jsonObject is null or any step throws, the sum stops where it is, and only the fields
    	// handled so far are counted.
    	try
    	{
	    	PK[] pks = null;
	    	PKACKItem[] pkis = pkService.getPkarray();
			for( PKACKItem item : pkis ){
				pks = item.getPacket();
				for( PK pk : pks){
					jsonElement = jsonObject.get( pk.getField() );
					if(jsonElement == null || jsonElement.isJsonNull() ) {
						continue;
					}
					if( pk.getType().equals( Byte[].class ) || pk.getType().equals( String.class ) )
					{
						if( jsonElement.isJsonArray() )
						{
							JsonArray ja =jsonElement.getAsJsonArray();
							for (int i = 0; i < ja.size(); i++) {
								bodySize ++;
								// Each step is cast to short, so a total past 32767 wraps to a
								// negative value.
								bodySize =  (short) bodySize;
								continue;
							}
						}
						else 
						{
							if(jsonElement.getAsString() == null ) continue;
							// Uses the same default-charset getBytes as the writer, so non-ASCII
							// text counts its encoded bytes, not its characters.
							bodySize += jsonElement.getAsString().getBytes().length;
							bodySize = (short)bodySize;
						}
						continue;
					}
					if ( pk.getType().equals( Byte.class ) ){
						bodySize =  bodySize + 1;
						bodySize = (short)bodySize;
						continue;
					}
					if ( pk.getType().equals( Short.class ) ){
						bodySize = bodySize + 2;
						bodySize = (short)bodySize;
						continue;
					}
					if ( pk.getType().equals( Integer.class ) ){
						bodySize = bodySize + 4;
						bodySize = (short)bodySize;
						continue;
					}
					if ( pk.getType().equals( GPSFormat.class ) )
					{
						bodySize =  bodySize + GPSFormat.SIZE;
						bodySize = (short)bodySize;
						continue;
					}					
				}
			}			
		}catch(Exception e){
			Logging.TraceLog(getClass(),"######" + "싸이즈 정하다 죽어보리네..젠장..이다. eRR #" + e.getMessage());    	
		}
		
	    Log.log(getClass(),"######DATASZIZE totalBodyLen #" + bodySize );

	    return (short)bodySize;
	}	

	/**
	 * Object Size 입력 후 Byte Array 추출 
	 */
	public byte[]fromObjectToPacketByteArrayWithSize( PKRoot root, PKService pkService )
	{
		short objectDataSize = fromObjectCalculateBodySize( root, pkService);
		// Must come before encoding because fromObjectToPacketByteArray allocates its buffer from
		// getDataLen.
		root.setDataLen(objectDataSize);
		return fromObjectToPacketByteArray(root, pkService);
	}
	/**
	 * Object를 BYTE ARRAY로 변환
	 */
	@SuppressWarnings("null")
	public byte[] fromObjectToPacketByteArray( Object root, PKService pkService )
	{
		// root must be a PKRoot; otherwise pkRoot stays null, the allocation below throws and null
		// is returned.
		PKRoot pkRoot = null;
		JsonObject jsonObject = null;
		JsonElement jsonElement = null;
	    byte[] byteArray = null;
	    	
	    try{
	    	if( root instanceof PKRoot ) pkRoot = (PKRoot)root;
	    	JsonElement jsonElementFromObject = new Gson().toJsonTree( root );
	    	jsonObject = jsonElementFromObject.getAsJsonObject();
            Logging.TraceLog(getClass(), "CODE:["+pkService.getCmd()+"] "+pkService.getUse());
            Logging.TraceLog(getClass(), "CODE:CLS["+pkService.getCls().getName() +"] ");
            Logging.TraceLog(getClass(), "DATA: "+new Gson().toJson( jsonObject ));
	    }catch(Exception e ){
	    	Logging.TraceLog(getClass(),"######JSON eRR #" + e.getMessage());
	    }
    	try
    	{
			// A field that no longer fits makes its put throw. That field is logged and skipped,
			// and later fields are still tried.
			ByteBuffer buffer  = ByteBuffer.allocateDirect(pkRoot.getDataLen());
	    	PK[] pks = null;
	    	PKACKItem[] pkis = pkService.getPkarray();
			for( PKACKItem item : pkis ){
				pks = item.getPacket();
				for( PK pk : pks){
					// A field missing from the JSON makes most branches throw and is skipped by
					// the inner catch; a missing String is skipped quietly.
					jsonElement = jsonObject.get( pk.getField() );
					try{
						if ( pk.getType().equals( Byte[].class ) )
						{
							JsonArray ja = jsonElement.getAsJsonArray();
							if( ja != null && ja.size() > 0 )
								for (int i = 0; i < ja.size(); i++) {
									buffer.put(ja.get(i).getAsByte());
								}
							continue;
						}
						if ( pk.getType().equals( String.class ) ) {
							if( jsonElement != null ){
								if(jsonElement.isJsonArray() ){
									JsonArray ja = jsonElement.getAsJsonArray();
									if( ja!=null && ja.size() > 0)
										for (int i = 0; i < ja.size(); i++) {
											buffer.put(ja.get(i).getAsByte());
										}
								} else if(jsonElement.getAsString() != null ){
									byte[] stringBytes = jsonElement.getAsString().getBytes();
									if(stringBytes!=null && stringBytes.length>0)
										buffer.put( stringBytes );
								} else {
									Log.log(getClass(),"\t is null");
								}
							}
							continue;
						}
						if ( pk.getType().equals( Byte.class ) ) {
							buffer.put(jsonElement.getAsByte());
							continue;
						}
						if ( pk.getType().equals( Short.class ) ) {
							// The buffer is big-endian, so writing the swapped value puts the low
							// byte first: 0x0102 goes out as 02 01.
							buffer.putShort(shortToByteOrder(jsonElement.getAsShort(), ByteOrder.LITTLE_ENDIAN) );
							continue;
						}
						if ( pk.getType().equals( Integer.class ) ) {
							buffer.putInt(intToByteOrder(jsonElement.getAsInt(), ByteOrder.LITTLE_ENDIAN) );
							continue;
						}
						if ( pk.getType().equals( GPSFormat.class ) ) {
							// The GPS record is rebuilt from its JSON and written with its own
							// toByte encoding.
							GPSFormat gpsFormat = new Gson().fromJson(jsonElement, GPSFormat.class);
							buffer.put(gpsFormat.toByte());
							continue;
						}
					}catch(Exception e){
						Logging.TraceLog(getClass(),"err  in for ..."+e.getMessage());
					}
				}
			}

			List<String> hexInputByteList = new ArrayList<String>();
			// After flip, the limit is the count of bytes actually written, which is below the
			// capacity when fields were skipped.
			buffer.flip();
			byteArray = new byte[buffer.limit()];
			for(int i = 0; i < buffer.limit(); i++) {
				byteArray[i] = buffer.get(i);

				String tmpHex =String.format("%02x ", buffer.get(i) & 0xff);
				hexInputByteList.add(tmpHex);
				// Any 0x7D byte except the last is only logged; the output is not changed.
				if( i < buffer.limit() - 1&&
						( tmpHex.trim().equalsIgnoreCase("7D" ) || 	tmpHex.trim().equalsIgnoreCase("7d") ) )
				{
						Logging.TraceLog(getClass(),"OMG 7D!!! :" + tmpHex + " i: " + i);
				}
			}
			buffer.compact();
			buffer.clear();

			Logging.TraceLog(getClass(),"HEX" + Arrays.toString(hexInputByteList.toArray()));
	    }catch(Exception e){
	    	Logging.TraceLog(getClass(),"ByteArray err" + e.getMessage());
	    }
		return byteArray;
	}	
	
	/**
	 * 받은 바이트 배열을  자바 개체로 변환하고, 
	 * 이를 JSON String으로 반환한다. 
	 * 
	 * Image DATA는 BASE64로 변환처리하지 않음.
	 */
	public String toReceivePacketToObject( byte[] receivePacket, PKService pkService )
	{
		String stringValue = null;
		try{
			
			Map<String, Object> result = new HashMap<String, Object>();
			
			// With a null pkService or class, nothing is parsed and the result is "{}".
			if ( pkService != null && pkService.getCls() != null ) {
			
	    	ByteBuffer buffer  = ByteBuffer.allocateDirect( receivePacket.length );
	    	buffer.put( receivePacket );
			buffer.flip();
	    	try{
		    	
	    		Log.log(getClass(), "pkService "+pkService);
				PKACKItem[] pkis = pkService.getPkarray();
				PK[] pks = null;
				
				// 직전에 읽은 Integer/Short 값이 다음 String 길이가 된다
		    	int size = 0;
							
		    	for( PKACKItem item : pkis ){
		    		pks = item.getPacket();
		    		for( PK pk : pks ){
			    		if( pk.getType().equals( Byte[].class )){
			    			// Fixed-size fields read exactly getSize bytes; a size of 0 consumes
			    			// nothing and adds no key. Either way the pending length is cleared.
			    			if( pk.getSize() > 0 ){
								byte[] fieldBytes = new byte[pk.getSize()];
								buffer.get( fieldBytes );						
			    				result.put(pk.getField(), fieldBytes);
			    			}
			    			size = 0;
			    			continue;
			    		}	
				    	if( pk.getType().equals( String.class ) )
					    {
					    	// A String with no pending length is left out of the map. For example,
					    	// bytes 05 00 in a Short field followed by a String field read the
					    	// next five bytes as that string.
					    	if( size > 0 ){
					    		if( size > buffer.remaining() ){
					    			// A length larger than the remaining bytes ends all parsing
					    			// through the catch below; fields read so far are kept.
					    			throw new BufferUnderflowException();
					    		}
					    		byte[] fieldBytes = new byte[size];
								buffer.get( fieldBytes );
								result.put(pk.getField(), fieldBytes );
					    	}
					    	size = 0;
					    	continue;
					    }		    	
			    		
			    		// A Byte leaves the pending length untouched, so a Short, then a Byte,
			    		// then a String still uses the Short as the string's length.
			    		if( pk.getType().equals( Byte.class )){
			    			byte b = buffer.get();
			    			result.put(pk.getField(), b);
			    			continue;
			    		}
				    	if( pk.getType().equals( Integer.class ) ){
							byte[] intBytes = new byte[4];
							buffer.get( intBytes );
							size = byteToInt( intBytes, ByteOrder.LITTLE_ENDIAN);
							result.put( pk.getField(), size );
							continue;			    		
				    	}	
				    	if( pk.getType().equals( Short.class ) ){
							byte[] shortBytes = new byte[2];
							buffer.get( shortBytes );
							size = byteToShort( shortBytes, ByteOrder.LITTLE_ENDIAN );
							// Stored as an int; a negative Short gives a length that the String
							// branch ignores.
							result.put( pk.getField(), size );
							continue;
				    	}
				    	if ( pk.getType().equals( GPSFormat.class ) ) {
				    		GPSFormat format = new GPSFormat();
				    		format.fromByteBuffer(buffer);
				    		result.put(pk.getField(), format );
				    		continue;
						}
			    	}
			    }
			}catch(Exception e ){
				Logging.TraceLog(getClass(),"### 받은데이타 개체로 만들기 오류 발생 byte to json string convert ERR "+e.getMessage());
			}
			}
			// Gson writes byte[] values as arrays of signed numbers, so bytes 0x41 0xFF become
			// [65,-1].
			stringValue = new Gson().toJson( result );
			Log.log(getClass(),"##############################################");
			Log.log(getClass(),"### pkService.getCls() "+pkService.getCls().getSimpleName() );
			Log.log(getClass(),"### DATA TO STRING "+stringValue);
			Log.log(getClass(),"### byte TO STRING "+ Arrays.toString( receivePacket ));
			Log.log(getClass(),"##############################################");
			
		}catch(Exception e ){
			Logging.TraceLog(getClass(),"### toReceivePacketToObjectbyte to json string convert ERR "+e.getMessage());
		}
		return stringValue;
	}
	/**
	 * b must hold exactly four bytes: fewer make getInt underflow and more make put overflow. With
	 * LITTLE_ENDIAN, 01 00 00 00 gives 1.
	 */
	public static int byteToInt(byte [] b, ByteOrder bo) {
	    ByteBuffer buffer = ByteBuffer.allocate(4);
	    buffer.order(bo);
	    buffer.put(b);
	    buffer.flip();
	    return  buffer.getInt();
	}	
	/**
	 * Same rule with exactly two bytes.
	 */
	public static short byteToShort(byte [] b, ByteOrder bo) {
	    ByteBuffer buffer = ByteBuffer.allocate(2);
	    buffer.order(bo);
	    buffer.put(b);
	    buffer.flip();
	    return  buffer.getShort();
	}	
	/**
	 * Writes the value big-endian, then rereads the same bytes in order bo. LITTLE_ENDIAN swaps
	 * the two bytes (0x0102 becomes 0x0201), and BIG_ENDIAN returns the value unchanged.
	 */
	public static short shortToByteOrder(short value, ByteOrder bo) {

        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.putShort(value);
        buffer.flip(); //need flip
        byte [] bb = new byte[2];
        buffer.get(bb);

        buffer.order( bo );

        buffer.flip(); //need flip
        buffer.position(0);
        buffer.put( bb);
        buffer.flip(); //need flip

        return buffer.getShort();

	}
	/**
	 * Same swap as shortToByteOrder for 4 bytes. For example, 0x01020304 becomes 0x04030201.
	 */
	public static int intToByteOrder(int value, ByteOrder bo) {
	    ByteBuffer buffer = ByteBuffer.allocate(4);
	    buffer.putInt(value);
        buffer.flip(); //need flip
        byte [] bb = new byte[4];
        buffer.get(bb);

        buffer.order( bo );

        buffer.flip(); //need flip
        buffer.position(0);
        buffer.put( bb);
        buffer.flip(); //need flip

	    return  buffer.getInt();
	}
}
