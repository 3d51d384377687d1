/*
 * Reports whether a Wi-Fi name contains aisee or lifecam anywhere, ignoring case. A null name
 * gives false.
 */
package com.zennedor.earcamera.Tool;

import java.util.Locale;

public class WifiNameTool {

    public static boolean is_production_name(String ssid){
        if (ssid == null) return false;
        String lower = ssid.toLowerCase(Locale.ROOT);
        if(lower.startsWith("aisee") || lower.startsWith("lifecam")){
            return true;
        }else if(lower.contains("aisee") || lower.contains("lifecam")){
            return true;
        }
        return false;
    }

}
