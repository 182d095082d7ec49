/*
 * Holds one name/value pair. The constructor rewrites a dotted name listed in numbers to its short
 * name and hex-decodes values that begin with '#'.
 */
package com.obrenor.server.tools;

import java.io.Serializable;

import org.bouncycastle.util.encoders.Hex;

/**
* 生成名称记录。每个名称记录主要是名称单项，比如CN
* 和其对应的值
**/
public class NameItem implements Serializable {
	String name;
	String value;


	static NameItem numbers[] = new NameItem[1];

	static{
		numbers[0]=new NameItem("E","1.2.840.113549.1.9.1");
	}

	public NameItem(String name,String value){
		if (name.equals("CN"))	Hex.encode(value.getBytes());
		byte [] decoded=null;
		int i=0;
		// While numbers[0] is being built, its slot is still null, so the loop runs out and the
		// name "E" is kept as given.
		for(i=0;i<numbers.length;i++){
			if (numbers[i]==null)	continue;
			if (numbers[i].getValue().equals(name))	{
				this.name=numbers[i].getName();
				break;
			}
		}
		if (i>=numbers.length)
			this.name=name;

		// 以'#'开头的值为十六进制编码
		if (value.getBytes()[0]=='#')
		{
			decoded= Hex.decode(value.substring(5,value.length()));
			this.value=new String(decoded);
		}
		else this.value=value;
	}

	/**
	* 得到名称
	* @return 名称
	**/
	public String getName(){
		return name;
	}

    /**
    * 得到值
    * @return 对应名称的值
    **/
	public String getValue(){
		return value;
	}
}
