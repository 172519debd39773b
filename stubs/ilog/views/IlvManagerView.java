// Stand-in for ILOG JViews Diagrammer, which can't be had here: see README.
package ilog.views;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Paints the nodes of its grapher as labelled boxes on a grid, and its links as lines.
 */
public class IlvManagerView extends Canvas {

    public IlvManagerView(IlvGrapher grapher) {
        _grapher = grapher;
    }

    public void setKeepingAspectRatio(boolean keep) {
        _keepingAspectRatio = keep;
    }

    /** This stand-in always paints straight to the screen. */
    public void setDoubleBuffering(boolean on) {
    }

    /** From now on the drawing is scaled to the view's size. */
    public void fitTransformerToContent() {
        _fitted = true;
        repaint();
    }

    @Override
    public void paint(Graphics g) {
        List<String> ids = new ArrayList<>(_grapher.getNodes().keySet());
        if (ids.isEmpty()) return;
        int columns = (int)Math.ceil(Math.sqrt(ids.size()));
        int rows = (ids.size() + columns - 1) / columns;
        double sx = 1, sy = 1;
        if (_fitted) {
            sx = getWidth() / (double)(columns * CELL_W);
            sy = getHeight() / (double)(rows * CELL_H);
            if (_keepingAspectRatio) sx = sy = Math.min(sx, sy);
        }
        ((Graphics2D)g).scale(sx, sy);
        for (String[] link : _grapher.getLinks()) {
            int from = ids.indexOf(link[1]), to = ids.indexOf(link[2]);
            if (from >= 0 && to >= 0) {
                g.drawLine(from % columns * CELL_W + CELL_W / 2, from / columns * CELL_H + CELL_H / 2,
                           to % columns * CELL_W + CELL_W / 2, to / columns * CELL_H + CELL_H / 2);
            }
        }
        for (int i = 0; i < ids.size(); i++) {
            int x = i % columns * CELL_W + 10, y = i / columns * CELL_H + 15;
            g.setColor(Color.white);
            g.fillRect(x, y, CELL_W - 20, CELL_H - 30);
            g.setColor(Color.black);
            g.drawRect(x, y, CELL_W - 20, CELL_H - 30);
            g.drawString(_grapher.getNodes().get(ids.get(i)), x + 5, y + 25);
        }
    }

    private static final int CELL_W = 140, CELL_H = 70;
    private final IlvGrapher _grapher;
    private boolean _keepingAspectRatio = false;
    private boolean _fitted = false;
}
