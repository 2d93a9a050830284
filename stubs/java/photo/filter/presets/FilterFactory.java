// Stand-in for the photo.filter.presets filter presets used with Zomato's PhotoFilters (not
// served): the five preset filters the photo editor offers, built from Zomato sub filters.
package photo.filter.presets;

import com.zomato.photofilters.imageprocessors.Filter;
import com.zomato.photofilters.imageprocessors.subfilters.BrightnessSubFilter;
import com.zomato.photofilters.imageprocessors.subfilters.ColorOverlaySubFilter;
import com.zomato.photofilters.imageprocessors.subfilters.ContrastSubFilter;
import com.zomato.photofilters.imageprocessors.subfilters.SaturationSubfilter;

public final class FilterFactory {

    private FilterFactory() {
    }

    /** Brighter, with more contrast. */
    public static Filter createFilter1() {
        Filter filter = new Filter();
        filter.addSubFilter(new ContrastSubFilter(1.3f));
        filter.addSubFilter(new BrightnessSubFilter(20));
        return filter;
    }

    /** Black and white. */
    public static Filter createFilter2() {
        Filter filter = new Filter();
        filter.addSubFilter(new SaturationSubfilter(0f));
        filter.addSubFilter(new ContrastSubFilter(1.2f));
        return filter;
    }

    /** Warm, with stronger colours. */
    public static Filter createFilter3() {
        Filter filter = new Filter();
        filter.addSubFilter(new SaturationSubfilter(1.3f));
        filter.addSubFilter(new ColorOverlaySubFilter(100, .2f, .1f, 0f));
        return filter;
    }

    /** Cool blue. */
    public static Filter createFilter4() {
        Filter filter = new Filter();
        filter.addSubFilter(new ColorOverlaySubFilter(100, 0f, .1f, .3f));
        filter.addSubFilter(new BrightnessSubFilter(10));
        return filter;
    }

    /** Faded sepia. */
    public static Filter createFilter5() {
        Filter filter = new Filter();
        filter.addSubFilter(new SaturationSubfilter(0.3f));
        filter.addSubFilter(new ColorOverlaySubFilter(60, .4f, .25f, .05f));
        filter.addSubFilter(new ContrastSubFilter(0.9f));
        return filter;
    }
}
