/*
 * Formats a fixed millisecond timestamp once, at class load, as a yyyyMMdd string in the default
 * time zone.
 */
package com.melmelor.toupview;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class BuildInfo {
    public static final String buildDate = new SimpleDateFormat("yyyyMMdd").format(new Date(1698633920679L));
}
