/*
 * Puts value under key in the map, then returns returnValue boxed as Character.
 */
package com.dalratix.idplus.scanner.passport;

import java.util.HashMap;

public final class CharMapHelper {
    public static Character putAndReturn(char value, HashMap map, Character key, char returnValue) {
        map.put(key, value);
        return returnValue;
    }
}
