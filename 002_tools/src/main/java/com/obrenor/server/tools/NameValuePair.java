package com.obrenor.server.tools;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * NameValuePair is using to format a string data.
 */
public class NameValuePair {

    // method to turn an int into 2 bytes
    static void short2bytes(final int n, final byte[] buf) {
        buf[1] = (byte) (0xFF & n);
        buf[0] = (byte) ((0xFF00 & n) >> 8);
    }

    // method to turn a byte array into a short
    static short bytes2short(final byte[] b) {
        int s = 0;
        s = s << 8 | b[0] & 0xFF;
        s = s << 8 | b[1] & 0xFF;
        return (short) s;
    }
    /**
     * Name
     */
    private String m_strName;
    /**
     * Value
     */
    private byte[] m_value;

    /**
     * Constructor1
     */
    public NameValuePair(final String strName, final byte[] value) {
        m_strName = strName;
        m_value = value;
    }

    /**
     * Constructor2
     */
    public NameValuePair(final String strName, final String strValue) {
        this(strName, strValue.getBytes());
    }

    /**
     * Constructor3
     */
    public NameValuePair(final NameValuePair nvp) {
        this(nvp.m_strName, nvp.m_value);
    }

    /**
     * get the value of the Name
     */
    public String getName() {
        return (m_strName);
    }

    /**
     * set the value of the Name
     */
    public void setName(final String strName) {
        if (strName == null) {
            throw new IllegalArgumentException();
        }
        m_strName = strName;
    }

    /**
     * get the value of the Value
     */
    public byte[] getValue() {
        return (m_value);
    }

    /**
     * set the value of the Value
     */
    public void setValue(final byte[] value) {
        if (value == null) {
            throw new IllegalArgumentException();
        }
        m_value = value;
    }

    /**
     * set the value of the Value
     */
    public void setValue(final String strValue) {
        if (strValue == null) {
            throw new IllegalArgumentException();
        }
        setValue(strValue.getBytes());
    }

    /**
     * Format the object to a string in the style of Name\tValue
     */
    public String toString() {
        return new StringBuffer(String.valueOf(m_strName)).append("\t").append(new String(m_value)).toString();
    }

    /**
     * get the size of the object when written into a byte stream
     */
    short getSize() {
        final int n = 2 + m_strName.getBytes().length + 2 + m_value.length;
        if (n > 0x7FFF) {
            throw new IllegalStateException();
        }
        return (short) n;
    }

    /**
     *  format the object into an output stream
     */
    int serialize(final OutputStream os) throws IOException {
        byte[] buf = new byte[2];
        byte[] nameBytes = m_strName.getBytes();
        short2bytes(nameBytes.length, buf);
        os.write(buf);
        os.write(nameBytes);
        short2bytes(m_value.length, buf);
        os.write(buf);
        os.write(m_value);
        return 2 + nameBytes.length + 2 + m_value.length;
    }

    /**
     *  read bytes from the input stream into a byte array
     */
    static void read(final InputStream is, final byte[] out,
            int off, int nLen) throws IOException, EOFException {
        int nRtn = -1;
        if (nLen <= 0) {
            return;
        }
        do {
            nRtn = is.read(out, off, nLen);
            if (nRtn == -1) {
                throw new EOFException();
            }
            off += nRtn;
            nLen -= nRtn;
        } while (nLen > 0);
    }

    /**
     *  read the input stream and put the value into a NameValuePair object
     */
    static NameValuePair getInstance(final InputStream is)
            throws IOException, EOFException {
        byte[] lenBuf = new byte[2];
        NameValuePair.read(is, lenBuf, 0, 2);
        short n = bytes2short(lenBuf);
        final byte[] nameBuf = new byte[n];
        read(is, nameBuf, 0, n);

        NameValuePair.read(is, lenBuf, 0, 2);
        n = bytes2short(lenBuf);
        final byte[] valueBuf = new byte[n];
        read(is, valueBuf, 0, n);

        return new NameValuePair(new String(nameBuf), valueBuf);
    }
}
