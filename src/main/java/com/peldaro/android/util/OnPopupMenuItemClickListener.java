/*
 * Callback for a popup menu choice that passes a type code, a URL string and an object.
 */
package com.peldaro.android.util;

public interface OnPopupMenuItemClickListener {
    void onPopupMenuItemClicked(int type, String url, Object cookie);
}
