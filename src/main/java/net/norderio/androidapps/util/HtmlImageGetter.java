package net.norderio.androidapps.util;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.LeadingMarginSpan;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Draws the lists of post and step texts for Html.fromHtml, which leaves them out before API 24.
 * prepareHtml renames the list tags so that they reach handleTag: every item gets a bullet, or its
 * number in an ordered list, and its lines are indented past that mark as measured with the text's
 * paint.
 */
public class HtmlImageGetter implements Html.TagHandler {

    private final TextPaint paint;
    /**
     * One entry per open list: 0 for a bulleted list, otherwise the number of its next item.
     */
    private final Deque<Integer> lists = new ArrayDeque<>();
    private final Deque<Integer> itemStarts = new ArrayDeque<>();
    private final Deque<String> itemMarks = new ArrayDeque<>();

    public HtmlImageGetter(TextPaint paint) {
        this.paint = paint;
    }

    public static String prepareHtml(String html) {
        // For example "<ol><li>Mix</li></ol>" becomes "<listol><listli>Mix</listli></listol>".
        return html.replaceAll("(?i)<(/?)(ul|ol|li)(?=[\\s>/])", "<$1list$2");
    }

    public static String formatHtml(String html) {
        return prepareHtml(html);
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        switch (tag.toLowerCase()) {
            case "listul":
            case "listol":
                if (opening) {
                    lists.push(tag.equalsIgnoreCase("listol") ? 1 : 0);
                } else if (!lists.isEmpty()) {
                    lists.pop();
                }
                break;
            case "listli":
                if (opening) {
                    if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                        output.append('\n');
                    }
                    int number = lists.isEmpty() ? 0 : lists.peek();
                    String mark = number > 0 ? number + ". " : "\u2022 ";
                    if (number > 0) {
                        lists.pop();
                        lists.push(number + 1);
                    }
                    itemStarts.push(output.length());
                    itemMarks.push(mark);
                    output.append(mark);
                } else if (!itemStarts.isEmpty()) {
                    int start = itemStarts.pop();
                    // Nested lists start one bullet width further in.
                    int first = (int) (Math.max(lists.size() - 1, 0) * paint.measureText("\u2022 "));
                    int rest = first + (int) paint.measureText(itemMarks.pop());
                    output.append('\n');
                    output.setSpan(new LeadingMarginSpan.Standard(first, rest), start, output.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                break;
        }
    }
}
