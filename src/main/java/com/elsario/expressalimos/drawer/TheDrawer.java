package com.elsario.expressalimos.drawer;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.elsario.expressalimos.MainActivity;
import com.elsario.expressalimos.R;
import com.elsario.expressalimos.fragments.MapFragment;

/**
 * The menu in MainActivity's DrawerLayout: its entries are client pages. The list is in single
 * choice mode, so a click, by touch or through performItemClick, marks the entry's row as
 * selected; then the drawer closes and the shown MapFragment loads the entry's page.
 */
public class TheDrawer {

    public DrawerLayout drawer;
    public ListView mDrawerList;
    public View newSelectedView;

    public TheDrawer(Context context) {
        final MainActivity mainActivity = (MainActivity) context;
        final String[] pages = context.getResources().getStringArray(R.array.drawer_pages);
        drawer = mainActivity.findViewById(R.id.drawer_layout);
        mDrawerList = mainActivity.findViewById(R.id.left_drawer);
        mDrawerList.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_activated_1,
                context.getResources().getStringArray(R.array.drawer_labels)));

        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawer.closeDrawer(mDrawerList);
                ((MapFragment) mainActivity.currentFragment).loadOnWebview(pages[position]);
            }
        });
    }
}
