package com.tortanor.ui.favoriteswidget;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.db.FavoritesTable;
import com.talsatix.db.FavoritesTableTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 72: the home-screen widget lists the stored favorites. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesWidgetTest {

    @Test
    public void widgetShowsAStoredFavorite() {
        FavoritesTable table = (FavoritesTable) KandyApplication.getInstance().getDataBase().getTable("Favorites_Table");
        table.updateFavorites(FavoritesTableTest.favorites("ann@standin.test"), true);
        Context app = RuntimeEnvironment.getApplication();
        WidgetService service = Robolectric.setupService(WidgetService.class);
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(new Intent(app, WidgetService.class));
        factory.onDataSetChanged();
        assertEquals(1, factory.getCount());
        View cell = factory.getViewAt(0).apply(app, new FrameLayout(app));
        assertEquals(View.VISIBLE, cell.findViewById(R.id.widget_fring_logo).getVisibility());
    }
}
