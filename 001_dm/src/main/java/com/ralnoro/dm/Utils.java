/*
 * Joins two path parts with one platform separator and treats null as empty. On Unix, "a/" and
 * "/b" give "a/b", and two nulls give only the separator.
 */
package com.ralnoro.dm;

import java.io.File;

public class Utils {

    public static String joinPath(String path1, String path2)
    {
        String sPath     = "";
        String sTemp1    = path1;
        String sTemp2    = path2;
        
        if (sTemp1 == null) {sTemp1 = "";}
        if (sTemp2 == null) {sTemp2= "";}
        
        while(sTemp1.endsWith(File.separator)) {
        	sTemp1 = sTemp1.substring(0, sTemp1.length() - 1);
        }
        while(sTemp2.startsWith(File.separator)) {
        	sTemp2 = sTemp2.substring(1, sTemp2.length());
        }
        sPath = sTemp1 + File.separator + sTemp2;
        
        return sPath;
    }
	
}
