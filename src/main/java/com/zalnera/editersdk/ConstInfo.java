/*
 * Holds the shared log tag and turns colon-separated time strings into one total. For example,
 * "1:02:03" gives 1*3600 + 2*60 + 3 = 3723.
 */
package com.zalnera.editersdk;

public class ConstInfo {
    public static String TAG="---PPYSDK---";

    static public long time2long(String duration)
    {
        long time = 0;
        if(duration==null || duration.isEmpty())return time;

        String[] strs = duration.split(":");
        int length = strs.length;
        // The input ":" splits to an empty array and gives 0. More than three fields also give 0.
        if(length>3 || length <=0) return time;

        if(length==3)
        {
            // Parts that are not numbers throw NumberFormatException.
            time = Long.parseLong(strs[0])*60*60 + Long.parseLong(strs[1])*60+Long.parseLong(strs[2]);
        }
        else if(length==2)
        {
            time = Long.parseLong(strs[0])*60+Long.parseLong(strs[1]);
        }
        else if(length==1)
        {
            time = Long.parseLong(strs[0]);
        }
        return time;
    }
}
