/*
 * Checked exception that carries a message and a numeric step code in errorcode. The code stays -1
 * when the no-argument constructor is used.
 */
package com.obrenor.server.tools;

/**
* 自定义MessageSignException错误
**/

public class MessageSignException extends Exception
{
   int errorcode=-1;

   public MessageSignException()
   {
        super();
   }
   public MessageSignException( String err,int ret)
   {
        super(err);
		errorcode=ret;
   }
}
