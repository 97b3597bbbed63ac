/*
 * Validates and unpacks one 40-byte SIMTRACE v2 fragment given as hex. decode checks the 'V' 'T'
 * magic, version 2, size byte 40 and a CRC-16 over the first 38 bytes, then the constructor reads
 * little-endian fields and copies the payload. csv flattens the result into one line.
 */
package com.syvania.apduexplorer;

import java.util.Arrays;
import java.util.Locale;

/** SIMTRACE v2 40-byte APDU fragment decoder. */
public final class SimtraceV2Frame {
    public static final int SIZE = 40;
    public final int session, seq, apdu, direction, flags, offset, total;
    public final byte[] data;

    private SimtraceV2Frame(byte[] f) {
        session=u16(f,4); seq=u16(f,6); apdu=u16(f,8); direction=f[10]&255; flags=f[11]&255;
        offset=u16(f,12); total=u16(f,14); int len=f[16]&255;
        // A payload of 1 to 21 bytes from index 17 ends by byte 37, before the CRC, and offset
        // plus length must fit within total.
        if(len==0||len>21||total==0||offset+len>total) throw new IllegalArgumentException("Fragment length or offset overflow");
        data=Arrays.copyOfRange(f,17,17+len);
    }
    private static int u16(byte[] b,int p){return (b[p]&255)|((b[p+1]&255)<<8);}
    private static int crc(byte[] b,int n){int c=0xffff;for(int i=0;i<n;i++){c^=(b[i]&255)<<8;for(int j=0;j<8;j++)c=((c&0x8000)!=0?(c<<1)^0x1021:c<<1)&65535;}return c;}
    public static SimtraceV2Frame decode(String hex){byte[] f=Hex.decode(hex);if(f.length!=SIZE||f[0]!='V'||f[1]!='T'||f[2]!=2||f[3]!=SIZE||u16(f,38)!=crc(f,38))throw new IllegalArgumentException("VT v2 magic, length or CRC mismatch");if(u16(f,4)==0||u16(f,6)==0||u16(f,8)==0||(f[10]!=1&&f[10]!=2&&f[10]!=3))throw new IllegalArgumentException("Invalid SIMTRACE frame identity/direction");return new SimtraceV2Frame(f);}    public String csv(){return String.format(Locale.ROOT,"%d,%d,%d,%d,%d,%d,%d,%d,%s",session,seq,apdu,direction,flags,offset,total,data.length,Hex.encode(data));}
}
