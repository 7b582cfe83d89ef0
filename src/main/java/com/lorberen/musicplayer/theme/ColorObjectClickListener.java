/*
 * Callbacks for a click on swatch 1 to 5 of a palette row, given the row's adapter position.
 */
package com.lorberen.musicplayer.theme;

public interface ColorObjectClickListener {

    void color1ObjectClick(int position);

    void color2ObjectClick(int position);

    void color3ObjectClick(int position);

    void color4ObjectClick(int position);

    void color5ObjectClick(int position);

}
