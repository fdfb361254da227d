/*
 * Holds one serializable filter choice as an integer id paired with its display name.
 */
package com.solsarex.trocard_kundenapp.ui.partner;

import java.io.Serializable;

class Filter implements Serializable {
    public final int id;
    public final String name;

    Filter(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
