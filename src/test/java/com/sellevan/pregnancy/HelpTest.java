/*
 * Checks that Help, started with an integer "key" extra from 1 to 6, loads a bundled asset page
 * into its WebView from a folder named by the default locale's language. shown() builds the
 * activity, takes the WebView's last loaded URL, opens that asset and requires an h1 in it, then
 * returns the asset path. The test runs every key under "en" and "ru".
 */
package com.sellevan.pregnancy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Locale;
import java.util.Scanner;

/** Help as the tools open it: each key shows its bundled page in the device language. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    /**
     * Indexed by key - 1, so key 1 is "movements" and key 6 is "policy".
     */
    private static final String[] PAGES = {"movements", "kegel", "contraction", "mozart", "rules", "policy"};
    private final Locale before = Locale.getDefault();

    @After
    public void restoreLocale() {
        // The default Locale is JVM-wide, so without this a later test would still run in "ru".
        Locale.setDefault(before);
    }

    private static String shown(int key) throws Exception {
        Help help = Robolectric.buildActivity(Help.class, new Intent().putExtra("key", key)).setup().get();
        String url = shadowOf((WebView) help.findViewById(R.id.web)).getLastLoadedUrl();
        String prefix = "file:///android_asset/";
        // Checked before the substring below, which strips exactly this prefix's length.
        assertTrue(url, url.startsWith(prefix));
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(url.substring(prefix.length()));
             Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            assertTrue(url, s.next().contains("<h1>"));
        }
        return url.substring(prefix.length());
    }

    @Test
    public void eachKeyShowsItsPageInTheDeviceLanguage() throws Exception {
        for (String lang : new String[]{"en", "ru"}) {
            Locale.setDefault(new Locale(lang));
            for (int key = 1; key <= 6; key++)
                assertEquals("week/" + (key == 6 ? "en" : lang) + "/" + PAGES[key - 1] + ".html", shown(key));
        }
    }
}
