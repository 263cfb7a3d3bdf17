/*
 * Builds one shared list, once at class load, that pairs a host fragment with query-string
 * parameters for three search hosts, each listed twice.
 */
package com.peldaro.android.safe.Ranger.filtering;

import java.util.ArrayList;

public class SafeQuery
{
    public static ArrayList<SafeQueryItem> safeQueries = new ArrayList<SafeQueryItem>();

    static {
        safeQueries.add(new SafeQueryItem("www.google", "safe=active&save=on"));
        safeQueries.add(new SafeQueryItem("google.com", "safe=active&save=on"));

        safeQueries.add(new SafeQueryItem("www.yahoo", "s=1"));
        safeQueries.add(new SafeQueryItem("yahoo.com", "s=1"));

        safeQueries.add(new SafeQueryItem("www.bing", "adlt=strict"));
        safeQueries.add(new SafeQueryItem("bing.com", "adlt=strict"));
    }
}
