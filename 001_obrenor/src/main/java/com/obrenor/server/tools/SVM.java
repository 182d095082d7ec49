package com.obrenor.server.tools;

import java.security.Security;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * PKIX CMS方式验签
 * 
 */

public class SVM 
{
	/*
	 *这是一个工具类，不存在有实例的地方，把它的构造
	 *函数放在Private里面，它的函数均用CMS类中的
	 *Static函数实现（而且启用BouncyCastel JCE的接口）
	 */
	static
	{
		if (Security.getProvider("BC") == null)
		{
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	private SVM() {}

	/**
	* 验证签名是否正确
	*
	* @param p7 签名数据
	* @param data 原始数据
	* @return true 验证成功，false 验证失败
	* @throws CMSException 验证失败，抛出异常信息
	*/
	public static boolean verifySignature(String p7,byte[] data)
								throws CMSException
	{
		return CMS.verifySignature(p7,data);
	}
	/**
	* 根据签名数据和原始数据得到签名证书
	* 应首先调用
	* verifySignature函数来验证数据完整性
	*
	* @param p7 签名数据
	* @param data 原始数据
	* @return 签名证书
	* @throws CMSException 抛出异常
	*/
	public static X509Certificate getSignerCertificate(String p7,byte[] data)
							throws CMSException
	{
		return CMS.getSignerCertificate(p7,data);
	}	

		
	/**
	* 得到有效数据的签名证书
	* 应首先调用
	* verifySignature函数来验证数据完整性
	*
	* @param p7 签名数据
	* @return 签名证书
	* @throws CMSException 抛出异常
	*/
	public static X509Certificate getSignerCertificate(String p7)
							throws CMSException
	{
		return CMS.getSignerCertificate(p7);
	}
	/**
	* 得到签名数据中的原文
	* 应首先调用
	* verifySignature函数来验证数据完整性
	* 
	* @param p7 签名数据
	* @return 原文
	* @throws CMSException 抛出异常
	*/
	public static byte[] getP7OriginalText(String p7)
							throws CMSException
	{
		return CMS.getP7OriginalText(p7);
	}
}
