package com.prinevia.zips;

/**
 * CRC-16 (ARC: polynomial 0x8005 reflected, initial value from the caller) over a file read in
 * chunks; the result of one chunk is the start value of the next.
 */
class zCRC16 {

    static int crc16(byte[] buffer, int len, int crc) {
        for (int i = 0; i < len; i++) {
            crc ^= buffer[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc & 0xffff;
    }
}
