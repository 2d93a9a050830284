/*
 * Shows a recipe's attribute grid and ingredient list in its full view. bind casts the post to
 * Recipe, so it only works for posts that are Recipe instances. Both sections are rebuilt from
 * scratch on each call. The grid lays items out two per table row; while collapsed it shows at
 * most four, with a more button. A tap on the item view expands it and rebuilds the grid with
 * every attribute.
 */
package net.norderio.androidapps.viewholders;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.definition.Ingredient;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.definition.Recipe;
import net.norderio.androidapps.ui.custom_views.IngredientView;

public class RecipeDetailHolder extends AbstractPostHolder {

    /**
     * Once a tap sets this, it stays true for this holder; nothing in the class sets it back, so
     * later binds show every attribute.
     */
    private boolean expanded = false;

    public RecipeDetailHolder(View view) {
        super(view);
    }

    @Override
    public void bind(final Post2 post) {
        final Recipe recipe = (Recipe)post;
        bindAttributes(recipe);
        bindIngredients(recipe);
    }

    /**
     * Removes old views first so a rebound holder does not append to the previous recipe's
     * ingredients. An empty list hides the title and adds nothing.
     */
    private void bindIngredients(final Recipe recipe) {
        LinearLayout layout = itemView.findViewById(R.id.ingredients_layout);
        layout.removeAllViews();

        if (!recipe.getIngredients().isEmpty()) {
            itemView.findViewById(R.id.ingredients_title).setVisibility(View.VISIBLE);

            for (Ingredient ingredient : recipe.getIngredients()) {
                IngredientView view = new IngredientView(itemView.getContext());
                view.setIngredient(ingredient);
                layout.addView(view);
            }
        } else {
            itemView.findViewById(R.id.ingredients_title).setVisibility(View.GONE);
        }
    }

    private void bindAttributes(final Recipe recipe) {
        TableLayout table = itemView.findViewById(R.id.attributes);
        table.removeAllViews();
        // Seeds one empty row so the loop below always has a last row to read through
        // getChildAt(count - 1).
        table.addView(new TableRow(itemView.getContext()));

        // The count is every attribute when expanded, otherwise at most four: 7 attributes give 4
        // cells collapsed and 7 expanded.
        for (int x = 0; x < (expanded ? recipe.getAttributes().size() : Math.min(4, recipe.getAttributes().size())); x++) {
            View view = LayoutInflater.from(itemView.getContext()).inflate(R.layout.extra_attribute, null);
            // Zero width with weight 1 makes the cells in a row share its width equally; margins
            // are 8 dp on every side but the top.
            TableRow.LayoutParams params = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.weight = 1;
            params.bottomMargin = (int)(AppApplication.getDensity() * 8);
            params.rightMargin = (int)(AppApplication.getDensity() * 8);
            params.leftMargin = (int)(AppApplication.getDensity() * 8);
            view.setLayoutParams(params);
            ((TextView) view.findViewById(R.id.text)).setText(recipe.getAttributes().get(x).getValueName());

            // The four known keys get their own icon and right-aligned text; any other key clears
            // the icon and centres the text.
            switch (recipe.getAttributes().get(x).getKey()) {
                case "comensales":
                    ((ImageView) view.findViewById(R.id.img)).setImageResource(R.drawable.comensales);
                    ((TextView) view.findViewById(R.id.text)).setGravity(Gravity.RIGHT);
                    break;
                case "coste":
                    ((ImageView) view.findViewById(R.id.img)).setImageResource(R.drawable.coste);
                    ((TextView) view.findViewById(R.id.text)).setGravity(Gravity.RIGHT);
                    break;
                case "dificultad":
                    ((ImageView) view.findViewById(R.id.img)).setImageResource(R.drawable.dificuldad);
                    ((TextView) view.findViewById(R.id.text)).setGravity(Gravity.RIGHT);
                    break;
                case "duracion":
                    ((ImageView) view.findViewById(R.id.img)).setImageResource(R.drawable.duracion);
                    ((TextView) view.findViewById(R.id.text)).setGravity(Gravity.RIGHT);
                    break;
                default:
                    ((ImageView) view.findViewById(R.id.img)).setImageDrawable(null);
                    ((TextView) view.findViewById(R.id.text)).setGravity(Gravity.CENTER_HORIZONTAL);
            }

            // Two attributes per row
            TableRow row = (TableRow)table.getChildAt(table.getChildCount() - 1);
            // The first item joins the seeded row, the second joins it too, and the third starts a
            // new row, and so on.
            if (row.getChildCount() < 2) {
                row.addView(view);
            } else {
                TableRow newRow = new TableRow(itemView.getContext());
                newRow.addView(view);
                table.addView(newRow);
            }
        }

        // Fill the empty cell of an odd last row so its item keeps half the width
        if ((expanded || recipe.getAttributes().size() < 4) && recipe.getAttributes().size() % 2 == 1) {
            View leftPad = new View(itemView.getContext());
            TableRow.LayoutParams params = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.weight = 1;
            params.leftMargin = (int)(AppApplication.getDensity() * 8);
            params.rightMargin = (int)(AppApplication.getDensity() * 8);
            leftPad.setLayoutParams(params);
            TableRow row = (TableRow)table.getChildAt(table.getChildCount() - 1);
            row.addView(leftPad);
        }

        // Only a collapsed grid with more than four attributes can expand, and the whole item view
        // takes the tap and rebinds just the attributes. Otherwise the more button is hidden and
        // the item's click listener is cleared.
        if (!expanded && recipe.getAttributes().size() > 4) {
            itemView.findViewById(R.id.more_button).setVisibility(View.VISIBLE);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    expanded = true;
                    bindAttributes(recipe);
                }
            });
        } else {
            itemView.findViewById(R.id.more_button).setVisibility(View.GONE);
            itemView.setOnClickListener(null);
        }
    }
}
