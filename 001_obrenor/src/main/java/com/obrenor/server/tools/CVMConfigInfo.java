/*
 * Loads a Java properties file once from a configuration directory and answers lookups of CA
 * certificate, revocation-list and OCSP settings from it. Both constructors go through InitConfig,
 * which fills confdata and configpath. Every getter reads confdata, so the getters depend on a
 * load that succeeded. Relative file names are resolved against configpath, and the CA certificate
 * list is built by scanning that directory with ExtConfFilter and is then cached.
 */
package com.obrenor.server.tools;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class CVMConfigInfo 
{


	private static String CONFIGFILE="config.txt";

	//combined  CACert extfile
	private static String CACert="CACertExt";
	private static String crlurl="crlurl";
	private static String crlfile="crlfile";
	private static String ocspurl="ocspurl";

	private Properties confdata=null;

	String configpath=null;

	String CaCert=null;
	String CrlFile=null;
	String CrlUrl=null;
	String OcspUrl=null;
	String Certfiles=null;

	/**
	* 缺省提供的构造函数<br>
	* 配置文件的名称是config.txt,在config目录下
	*
	* @param configdir 配置目录
	*/
	public CVMConfigInfo(String configdir)
	{
		// The one-argument form looks for config.txt directly inside configdir, so "conf" becomes
		// "conf/config.txt".
		this(configdir,configdir+"/"+CONFIGFILE);
	}

	/**
	* 构造函数<br>
	*
	* @param configdir 配置目录
	* @param configfile 配置文件
	*/
	public CVMConfigInfo(String configdir,String configfile)
	{
		this.InitConfig(configdir,configfile);
	}

	/**
	* 初始化配置信息<br>
	*
	* @param configdir 配置目录
	* @param configfile 配置文件
	* 
	* @return 0 成功
	*        -1 出错
	*/
	public int InitConfig(String configdir,String configfile)
	{
		// Loads only once, so a later call after a successful load returns 0 without rereading the
		// file. On failure confdata goes back to null and -1 is returned, which the constructors
		// ignore.
		if (confdata==null)
		{
			try (FileInputStream fis=new FileInputStream(configfile))
			{
				confdata=new Properties();
				confdata.load(fis);
				this.configpath=configdir;
			}
			catch (Exception e)
			{
				System.out.println("error 初始化InitConfig错");
				confdata=null;
				return -1;
			}
		}
		return 0;
	}

	/**
	* 得到GetCACert目录中所有证书（可用#分割）<br>
	*
	* @return 证书文件绝对路径，用#分割
	* 可用
	* String cacerts[]=confdata.GetCACert().split("#");
	* 来得到所有关于证书的绝对路径
	*/
	public String GetCACert()
	{

		// Built on the first call and cached. Every path gets a trailing '#', so files a.cer and
		// b.cer in dir give "dir/a.cer#dir/b.cer#". A missing property or an unreadable directory
		// yields an empty string.
		if (this.Certfiles==null)
		{
			this.Certfiles="";
			String certExt=null;
			certExt=confdata.getProperty(this.CACert);
			File file1=new File(this.configpath);
			String[] certFiles=file1.list(new ExtConfFilter(certExt));
			for (int j=0;certFiles!=null && j<certFiles.length;j++){
				this.Certfiles+=this.configpath+"/"+certFiles[j]+"#";
			}

		}
		return this.Certfiles;
	}

	/**
	* 得到证书吊销文件的绝对路径<br>
	*
	* @return  证书吊销文件的绝对路径
	*/
	public String GetCrlFile()
	{
		if (confdata.getProperty(this.crlfile)==null) return null;
		if (confdata.getProperty(this.crlfile).equals("")) return null;

		return this.configpath+"/"+confdata.getProperty(this.crlfile);
	}

	/**
	* 得到证书吊销列表更新服务器路径
	*
	* @return  证书吊销服务器地址
	*/
	public String GetCrlUrl()
	{
		if (confdata.getProperty(this.crlurl)==null) return null;
		if (confdata.getProperty(this.crlurl).equals("")) return null;

		return confdata.getProperty(this.crlurl);
	}

	/**
	* 得到OCSP服务器路径
	*
	* @return OCSP服务器地址
	*/
	public String GetOcsp()
	{
		if (confdata.getProperty(this.ocspurl)==null) return null;
		if (confdata.getProperty(this.ocspurl).equals("")) return null;
	
		return confdata.getProperty(this.ocspurl);
	}
	
}
