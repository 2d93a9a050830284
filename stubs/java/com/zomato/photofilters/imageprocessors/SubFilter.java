// Stand-in for Zomato's PhotoFilters library (com.zomato:photofilters, not served): one step of a
// Filter.
package com.zomato.photofilters.imageprocessors;

import android.graphics.Bitmap;

public interface SubFilter {

    Bitmap process(Bitmap inputImage);
}
