/*
 * Holds one row of the tab table together with its icon resource, and only visibility can change
 * after construction. sort_order keeps the value read at load, and the activity saves list
 * positions instead.
 */
package com.lorberen.musicplayer.customizetabs;

class CustomizeTabsObject {
    private int visibility;     //sqlite table column 0 : Remove Tab, 1 : Add Tab
    private final int tab_id;   //sqlite table column
    /**
     * A drawable resource id taken from the activity's icon list, not a table column.
     */
    private final int img_id;
    private final int sort_order; //sqlite table column
    private final String tab_title; //sqlite table column

    CustomizeTabsObject(int tab_id, int image_id, int sort_order, String tab_title, int visibility) {
        this.visibility = visibility;
        this.tab_id = tab_id;
        this.img_id = image_id;
        this.sort_order = sort_order;
        this.tab_title = tab_title;
    }

    public int getVisibility() {
        return visibility;
    }

    int getTab_id() {
        return tab_id;
    }

    int getImg_id() {
        return img_id;
    }

    int getSort_order() {
        return sort_order;
    }

    String getTab_title() {
        return tab_title;
    }


    /**
     * Used to force the home tab visible just before saving.
     */
    void setVisibility(int visibility) {
        this.visibility = visibility;
    }
}
