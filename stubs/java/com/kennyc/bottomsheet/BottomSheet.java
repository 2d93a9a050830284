// Stand-in for kennyc's BottomSheet library (not served): a dialog anchored to the bottom of the
// screen that shows a given view, or the apps that can handle a share intent.
package com.kennyc.bottomsheet;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

public class BottomSheet extends Dialog {

    public BottomSheet(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Lists the apps that handle the intent; tapping one sends the intent to it. Null when no app
     * handles it.
     */
    public static BottomSheet createShareBottomSheet(final Context context, final Intent intent, String shareTitle, boolean showAsGrid) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
        if (apps == null || apps.isEmpty())
            return null;

        final BottomSheet sheet = new BottomSheet(context);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        if (shareTitle != null) {
            TextView title = new TextView(context);
            title.setText(shareTitle);
            title.setPadding(padding, padding, padding, padding / 2);
            list.addView(title);
        }
        // Each row shows only the app's label, and showAsGrid is ignored, so the apps always form
        // a plain vertical list; the library also shows each app's icon and can lay the apps out
        // as a grid.
        for (final ResolveInfo app : apps) {
            TextView row = new TextView(context);
            row.setText(app.loadLabel(pm));
            row.setPadding(padding, padding / 2, padding, padding / 2);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent target = new Intent(intent);
                    target.setComponent(new ComponentName(app.activityInfo.packageName, app.activityInfo.name));
                    context.startActivity(target);
                    sheet.dismiss();
                }
            });
            list.addView(row);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        sheet.setContentView(scroll);
        return sheet;
    }

    public static class Builder {
        private final Context context;
        private View view;
        private int sheetRes;
        private int titleRes;
        private BottomSheetListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        /** Shows the items of the menu resource as rows; a tap goes to the listener. */
        public Builder setSheet(int sheetRes) {
            this.sheetRes = sheetRes;
            return this;
        }

        public Builder setTitle(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public Builder setListener(BottomSheetListener listener) {
            this.listener = listener;
            return this;
        }

        public BottomSheet create() {
            final BottomSheet sheet = new BottomSheet(context);
            if (view != null)
                sheet.setContentView(view);
            else if (sheetRes != 0)
                sheet.setContentView(menuView(sheet));
            if (listener != null) {
                sheet.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // The object passed is always null here; the library passes the object
                        // that was given to its builder.
                        listener.onSheetShown(sheet, null);
                    }
                });
                sheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The dismiss event is always 0 here, whatever closed the sheet; the
                        // library passes a value that tells how the sheet was dismissed.
                        listener.onSheetDismissed(sheet, null, 0);
                    }
                });
            }
            return sheet;
        }

        private View menuView(final BottomSheet sheet) {
            Menu menu = new PopupMenu(context, new View(context)).getMenu();
            new MenuInflater(context).inflate(sheetRes, menu);
            int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
            LinearLayout list = new LinearLayout(context);
            list.setOrientation(LinearLayout.VERTICAL);
            if (titleRes != 0) {
                TextView title = new TextView(context);
                title.setText(titleRes);
                title.setPadding(padding, padding, padding, padding / 2);
                list.addView(title);
            }
            for (int i = 0; i < menu.size(); i++) {
                final MenuItem item = menu.getItem(i);
                if (!item.isVisible())
                    continue;
                TextView row = new TextView(context);
                row.setText(item.getTitle());
                row.setPadding(padding, padding / 2, padding, padding / 2);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null)
                            listener.onSheetItemSelected(sheet, item, null);
                        sheet.dismiss();
                    }
                });
                list.addView(row);
            }
            return list;
        }

        public BottomSheet show() {
            BottomSheet sheet = create();
            sheet.show();
            return sheet;
        }
    }
}
