package com.galsavel.soyo;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest { 
    public final static class permission {
        /**
         * Mirrors the custom permission name declared in the app manifest.
         */
        public final static String GetuiService="getui.permission.GetuiService";
    }
}
