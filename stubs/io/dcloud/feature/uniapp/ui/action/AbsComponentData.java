package io.dcloud.feature.uniapp.ui.action;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the uni-app host's component data: the attributes the page gave the component.
 */
public class AbsComponentData {
    /**
     * Nothing here fills the map, so it stays empty unless a test puts attributes in it.
     */
    private final Map<String, Object> attrs = new HashMap<>();

    public Map<String, Object> getAttrs() {
        return attrs;
    }
}
