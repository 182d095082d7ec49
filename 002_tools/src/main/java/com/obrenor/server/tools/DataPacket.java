package com.obrenor.server.tools;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * DataPacket class is used to store a status value and a NVRepository which
 * is used to storage many NameValuePairs.
 */
public class DataPacket {

    // method to turn an int into 4 bytes
    static void int2bytes(final int n, final byte[] buf) {
        buf[3] = (byte) (0xFF & n);
        buf[2] = (byte) ((0xFF00 & n) >> 8);
        buf[1] = (byte) ((0xFF0000 & n) >> 16);
        buf[0] = (byte) ((~0xFFFFFF & n) >> 24);
    }

    // method to turn a byte array into an int
    static int bytes2int(final byte[] b) {
        int s = 0;
        s = s << 8 | b[0] & 0xFF;
        s = s << 8 | b[1] & 0xFF;
        s = s << 8 | b[2] & 0xFF;
        s = s << 8 | b[3] & 0xFF;
        return s;
    }
    /**
     * use to store the status
     */
    private int m_status;
    /**
     * use to storage all of the NameValuePairs
     */
    private NVRepository m_anvp = new NVRepository();

    /**
     * set the status
     */
    public void setStatus(final int s) {
        m_status = s;
    }

    /**
     * get the status
     */
    public int getStatus() {
        return m_status;
    }

    /**
     * get the NVRepository
     */
    public NVRepository getNVRepository() {
        return m_anvp;
    }

    /**
     * format the DataPacket object into a string
     */
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("Status: ").
                append(Integer.toHexString(m_status).toUpperCase()).append("\n");
        int iFirst, iLast;
        iFirst = 0;
        iLast = m_anvp.size();
        if (iLast > 0) {
            for (int i = iFirst; i < iLast; i++) {
                sb.append(m_anvp.elementAt(i).toString()).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * pack the DataPacket and write it into an output stream
     * return the size of the whole package
     */
    public int serialize(final OutputStream os) throws IOException {
        final int nTotal = 4 + m_anvp.getSize();

        byte[] buf = new byte[4];
        int2bytes(nTotal, buf);
        os.write(buf);
        NameValuePair.short2bytes(m_status, buf);
        os.write(buf, 0, 2);
        NameValuePair.short2bytes(m_anvp.size(), buf);
        os.write(buf, 0, 2);

        int iLast = m_anvp.size();
        for (int i = 0; i < iLast; i++) {
            NameValuePair nvp = m_anvp.elementAt(i);
            nvp.serialize(os);
        }

        return nTotal;
    }

    /**
     * read a DataPacket object from an input stream
     * return null if the announced packet size is too large or smaller than its header
     */
    public static DataPacket getInstance(final InputStream is)
            throws IOException, EOFException {
        final DataPacket dp = new DataPacket();

        byte[] buf = new byte[8192];
        int nTotal;

        NameValuePair.read(is, buf, 0, 4);
        nTotal = bytes2int(buf);
        if (nTotal > 0x7FFF || nTotal < 4) {
            return null;
        }
        if (buf.length > nTotal) {
            buf = new byte[nTotal];
        }

        NameValuePair.read(is, buf, 0, 2);
        dp.m_status = NameValuePair.bytes2short(buf);
        NameValuePair.read(is, buf, 0, 2);
        int nvl = NameValuePair.bytes2short(buf);
        for (int i = 0; i < nvl; i++) {
            NameValuePair nvp = NameValuePair.getInstance(is);
            dp.getNVRepository().add(nvp);
        }

        return dp;
    }

    /**
     * get the value (string format)by a name from the DataPacket object
     */
    public static String getValue(String name,
            final DataPacket dp) {
        String value = null;
        final NVRepository nvInput = dp.getNVRepository().find(name);
        if (nvInput.size() == 0) {
            return null;
        }
        value = new String(nvInput.elementAt(0).getValue());
        if (value.length() <= 0) {
            return null;
        }
        return value;
    }
}
