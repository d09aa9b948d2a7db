// Stand-in for the validator host's constants.
package it.sellatec.vol.utils;

import java.util.TimeZone;

public class Constants {

    public static final String CAPI_LOGGER_NAME = "it.sellatec.ellips.capi";
    public static final String SHA1 = "SHA-1";
    public static final String SHA256 = "SHA-256";
    public static final TimeZone DEFAULT_TIMEZONE = TimeZone.getTimeZone("Europe/Rome");
}
