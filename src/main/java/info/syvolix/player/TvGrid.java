/*
 * Lays cards out as a grid of equal-width columns inside a vertical LinearLayout, opening a new
 * horizontal row every time the slot counter wraps to zero. The static helpers size the grid from
 * the screen width before the grid is built.
 */
package info.syvolix.player;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.Space;

final class TvGrid {
    private final LinearLayout parent;
    private final int columns;
    private final int gutter;
    private LinearLayout row;
    /**
     * Next column to fill in the current row; 0 means a new row is needed.
     */
    private int slot;

    TvGrid(LinearLayout parent, int columns, int gutter) {
        this.parent = parent;
        this.columns = columns;
        this.gutter = gutter;
    }

    static int availableWidthDp(Main main, LinearLayout layout) {
        float density = main.getResources().getDisplayMetrics().density;
        // Padding is in pixels, so it is divided by density to subtract it from the dp screen
        // width.
        int insets = Math.round((layout.getPaddingLeft() + layout.getPaddingRight()) / density);
        return Math.max(1, main.getResources().getConfiguration().screenWidthDp - insets);
    }

    static int columns(int availableWidthDp, int columnWidthDp, int maxColumns) {
        // Example: 960 dp with 300 dp columns and a maximum of 4 gives 3; the result is never
        // below 1. The column width must be nonzero.
        return Math.max(1, Math.min(maxColumns, availableWidthDp / columnWidthDp));
    }

    void add(View card) {
        if (slot == 0) {
            row = new LinearLayout(parent.getContext());
            row.setBaselineAligned(false);
            parent.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Pre-fill the row with placeholders so a partial last row keeps equal column widths
            for (int i = 0; i < columns; ++i) {
                Space filler = new Space(parent.getContext());
                filler.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                row.addView(filler, params());
            }
        }
        // Replaces the placeholder at this slot, so the row always holds exactly columns children.
        row.removeViewAt(slot);
        row.addView(card, slot, params());
        // Columns must be at least 1 or this modulo fails.
        slot = (slot + 1) % columns;
    }

    private LinearLayout.LayoutParams params() {
        // Zero width with weight 1 splits the row equally among all children, placeholders
        // included.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(gutter, gutter, gutter, gutter);
        return params;
    }
}
