/*
 * Holds a fixed array of integers that can be built from a '#'-separated string, from a JSON
 * object keyed "0" to "n-1", or set directly. The array can then be summed, indexed or written
 * back in the same '#' form. toString produces the format the string constructor reads, so the two
 * round-trip.
 */
package net.norderio.androidapps.definition;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class IntegerList {

    private Integer[] values;

    public IntegerList() {}

    // Parses values written as "#1#2#3"
    public IntegerList(String values) {

        ArrayList<Integer> valuesArrayList = new ArrayList<>();
        // Text before the first '#' is ignored, and text with no '#' produces an empty array. For
        // "#1#2#3", startIndex goes 1, 3, 5, reading "1", "2" and "3"; the last read finds no '#',
        // so startIndex becomes 0 and the loop ends.
        int startIndex = values.indexOf("#") + 1;
        while (startIndex > 0) {
            int hashPosition = values.indexOf("#", startIndex);
            String strValue;
            if (hashPosition != -1)
                strValue = values.substring(startIndex, hashPosition);
            else strValue = values.substring(startIndex);

            // An empty segment, as in "#1##2", makes parseInt throw NumberFormatException.
            valuesArrayList.add(Integer.parseInt(strValue));
            startIndex = hashPosition + 1;
        }

        this.values = new Integer[valuesArrayList.size()];
        valuesArrayList.toArray(this.values);
    }

    public static IntegerList fromJson(JSONObject jsonObject) throws JSONException {

        IntegerList result = new IntegerList();

        // The key count sets the array size, so an object with keys "0" and "2" has size 2 and
        // throws when "1" is missing.
        Integer[] values = new Integer[jsonObject.length()];

        for (int i = 0; i < values.length; i++)
            values[i] = jsonObject.getInt(Integer.toString(i));

        result.setValues(values);

        return result;
    }

    public void setValues(Integer[] values) {

        this.values = values;
    }

    /**
     * Returns 0 for an empty array.
     */
    public int sum() {

        int sum = 0;

        for (int value : values)
            sum += value;

        return sum;
    }

    /**
     * An index outside 0 to length-1 throws ArrayIndexOutOfBoundsException.
     */
    public int valueAt(int index) {

        return values[index];
    }

    @Override
    public String toString() {

        StringBuilder result = new StringBuilder();

        for (int value : values) {
            result.append("#");
            result.append(Integer.toString(value));
        }

        return result.toString();
    }
}
