/*
 * Checked exception thrown by the CMS helpers; it carries only a message.
 */
package com.obrenor.server.tools;

//------------------------------------------
//说明:   CMS签名数据处理异常类
//
//------------------------------------------

public class CMSException extends Exception {
    public CMSException( String err)
    {
        super(err);
    }
}
