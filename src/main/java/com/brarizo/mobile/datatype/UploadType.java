package com.brarizo.mobile.datatype;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * What one upload to the Mars server carries: the clickable views and a screenshot.
 */
public class UploadType {
    public List<ClickViewType> list = new ArrayList<ClickViewType>();
    /**
     * This stays null until a screenshot is taken; the list starts empty.
     */
    public Bitmap bitmap;
}
