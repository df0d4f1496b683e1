/*
 * Wraps a PopupMenu anchored to a view and forces it to show each item's icon beside its title.
 * The constructor uses the public switch on Android 10 and later, and reaches it by reflection on
 * older releases. Callers then fill the menu through getMenu() or getMenuInflater(), set a
 * listener and call show().
 */
package cn.com.torsanix.app.widgets;

import android.content.Context;
import android.os.Build;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.lang.reflect.Field;

/**
 * A popup menu anchored to a view that shows its items' icons beside their titles.
 */
public class IconizedMenu {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final PopupMenu popupMenu;

    public IconizedMenu(Context context, View anchor) {
        popupMenu = new PopupMenu(context, anchor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            popupMenu.setForceShowIcon(true);
        } else {
            // Before Android 10 the switch is only on the menu's internal popup helper.
            try {
                // If the private field or its method is not found, the exception is caught below
                // and the menu still shows, only without icons.
                Field field = PopupMenu.class.getDeclaredField("mPopup");
                field.setAccessible(true);
                Object helper = field.get(popupMenu);
                helper.getClass().getMethod("setForceShowIcon", boolean.class).invoke(helper, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public MenuInflater getMenuInflater() {
        return popupMenu.getMenuInflater();
    }

    public Menu getMenu() {
        return popupMenu.getMenu();
    }

    public void setOnMenuItemClickListener(final OnMenuItemClickListener listener) {
        // A null listener clears PopupMenu's listener rather than wrapping null.
        popupMenu.setOnMenuItemClickListener(listener == null ? null : new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return listener.onMenuItemClick(item);
            }
        });
    }

    public void show() {
        popupMenu.show();
    }
}
