package com.obrenor.server.tools;

import java.util.Enumeration;
import java.util.Vector;

/**
 * NVRepository is using to storage many NameValuePairs.
 */
public class NVRepository {

    /**
     * use a vector object to storage the NameValuePairs
     */
    private Vector m_anvp;

    /**
     * NVRepository constructor
     */
    public NVRepository() {
        m_anvp = new Vector();
    }

    /**
     * Add a NameValuePair object to the repository
     */
    public void add(final NameValuePair nvp) {
        m_anvp.addElement(nvp);
    }

    /**
     * replace a NameValuePair from the repository
     */
    public void replace(final NameValuePair nvp) {
        final String strName = nvp.getName();
        int iLast = size();
        for (int i = 0; i < iLast; i++) {
            NameValuePair nvpAll = elementAt(i);
            if (strName.compareToIgnoreCase(nvpAll.getName()) == 0) {
                remove(i);
                break;
            }
        }
        add(nvp);
    }

    /**
     * remove a NameValuePair from the repository
     */
    public void remove(final NameValuePair nvp) {
        m_anvp.removeElement(nvp);
    }

    /**
     * remove the specified NameValuePair from the repository
     */
    public void remove(int index) {
        m_anvp.removeElementAt(index);
    }

    /**
     * get the specified NameValuePair from the vector
     */
    public NameValuePair elementAt(int index) {
        return ((NameValuePair)m_anvp.elementAt(index));
    }

    /**
     * get how many NameValuePairs in the repository
     */
    public int size() {
        return (m_anvp.size());
    }

    /**
     * returns an enumeration of the NameValuePaires in the vector.
     */
    public Enumeration elements() {
        return (m_anvp.elements());
    }

    /**
     * find the specified NameValuePair from the vector
     */
    public NVRepository find(String strName) {
        final NVRepository nvr = new NVRepository();
        NameValuePair nvp;
        int iFirst = 0, iLast;
        iLast = size();
        for (int i = iFirst; i < iLast; i++) {
            nvp = elementAt(i);
            if (strName.compareToIgnoreCase(nvp.getName()) == 0) {
                nvr.add(nvp);
            }
        }
        return nvr;
    }

    /**
     * get the size of the repository including all of the NameValuePairs
     * return the size of the repository
     */
    short getSize() {
        int nTotal = 0;
        int iFirst = 0, iLast;
        iLast = size();
        for (int i = iFirst; i < iLast; i++) {
            NameValuePair nvp = elementAt(i);
            nTotal += nvp.getSize();
        }
        if (nTotal > 0x7FFF) {
            throw new IllegalStateException();
        }
        return (short) nTotal;
    }
}
