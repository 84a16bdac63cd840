/*
 * Picks one cross-promotion to show and opens a full-screen activity for it. A single shared
 * instance, set up by initInstance, fetches the promotion list through PromoMessageTask. Its
 * callback sorts the list by ascending priority and takes the first entry whose package is not
 * installed and whose name is not in the PROMOEDLIST preferences. If no entry passes, the records
 * are cleared and the scan repeats without that test. The chosen name is recorded, its image is
 * loaded by PhotoLoadTask and cached under its URL, and PromotionActivity is started with that URL
 * so it can read the bitmap back from the cache.
 */
package com.garvovo.promo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PromoManager {
    private Activity activity;
    private String gameName;
    private List<Promotion> promotionList;
    /**
     * Bitmap store keyed by image URL. It is how the image reaches PromotionActivity, which
     * receives only the URL.
     */
    private LruCache<String, Bitmap> mCache;

    private static PromoManager instance = null;

    /**
     * Only the first call sets the game name; later calls hand over their activity, so a destroyed
     * one is not kept.
     */
    public static void initInstance(Activity activity, String gameName) {
        if (instance == null) {
            instance = new PromoManager(activity, gameName);
        } else {
            instance.activity = activity;
        }
    }

    /**
     * Returns null until initInstance has run.
     */
    public static PromoManager getInstance() {
        return instance;
    }

    private PromoManager(Activity activity, String gameName) {
        this.activity = activity;
        this.gameName = gameName;

        if (instance == null) {
            instance = this;

            // The budget is a quarter of the heap limit in bytes, so a 256 MB limit gives a 64 MB
            // cache. sizeOf reports each bitmap's byte count, so the limit counts bytes rather
            // than entries.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory());
            final int cacheSize = maxMemory / 4;

            mCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };
        }
    }

    public void StartPromo() {
        Log.d("PromoManager", "StartPromo");
        PromoMessageTask task = new PromoMessageTask(new PromoMessageTask.Delegate() {
            @Override
            public void execute(List<Promotion> promotionList) {
                choosePromotion(promotionList);
            }
        }, gameName);
        task.execute();
    }

    private void choosePromotion(List<Promotion> promotionList) {
        Log.d("PromoManager", "choosePromotion");

        this.promotionList = promotionList;

        // The list passed in is sorted in place, ascending, so priority 1 is tried before priority
        // 5.
        Collections.sort(this.promotionList, new Comparator<Promotion>() {
            @Override
            public int compare(Promotion lhs, Promotion rhs) {
                return lhs.getPriority() - rhs.getPriority();
            }
        });

        Promotion matched = null;

        // Show first promo that is neither installed nor already shown
        for (Promotion promotion : promotionList) {
            if (!Utils.isAppInstalled(activity, promotion.getAndroid_package()) && !isPromoed(promotion.getName())) {
                matched = promotion;
                break;
            }
        }

        // Every candidate is installed or already shown. Clearing the records restarts the
        // rotation, and matched stays null only if every listed app is installed.
        if (matched == null) {
            // Clear promoed records
            clearPromoedRecords();

            // Start from first
            for (Promotion promotion : promotionList) {
                if (!Utils.isAppInstalled(activity, promotion.getAndroid_package())) {
                    matched = promotion;
                    break;
                }
            }
        }

        if (matched != null) {
            Log.d("PromoManager", "choosePromotion result = " + matched.getName() + " url = " + matched.getPromoimage());
            // Recorded before the image loads, so a failed download still counts this promotion as
            // shown.
            recordPromo(matched.getName());

            final String promotedPackage = matched.getAndroid_package();

            // Get the image
            PhotoLoadTask task = new PhotoLoadTask(new PhotoLoadTask.Delegate() {
                @Override
                public void execute(String url, Bitmap bitmap) {
                    // No activity is started when the image fails to load.
                    if (bitmap != null) {
                        cacheBitmap(url, bitmap);
                        showPromotionActivity(url, promotedPackage);
                    }
                }
            }, matched.getPromoimage());
            task.execute();
        }
    }

    private void cacheBitmap(String url, Bitmap bitmap) {
        mCache.put(url, bitmap);
    }

    public Bitmap getBitmapFromCache(String url) {
        return mCache.get(url);
    }

    private void showPromotionActivity(final String imageUrl, final String promotedPackage) {
        // runOnUiThread runs the activity start on the main thread, whatever thread the image
        // callback arrives on.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, PromotionActivity.class);
                intent.putExtra("bitmapUrl", imageUrl);
                // The storeUrl extra carries the package name, which PromotionActivity passes to
                // Utils.openStore.
                intent.putExtra("storeUrl", promotedPackage);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * A promotion counts as shown when its name has a stored entry in PROMOEDLIST. recordPromo
     * writes the name itself as the value.
     */
    private boolean isPromoed(String promotionName) {
        SharedPreferences sp = activity.getSharedPreferences("PROMOEDLIST", Context.MODE_PRIVATE);
        String value = sp.getString(promotionName, "");
        return !value.equals("");
    }

    private void recordPromo(String promotionName) {
        SharedPreferences sp = activity.getSharedPreferences("PROMOEDLIST", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putString(promotionName, promotionName);
        // apply updates the in-memory preferences at once, so isPromoed sees the record
        // immediately, while the disk write happens later.
        e.apply();
    }

    private void clearPromoedRecords() {
        SharedPreferences sp = activity.getSharedPreferences("PROMOEDLIST", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.clear();
        e.apply();
    }
}
