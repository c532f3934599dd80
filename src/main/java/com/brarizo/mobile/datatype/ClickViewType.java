package com.brarizo.mobile.datatype;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A clickable view found by the view scan, with where it stands on screen and in the view tree.
 */
public class ClickViewType {
    public View view;
    public int index;
    public int element_x;
    public int element_y;
    public int element_width;
    public int element_height;
    public boolean element_visible;
    public float element_alpha;
    /**
     * Both lists start empty, never null.
     */
    public List<String> element_path = new ArrayList<String>();
    public List<Integer> element_index = new ArrayList<Integer>();
    public String element_id;
}
