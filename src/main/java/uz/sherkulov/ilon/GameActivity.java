package uz.sherkulov.ilon;

import android.app.Activity;
import android.os.Bundle;

import com.garvovo.promo.PromoManager;

/**
 * Stand-in for the game's own activity (the game runs on an engine that is not rebuilt here): it
 * starts the promotion as the game does, and nothing more.
 */
public class GameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared instance is set up here, with this activity and the game's name, before
        // getInstance is used.
        PromoManager.initInstance(this, "ilon");
        PromoManager.getInstance().StartPromo();
    }
}
