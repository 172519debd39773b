// Stand-in for ILOG JViews Diagrammer, which can't be had here: see README.
package ilog.views;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the nodes (id to label) and the links ({id, from, to}) of a diagram.
 */
public class IlvGrapher {

    public Map<String, String> getNodes() {
        return _nodes;
    }

    public List<String[]> getLinks() {
        return _links;
    }

    private final Map<String, String> _nodes = new LinkedHashMap<>();
    private final List<String[]> _links = new ArrayList<>();
}
