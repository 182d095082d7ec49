/*
 * Splits a string on a literal separator and returns the pieces without the separators.
 */
package com.obrenor.util;

import java.util.Vector;

/**
 * 
 * 此字符串分割类能根据指定的分隔符将源字符串分割为字串数组
 * 不包含分隔符
 * 
 * @description 对字符串进行分割
 */
public class StringSplit {
    /**
	 * 字符串分割
	 * @param str 源字符串
	 * @param separator 分隔符
	 * @return 分割后的字符串数组
	 */
    public static String[] Split(String str, String separator) {
        int pos, pos1, pos2;
        pos = 0;
        pos1 = 0;
        pos2 = 0;
        Vector parts = new Vector();
        do {

            pos1 = str.indexOf(separator, pos);

            if ( ((pos1 >= 0) && (pos1 < str.length()))) {
                pos2 = pos1;
            } else {
                pos2 = str.length();
            }

            parts.add(String.copyValueOf(str.toCharArray(), pos, pos2 - pos));
            pos = pos1 + separator.length();

        }
        while ( ( (pos1 >= 0) && (pos1 < str.length())) && (pos < str.length()));

        String[] retstr= new String[parts.size()];
        if(parts.size()==0) return null;
        for(int j=0;j<parts.size();++j) retstr[j]=(String)parts.get(j);
        return retstr;
    }

}
