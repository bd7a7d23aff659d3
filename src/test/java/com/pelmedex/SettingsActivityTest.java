/*
 * Checks SettingsActivity's feedback form and its two legal links. Views are found by their exact
 * shown text through Phone.find. Feedback gets an error toast until both fields hold text. Each
 * link starts WebActivity, which is then built from that intent to confirm the page its WebView
 * loaded.
 */
package com.pelmedex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.quarito.littlebuilders.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void feedbackNeedsBothFields() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The label's parent row holds the form. Children 1 and 3 are cast to EditText, so a
        // change in the row's child order breaks these casts. The label is matched with its two
        // trailing spaces.
        ViewGroup row = (ViewGroup) Phone.find(settings, "问题描述：  ").getParent();
        ((EditText) row.getChildAt(1)).setText("游戏卡顿");
        // With only the description filled, the incomplete-feedback toast appears.
        Phone.find(settings, "提交").performClick();
        assertEquals("请正确完整填写反馈信息", ShadowToast.getTextOfLatestToast());
        ((EditText) row.getChildAt(3)).setText("player@example.com");
        Phone.find(settings, "提交").performClick();
        assertEquals("谢谢反馈", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void legalLinksOpenTheirPagesInWebActivity() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        String[] labels = {"查看隐私政策", "查看用户协议"};
        String[] pages = {"privacy", "user"};
        for (int i = 0; i < 2; i++) {
            Phone.find(settings, labels[i]).performClick();
            // The started intent is fed to a real WebActivity, so the test checks what the WebView
            // loaded, not only the extra.
            WebActivity web = Robolectric.buildActivity(WebActivity.class, Phone.nextStarted()).setup().get();
            // WebActivity sets its WebView as the content view, making it the only child of
            // android.R.id.content.
            WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals("http://product.vendor.example/" + pages[i] + "/littlebuilders.html", shadowOf(page).getLastLoadedUrl());
        }
    }
}
