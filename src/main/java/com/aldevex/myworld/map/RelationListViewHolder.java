/*
 * Keeps the mark image and the name, time, dist and lics text views of one list row, all fixed at
 * construction.
 */
package com.aldevex.myworld.map;

import android.widget.ImageView;
import android.widget.TextView;

class RelationListViewHolder {
    final ImageView mark;
    final TextView name, time, dist, lics;

    RelationListViewHolder(ImageView mark, TextView name, TextView time, TextView dist, TextView lics) {
        this.mark = mark;
        this.name = name;
        this.time = time;
        this.dist = dist;
        this.lics = lics;
    }
}
