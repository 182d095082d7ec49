/*
 * Wraps an array of NameItem entries and finds an entry by name, either the first match or the
 * n-th match.
 */
package com.obrenor.server.tools;

import java.io.Serializable;

/**
* 处理名称，生成一个名称列表。里面包括所有的名称对
**/
public class Names implements Serializable {
    NameItem []names=null;

    public Names(NameItem [] names){
		this.names=names;
    }

    /**
    * 得到对应名称的项目
    * @return NameItem,如果异常返回为NULL
    **/
    public NameItem getItem(String name){
		if (names==null) return null;
		int i=0;
		for(i=0;i<names.length;i++){
			if (names[i].getName()==null) continue;
			if (names[i].getName().equals(name)) break;
		}
		if (i==names.length) return null;
		else return names[i];
    }

    /**
    * 得到对应名称的项目
    * @return NameItem,如果异常返回为NULL
    **/    
    public NameItem getItem(String name,int index){
		if (names==null) return null;
		int i=0;
		for(i=0;i<names.length;i++){
			if (! names[i].getName().equals(name)) continue;
			// index counts matches from zero. For names A,B,A, getItem("A",1) returns the third
			// entry; an index past the last match returns null.
			if (index--==0) break;
		}
		if (i==names.length) return null;
		else return names[i];
    }

}
