/*
 * Plain holder pairing a site fragment with its query string.
 */
package com.peldaro.android.safe.Ranger.filtering;

public class SafeQueryItem
{
    public String site;
    public String query;

    public SafeQueryItem(String site, String query) {
        this.site = site;
        this.query = query;
    }
}
