package com.sellevan.pregnancy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;

/** Premium, the widget, and the home screen as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void premiumAnswersUnpaidAndAdsStay() {
        Premium premium = Robolectric.buildActivity(Premium.class).setup().get();
        assertEquals(View.VISIBLE, premium.buy.getVisibility());
        premium.buy.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(premium.getString(R.string.prem_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(premium).getInt("RemAds", 0));
        assertEquals(View.VISIBLE, premium.buy.getVisibility());
    }

    @Test
    public void anOwnedPurchaseRemovesTheAds() throws Exception {
        Premium premium = Robolectric.buildActivity(Premium.class).setup().get();
        // Only a test plays the store that answers paid.
        premium.onPurchasesUpdated(BillingClient.BillingResponse.OK, Collections.singletonList(
                new Purchase("{\"productId\":\"premium\",\"purchaseToken\":\"t-1\"}", "")));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(premium).getInt("RemAds", 0));
        assertEquals("t-1", premium.getSharedPreferences(Helper.SHARED_PREF, 0).getString(Helper.PURCHASE_TOKEN, ""));
        assertEquals(View.GONE, premium.buy.getVisibility());
    }

    @Test
    public void theWidgetShowsTheProgress() {
        Calendar menstr = Calendar.getInstance();
        menstr.add(Calendar.DATE, -100);
        ContentValues cv = new ContentValues();
        cv.put("DATE_MENSTR", new SimpleDateFormat("yyyy-MM-dd").format(menstr.getTime()));
        new DB(RuntimeEnvironment.getApplication()).getWritableDatabase().update("SETT", cv, null, null);

        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int id = shadowOf(manager).createWidget(MyWidgetProvider.class, R.layout.widget);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateWidgetService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(UpdateWidgetService.class, started).create().startCommand(0, 1);

        View widget = shadowOf(manager).getViewFor(id);
        assertEquals("14 weeks + 2 days", ((TextView) widget.findViewById(R.id.week)).getText().toString());
        assertTrue(((TextView) widget.findViewById(R.id.days_left)).getText().toString().startsWith("180 "));
    }
}
