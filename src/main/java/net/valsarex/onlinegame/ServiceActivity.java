package net.valsarex.onlinegame;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Hidden service screen, opened from the About screen's image (request 300). Each button returns
 * its result to the game activity: 301 turns debug logging on, 302 subscribes to the "TEST" push
 * tag, 303 asks for the game rules again.
 */
public class ServiceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_activity);
    }

    public void ServiceDebugClick(View view) {
        finishWith(301);
    }

    public void ServicePushTestClick(View view) {
        finishWith(302);
    }

    public void ServiceRulesResetClick(View view) {
        finishWith(303);
    }

    /**
     * The game activity tells these apart by result code alone. Back gives RESULT_CANCELED (0),
     * which matches none of 301, 302 and 303.
     */
    private void finishWith(int resultCode) {
        setResult(resultCode);
        finish();
    }
}
