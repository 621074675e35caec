/*
 * Exposes the app's custom maps-receive permission name as a string constant.
 */
package com.velnovia.wa.walkingabout;

public final class Manifest { 
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.velnovia.wa.walkingabout.permission.MAPS_RECEIVE";
    }
}
