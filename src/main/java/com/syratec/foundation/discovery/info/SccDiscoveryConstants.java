/*
 * Holds the short service keys used when looking up clustered services, plus the
 * SVC_DISCOVERY_KEY_SEP separator string.
 */
package com.syratec.foundation.discovery.info;

/**
 * Includes the list of the service names.
 */
public class SccDiscoveryConstants {

    public static final String INTSVC_NAME = "SIS";
    public static final String SFGWSVC_NAME = "SGS";
    public static final String NLPSVC_NAME = "SNS";
    public static final String RESVC_NAME = "SRS";
    public static final String LECSVC_NAME = "LEC";
    public static final String TSMSVC_NAME = "TSM";
    public static final String OESSVC_NAME = "SES";

    public static final String SVC_DISCOVERY_KEY_SEP = ";__;";
}
