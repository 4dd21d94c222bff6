/*
 * A displayable theme keeping an Android context and a background color that defaults to black.
 */
package com.pririmex.digital;

import android.content.Context;
import android.graphics.Color;

class ColorTheme implements Displayable {
    Integer backgroundColor = Color.BLACK;

    private Context context;

    public ColorTheme(Context context) {
        this.context = context;
    }
}
