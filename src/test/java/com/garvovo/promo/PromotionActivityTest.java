/*
 * Builds PromotionActivity straight from an intent with bitmapUrl and storeUrl extras, after
 * giving PromoManager a fresh instance, and checks what its two views do when tapped.
 */
package com.garvovo.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.garvovo.sdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PromotionActivityTest {
    private PromotionActivity promotion;

    @Before
    public void setUp() throws Exception {
        PromoManagerTest.resetPromoManager();
        // A plain activity serves as the context for the instance.
        PromoManager.initInstance(Robolectric.buildActivity(Activity.class).setup().get(), "ilon");
        promotion = startPromotion();
    }

    private static PromotionActivity startPromotion() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PromotionActivity.class);
        intent.putExtra("bitmapUrl", "http://localhost:8080/images/brick_tower.png");
        intent.putExtra("storeUrl", "com.example.bricktower");
        return Robolectric.buildActivity(PromotionActivity.class, intent).setup().get();
    }

    @Test
    public void screenRestoredAfterProcessDeathOpensWithoutPromoManager() throws Exception {
        // Clearing the instance after setUp leaves PromoManager empty, as after a process restart,
        // and the screen is expected to work anyway.
        PromoManagerTest.resetPromoManager();
        promotion = startPromotion();

        // Reuses the tap test's steps and checks on this new activity.
        tapOnImageOpensStorePageAndCloses();
    }

    @Test
    public void tapOnImageOpensStorePageAndCloses() {
        promotion.findViewById(R.id.banner_image).performClick();

        Intent store = shadowOf(promotion).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.bricktower", store.getDataString());
        assertTrue(promotion.isFinishing());
    }

    @Test
    public void tapOnCloseButtonClosesWithoutStartingAnything() {
        promotion.findViewById(R.id.closeBtn).performClick();

        // Null means the close button started no activity.
        assertNull(shadowOf(promotion).getNextStartedActivity());
        assertTrue(promotion.isFinishing());
    }
}
