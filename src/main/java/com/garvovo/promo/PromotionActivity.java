/*
 * Shows the chosen promotion image centred at three quarters of the screen size, with a square
 * close button in the top right corner. The bitmap is not carried in the intent. The activity
 * reads the bitmapUrl extra and looks the bitmap up in PromoManager's cache. Tapping the image
 * opens the store for the package in storeUrl and closes the activity; tapping close only closes
 * it.
 */
package com.garvovo.promo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garvovo.sdk.R;

public class PromotionActivity extends Activity {
    private String promotedPackage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promotion);

        Display display = getWindowManager().getDefaultDisplay();
        Point sizePoint = new Point();

        display.getSize(sizePoint);

        ImageView imageView = findViewById(R.id.banner_image);
        Intent intent = getIntent();
        if (intent != null) {
            promotedPackage = intent.getStringExtra("storeUrl");
            String url = intent.getStringExtra("bitmapUrl");
            PromoManager manager = PromoManager.getInstance();
            // This is null when initInstance has not run in this process or the bitmap is no
            // longer cached. Either case leaves the image view without a bitmap.
            Bitmap bitmap = manager == null ? null : manager.getBitmapFromCache(url);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }

        // On a 1080x1920 screen the image area is 810x1440.
        int imageW = (int)(sizePoint.x * 0.75);
        int imageH = (int)(sizePoint.y * 0.75);

        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(imageW, imageH, Gravity.CENTER);
        imageView.setLayoutParams(fl);

        ImageView closeView = findViewById(R.id.closeBtn);

        // Both sides are taken from the width, so the button is square: 108x108 on a 1080-wide
        // screen.
        int closeBtnW = (int)(sizePoint.x * 0.1);
        int closeBtnH = (int)(sizePoint.x * 0.1);

        FrameLayout.LayoutParams cfl = new FrameLayout.LayoutParams(closeBtnW, closeBtnH, Gravity.RIGHT| Gravity.TOP);
        closeView.setLayoutParams(cfl);
    }

    private int toPixelUnits(int dipUnit) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dipUnit * density);
    }

    public void onClickImage(View v) {
        Utils.openStore(PromotionActivity.this, promotedPackage);
        finish();
    }

    public void onClickClose(View v) {
        finish();
    }
}
