package com.zennedor.earcamera.UI.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** One video datagram parsed (byte 1 frame, 2 count, 3 index, 4-5 direction, 6-7 slice length, slice from 8). */
public class DeviceJpegPackageDataModelTest {

    @Test
    public void shortLastPacketGivesItsSliceWithUnsignedFields() {
        byte[] datagram = new byte[8 + 300];
        datagram[0] = 0x66;
        datagram[1] = (byte) 200;             // frame number above 127
        datagram[2] = (byte) 130;             // packet count
        datagram[3] = (byte) 129;             // the last packet
        datagram[4] = 0x01;                   // direction 0x010E = 270
        datagram[5] = 0x0E;
        datagram[6] = 0x01;                   // slice length 0x012C = 300
        datagram[7] = 0x2C;
        DeviceJpegPackageDataModel packet = new DeviceJpegPackageDataModel(datagram);
        assertEquals(200, packet.frame_index);
        assertEquals(130, packet.package_count);
        assertEquals(129, packet.package_index);
        assertEquals(270.0, packet.image_direction_value, 0);
        assertSame(datagram, packet.image_upd_data);
        assertEquals(8, packet.image_data_offset);
        assertEquals(300, packet.image_data_length);
    }
}
