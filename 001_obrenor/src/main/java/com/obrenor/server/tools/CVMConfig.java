/*
 * Loads a properties file that describes several CVM settings and builds a CVMBeanElement for each
 * index. Each key is a fixed prefix followed by the index, and the number of settings comes from
 * CVMBeanNums. InitConfig must succeed before GetConfigEle is called, because GetConfigEle reads
 * confdata directly.
 */
package com.obrenor.server.tools;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

//---------------------------------------------------------------
//说明:   CVM配置类
//
//---------------------------------------------------------------
public class CVMConfig {
  private static String BEANCFGCOUNTS = "CVMBeanNums";//cvm配置的数目
  private static String BEANPath = "BEANPath";  //cvm信任证书的路径
  private static String CACert = "CACertExt";    //ca证书文件的后缀名
  private static String crlurl = "crlurl";     //crl的url
  private static String crlfile = "crlfile";   //crl文件路径
  private static String ocspurl = "ocsp";     //ocsp的url
  private Properties confdata = null;   //配置文件类
  /**
   * This field is static, so the last successful InitConfig sets the base directory that every
   * instance uses in GetConfigEle.
   */
  public static String configpath = null;  //配置文件路径
  String config = null;
  int counts = 0;  //cvm的数目
  int curindex = 0;  //当前索引

//-------------------构造函数: CVMConfig--------------------
  public CVMConfig() {

  }

//-------------------构造函数: CVMConfig--------------------
  public CVMConfig(String path, String configfile) {
    InitConfig(path, configfile);
  }
//-------------------函数: InitConfig-----------------------
  public int InitConfig(String path, String configfile) {
    // The file is loaded at most once per instance; later calls return 0 without reading it again.
    // On failure, confdata goes back to null so a later call can try again.
    if (confdata == null) {
      try (FileInputStream fis = new FileInputStream(configfile)) {
        confdata = new Properties();
        confdata.load(fis);
        configpath = path;
        // If CVMBeanNums is missing, getProperty gives null and parseInt throws, so the result is
        // -1, although configpath has already been updated.
        counts = Integer.parseInt(confdata.getProperty(BEANCFGCOUNTS));
      } catch (Exception e) {
        System.out.println("error 初始化InitConfig错");
        confdata = null;
        return -1;

      }
    }
    return 0;
  }
//-------------------函数: GetCounts------------------------
   public int GetCounts() {
     return counts;
   }

//-------------------函数: GetConfigEle---------------------
   public CVMBeanElement GetConfigEle(int index)
   {
     CVMBeanElement ele = null;
     String certExt = null;  //证书文件后缀
     String crl = null;      //crl文件路径
     String url = null;      //crl的url
     String tmp = null;
     String beanpath = null;
     String ocsp = null;
     // For index 2, the keys read are BEANPath2, crlfile2, ocsp2, crlurl2 and CACertExt2.
     tmp = BEANPath + index;
     String Certfiles = "";
     beanpath = confdata.getProperty(tmp);
     tmp = crlfile + index;
     crl = confdata.getProperty(tmp);
     tmp = ocspurl + index;
     ocsp = confdata.getProperty(tmp);
     tmp = crlurl + index;
     url = confdata.getProperty(tmp);
     tmp = CACert + index;
     certExt = confdata.getProperty(tmp);
       // The directory searched is configpath joined with the BEANPath value. Its entries are
       // filtered by ExtFilter, built from the CACertExt value.
       File dir = new File(configpath + "/" + beanpath);
       // File.list returns null when the directory does not exist; the element then lists no files.
       String[] files = dir.list(new ExtFilter(certExt));
       // 证书文件路径以#分隔
       for (int j = 0; files != null && j < files.length; j++) {
         // With configpath "conf", BEANPath "ca" and files a.cer and b.cer, the list becomes
         // "conf/ca/a.cer#conf/ca/b.cer#".
         Certfiles += configpath + "/" + beanpath + "/" + files[j] + "#";
       }
       ele = new CVMBeanElement(Certfiles, crl, url, ocsp);
     return ele;
   }

}
