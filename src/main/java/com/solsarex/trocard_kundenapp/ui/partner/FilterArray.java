/*
 * Serializable holder for a list of Filter entries, where the list given to the constructor
 * replaces the initial empty one.
 */
package com.solsarex.trocard_kundenapp.ui.partner;

import java.io.Serializable;
import java.util.ArrayList;

class FilterArray implements Serializable {
    public ArrayList<Filter> list = new ArrayList<>();

    FilterArray(ArrayList<Filter> al) {
        this.list = al;
    }
}
