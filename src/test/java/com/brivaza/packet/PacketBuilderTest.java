/*
 * Encodes packets with PKCMD44 and PacketBuilder and decodes them back. The tests check the frame
 * header, byte order, the values taken from the device (line-1 number and GPS fix) and how a cut
 * frame decodes. Robolectric shadows supply the phone number and a simulated GPS location before
 * the login packet is built, because the decoded packet must carry them.
 */
package com.brivaza.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teltatra.incheonjavataxi.Harness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteOrder;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PacketBuilderTest {

    @After
    public void tearDown() {
        Harness.reset();
    }

    private static byte[] bytesOf(JsonObject json, String field) {
        // Gson reads a JSON array of numbers back into a byte[], the form in which byte fields
        // come out of toReceivePacketToObject.
        return new Gson().fromJson(json.get(field), byte[].class);
    }

    @Test
    public void loginPacketComesBackWithTheSameValues() {
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("01012345678");
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // The fix 37.4563 / 126.7052 is what the packet's gpsformat must carry, checked below as
        // degrees × 1,000,000.
        fix.setLatitude(37.4563);
        fix.setLongitude(126.7052);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(fix);

        PKCMD44 login = new PKCMD44();
        login.setGcmkey("gcmKey".getBytes());
        login.setSizeofgcm((short) login.getGcmkey().length);
        login.setUserid(1234);
        login.setUserpasswd(305419896);
        login.setCentercd("02".getBytes());
        byte[] packet = login.composePacketByOder(ctx, null);

        // Byte 4 holds the order code. It follows a 4-byte little-endian length that counts the
        // whole frame, header included.
        assertEquals(0x11, packet[4]);
        assertEquals(packet.length, PacketBuilder.byteToInt(Arrays.copyOf(packet, 4), ByteOrder.LITTLE_ENDIAN));
        // userpasswd 0x12345678 little-endian on the wire
        int at = packet.length - 2 - 4;
        assertArrayEquals(new byte[]{0x78, 0x56, 0x34, 0x12}, Arrays.copyOfRange(packet, at, at + 4));

        PacketBuilder pb = new PacketBuilder();
        // findEachCmdAtData reads the command from the frame and maps it to the PKService that
        // decodes it.
        PKService service = pb.findEachCmdAtData(packet, false);
        assertEquals(PKService.PK11REQ, service);
        JsonObject json = JsonParser.parseString(pb.toReceivePacketToObject(packet, service)).getAsJsonObject();
        assertEquals(0x11, json.get("orderCode").getAsInt());
        assertEquals(1234, json.get("userid").getAsInt());
        assertEquals(305419896, json.get("userpasswd").getAsInt());
        // driverId was never set, so it decodes as 0.
        assertEquals(0, json.get("driverId").getAsInt());
        // cdmanumber carries the line-1 number set on the TelephonyManager shadow.
        assertEquals("01012345678", new String(bytesOf(json, "cdmanumber")));
        assertEquals("gcmKey", new String(bytesOf(json, "gcmkey")));
        assertEquals("02", new String(bytesOf(json, "centercd")));
        JsonObject gps = json.getAsJsonObject("gpsformat");
        // Coordinates travel as degrees × 1,000,000 in an int: 37.4563 gives 37456300 and 126.7052
        // gives 126705200.
        assertEquals(37456300, gps.get("latitude").getAsInt());
        assertEquals(126705200, gps.get("longtitude").getAsInt());
    }

    @Test
    public void receivedTextNeedsItsLengthAndAShortPacketStopsDecoding() {
        PacketBuilder pb = new PacketBuilder();
        JsonObject reply = new JsonObject();
        reply.addProperty("result", 0);
        // In EUC-KR each Hangul syllable takes two bytes, so this message is 6 × 2 + 1 = 13 bytes,
        // the value written to sizeofmessage.
        byte[] message = "비밀번호 오류".getBytes(java.nio.charset.Charset.forName("EUC-KR"));
        reply.addProperty("sizeofmessage", message.length);
        reply.add("message", new Gson().toJsonTree(message));
        PKCMD44CB cb = new Gson().fromJson(reply, PKCMD44CB.class);
        // fromObjectToPacketByteArrayWithSize builds a whole frame from the callback object, the
        // reverse of toReceivePacketToObject.
        byte[] packet = pb.fromObjectToPacketByteArrayWithSize(cb, PKService.PK11CB);

        PKCMD44CB back = new Gson().fromJson(pb.toReceivePacketToObject(packet, pb.findEachCmdAtData(packet, true)), PKCMD44CB.class);
        assertEquals("비밀번호 오류", util.UTILString.getStringEUCKR(back.getMessage()));

        // a frame cut inside the text: the fields before it are still handed on, the text is not
        byte[] cut = Arrays.copyOf(packet, 12);
        // The service is passed directly here rather than looked up from the cut frame.
        PKCMD44CB partial = new Gson().fromJson(pb.toReceivePacketToObject(cut, PKService.PK11CB), PKCMD44CB.class);
        assertEquals(0, partial.getResult());
        assertNull(partial.getMessage());
    }
}
