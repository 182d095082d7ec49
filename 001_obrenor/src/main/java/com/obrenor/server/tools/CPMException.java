/*
 * Checked exception that carries the failure message from CPM's certificate parsing.
 */
package com.obrenor.server.tools;

//------------------------------------------
//说明:   证书处理异常类
//
//------------------------------------------

public class CPMException extends Exception {
  public CPMException(String err) {
    super(err);
  }
}
