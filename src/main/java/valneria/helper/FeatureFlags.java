/*
 * Static switches: isSupported always returns true; isTraditionalChinese checks for ZH_TW.
 */
package valneria.helper;

import com.lib.valneria.main;

public class FeatureFlags {

    public static boolean isSupported(){
        return true;
    }

    public static boolean isTraditionalChinese(){
        return main.currentLanguage == main.ELanguage.ZH_TW;
    }
}
