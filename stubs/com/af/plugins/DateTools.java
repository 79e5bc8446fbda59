// Stand-in for the maker's plugin library, which no registry serves: only the member this program calls.
package com.af.plugins;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTools {

    /**
     * 当前时间，yyyy-MM-dd HH:mm:ss
     */
    public static String getNow2() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
