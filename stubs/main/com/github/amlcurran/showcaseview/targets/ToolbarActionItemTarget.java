/*
 * Stand-in for a ShowcaseView class that version 5.4.3 does not have: a target on the view of a
 * support Toolbar's menu item. Its point is the centre of that item's view, or none (null, which
 * ShowcaseView draws as "no target") while the toolbar shows no view with that id.
 */
package com.github.amlcurran.showcaseview.targets;

import android.graphics.Point;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class ToolbarActionItemTarget implements Target {
    private final Toolbar toolbar;
    private final int menuItemId;

    public ToolbarActionItemTarget(Toolbar toolbar, int menuItemId) {
        this.toolbar = toolbar;
        this.menuItemId = menuItemId;
    }

    @Override
    public Point getPoint() {
        View itemView = toolbar.findViewById(menuItemId);
        return itemView == null ? null : new ViewTarget(itemView).getPoint();
    }
}
