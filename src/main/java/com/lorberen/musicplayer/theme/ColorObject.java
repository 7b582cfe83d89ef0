package com.lorberen.musicplayer.theme;

/**
 * One palette row of five colour strings such as "#1a1a00". Immutable; the strings are kept as
 * given, since the adapter marks the stored colour by exact string match.
 */
class ColorObject {

    private final String color1, color2, color3, color4, color5;

    ColorObject(String color1, String color2, String color3, String color4, String color5) {
        this.color1 = color1;
        this.color2 = color2;
        this.color3 = color3;
        this.color4 = color4;
        this.color5 = color5;
    }

    String getColor1() {
        return color1;
    }

    String getColor2() {
        return color2;
    }

    String getColor3() {
        return color3;
    }

    String getColor4() {
        return color4;
    }

    String getColor5() {
        return color5;
    }
}
