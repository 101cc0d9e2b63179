/*
 * Lists the app's page kinds; only names and declaration order are defined here.
 */
package com.melmelor.toupview;

public enum PageType {
    PAGE_NONE,
    PAGE_CAMLIST,
    PAGE_TOUPVIEW,
    PAGE_BROWSER,
    PAGE_INFO,
}
