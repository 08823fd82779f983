/*
 * Holds the scheme that the app's internal links start with.
 */
package com.obvizo.v2;

public class CommonConstants {

    // Scheme of the app's internal links, e.g. the notification's "redzoneclub://#!section=12&item=34"
    public static final String DEEP_LINKING_CUSTOM_SCHEME = "redzoneclub://";
}
