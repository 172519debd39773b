// Stand-in for ILOG JViews Diagrammer, which can't be had here: see README.
package ilog.views.awt;

import ilog.views.IlvManagerView;

import java.awt.ScrollPane;

/**
 * Scrolls a view.
 */
public class IlvScrollManagerView extends ScrollPane {

    public IlvScrollManagerView(IlvManagerView view) {
        add(view);
    }
}
