package com.obrenor.server.tools;

import java.io.File;
import java.io.FilenameFilter;

class ExtConfFilter implements FilenameFilter{
    String afn;

    /**
     * 初始化过滤器
     *
     * @param extf  ：指定的文件扩展名
     */
    ExtConfFilter(String extf)
    {
        afn=extf;
    }

    /**
     * 指定文件过滤器
     *
     * @param dir：目录路径
     * @param name：文件名称
     * @return  文件名包含afn的返回true，否则返回false.
     */
    public boolean accept(File dir, String name){
        if(afn!=null && name.indexOf(afn)!=-1)
            return true;
        return false;
    }

}
