/*
 * Holds one CVM setting from configuration: a '#'-separated list of CA certificate files, an
 * optional local CRL path, a CRL URL and an OCSP URL, each read through a getter.
 */
package com.obrenor.server.tools;

public class CVMBeanElement {
  String CaCert = null;  //ca证书文件路径
  String CrlFile = null; //本地crl文件路径 (可选)
  String CrlUrl = null;  //crl远程地址(可选)
  String OcspUrl = null; //ocsp地址(暂时无用)

  public CVMBeanElement(String cacert, String crlfile, String crlurl, String ocspurl) {
    CaCert = cacert;
    CrlFile = crlfile;
    CrlUrl = crlurl;
    OcspUrl = ocspurl;
  }
  public String GetCACert()
  {
    return CaCert;
  }
  public String GetCrlFile()
  {
    return CrlFile;
  }
  public String GetCrlUrl()
  {
    return CrlUrl;
  }
  public String GetOcsp()
  {
    return OcspUrl;
  }
}
