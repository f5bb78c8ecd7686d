package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The premium map shop, from the map's menu: the store's products are listed; a purchase the user cancels leaves nothing owned. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
    }

    @Test
    public void shopListsTheStoresProductsAndACancelledPurchaseLeavesThemUnowned() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        assertTrue(shadowOf(map).clickMenuItem(2010));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(AustraliaPremiumMapsShopActivity.class.getName(), open.getComponent().getClassName());
        AustraliaPremiumMapsShopActivity shop = Robolectric.buildActivity(AustraliaPremiumMapsShopActivity.class, open).setup().visible().get();
        settle();

        RecyclerView list = shop.findViewById(android.R.id.list);
        assertNotNull(list.getAdapter());
        assertTrue(list.getAdapter().getItemCount() > 0);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        StringBuilder texts = new StringBuilder();
        collect(first.itemView, texts);
        assertTrue(texts.toString(), texts.toString().contains(com.android.billingclient.api.BillingClient.ONE_TIME_PRICE));

        first.itemView.performClick();
        settle();
        assertTrue(((GoogleIabManager) AppUtils.INSTANCE.getPurchaseHandler(app)).getOwnedSkus().isEmpty());
    }

    private static void collect(android.view.View v, StringBuilder out) {
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    @Test
    public void drawersUpgradeEntryShowsTheStoresProVersionProducts() throws Exception {
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        android.widget.ListView drawer = map.getNavigationDrawerFragment().requireView().findViewById(R.id.resIdDrawerList);
        DrawerTest.click(drawer, 14);
        settle();
        ShopDialogFragment shop = null;
        for (androidx.fragment.app.Fragment f : map.getSupportFragmentManager().getFragments()) {
            if (f instanceof ShopDialogFragment) shop = (ShopDialogFragment) f;
        }
        assertNotNull(shop);
        RecyclerView list = shop.requireView().findViewById(android.R.id.list);
        assertTrue(list.getAdapter().getItemCount() > 0);
    }
}
