/*
 * Runs GameActivity under Robolectric against PromoServer, which is started for each test on a
 * free local port with PromoMessageTask.serverUrl pointed at it. Each test starts the game, lets
 * the promotion fetch and the image download finish, and reads the activity that the game then
 * started, if any. Between them the tests check the intent's extras, PromotionActivity's layout,
 * the skipping of installed apps, the rotation through shown promotions, and that failures open
 * nothing.
 */
package com.garvovo.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garvovo.sdk.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import stubs.PromoServer;
import uz.sherkulov.ilon.GameActivity;

/**
 * The game's start through to PromotionActivity, against the promotion server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PromoManagerTest {
    private HttpServer server;
    private String base;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        // Cleared first so that GameActivity's initInstance call builds a fresh PromoManager for
        // this test.
        resetPromoManager();
        // Port 0 lets the system pick a free port; the data comes from the stubs folder in the
        // working directory.
        server = PromoServer.start(0, Paths.get("stubs"));
        base = "http://localhost:" + server.getAddress().getPort();
        // The static address must be set again for each test, since each server gets a new port.
        PromoMessageTask.serverUrl = base;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** PromoManager keeps its first instance, and Robolectric keeps static fields from test to test. */
    static void resetPromoManager() throws Exception {
        Field instance = PromoManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Starts the game as Android would; returns the promotion that it opens, or null. */
    private Intent startGame() throws Exception {
        // setup() runs the activity through onCreate, where it creates the PromoManager and calls
        // StartPromo.
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        return awaitPromotion();
    }

    private Intent awaitPromotion() throws Exception {
        // Two rounds: the promotions' fetch, then the image's download. Each waits for the queued
        // tasks, then runs what they posted to the main thread.
        for (int round = 0; round < 2; round++) {
            // An empty task queued behind the others: AsyncTask's serial executor runs tasks in
            // order, so once this one finishes, every task queued before it has finished too.
            FutureTask<Void> queued = new FutureTask<Void>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(queued);
            queued.get(10, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper();
        }
        // getNextStartedActivity removes the intent it returns, so later calls see only newer
        // starts; null means nothing was started.
        return shadowOf(game).getNextStartedActivity();
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers the package with Robolectric's package manager, so getPackageInfo finds it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void gameStartOpensLowestPriorityPromotion() throws Exception {
        Intent intent = startGame();

        assertEquals(PromotionActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.example.bricktower", intent.getStringExtra("storeUrl"));
        // The server builds promoimage from the request's Host header, so the URL carries this
        // test's port.
        assertEquals(base + "/images/brick_tower.png", intent.getStringExtra("bitmapUrl"));
    }

    @Test
    public void promotionShowsDownloadedImageCentredWithSquareCloseButton() throws Exception {
        PromotionActivity promotion = Robolectric.buildActivity(PromotionActivity.class, startGame()).setup().get();
        Point screen = new Point();
        promotion.getWindowManager().getDefaultDisplay().getSize(screen);

        ImageView banner = promotion.findViewById(R.id.banner_image);
        Bitmap bitmap = ((BitmapDrawable) banner.getDrawable()).getBitmap();
        FrameLayout.LayoutParams image = (FrameLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(120, bitmap.getWidth());
        assertEquals(200, bitmap.getHeight());
        // The banner takes three quarters of each screen side, truncated: a 480-pixel-wide screen
        // gives 360.
        assertEquals((int) (screen.x * 0.75), image.width);
        assertEquals((int) (screen.y * 0.75), image.height);
        assertEquals(Gravity.CENTER, image.gravity);

        FrameLayout.LayoutParams close = (FrameLayout.LayoutParams) promotion.findViewById(R.id.closeBtn).getLayoutParams();
        // The close button is square, with both sides a tenth of the screen width: a width of 480
        // gives 48.
        assertEquals((int) (screen.x * 0.1), close.width);
        assertEquals((int) (screen.x * 0.1), close.height);
        assertEquals(Gravity.RIGHT | Gravity.TOP, close.gravity);
    }

    @Test
    public void installedAppIsSkipped() throws Exception {
        install("com.example.bricktower");

        // With the first choice installed, the next one is opened instead.
        assertEquals("com.example.skyhopper", startGame().getStringExtra("storeUrl"));
    }

    @Test
    public void shownPromotionsAreSkippedUntilAllWereShownThenTheRoundStartsAgain() throws Exception {
        assertEquals("com.example.bricktower", startGame().getStringExtra("storeUrl"));
        // The three promotions are shown once each in order, and then the order starts over at
        // bricktower.
        String[] next = {"com.example.skyhopper", "com.example.riverrun", "com.example.bricktower", "com.example.skyhopper"};
        for (String expected : next) {
            // Later starts reuse the same PromoManager and game activity, so the record of what
            // was shown carries over.
            PromoManager.getInstance().StartPromo();
            assertEquals(expected, awaitPromotion().getStringExtra("storeUrl"));
        }
    }

    @Test
    public void nothingOpensWhenEveryAppIsInstalled() throws Exception {
        install("com.example.bricktower");
        install("com.example.skyhopper");
        install("com.example.riverrun");

        assertNull(startGame());
    }

    @Test
    public void nothingOpensWithoutServer() throws Exception {
        // With the server gone, the fetch fails and the promotion list arrives empty.
        server.stop(0);

        assertNull(startGame());
    }

    @Test
    public void failedImageDownloadOpensNothingButCountsAsShown() throws Exception {
        Path data = Files.createTempDirectory("promotions");
        // A single row whose image file does not exist, so its download gets a 404 and a null
        // bitmap.
        Files.write(data.resolve("promotions.tsv"), "Lost Image\t1\tcom.example.lost\tmissing.png\n".getBytes("UTF-8"));
        server.stop(0);
        server = PromoServer.start(0, data);
        // The restarted server has a new port, so the address is set again.
        PromoMessageTask.serverUrl = "http://localhost:" + server.getAddress().getPort();

        assertNull(startGame());
        // The promotion is recorded under its own name in the PROMOEDLIST preferences even though
        // nothing opened.
        assertEquals("Lost Image", game.getSharedPreferences("PROMOEDLIST", Context.MODE_PRIVATE).getString("Lost Image", ""));
    }
}
