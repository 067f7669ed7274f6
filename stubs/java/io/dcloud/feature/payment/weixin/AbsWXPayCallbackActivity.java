/*
 * Stand-in for the uni-app host's WeChat pay result activity. It is a billing stand-in: whatever
 * result it is started with, it logs it, answers unpaid and finishes.
 */
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public abstract class AbsWXPayCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("WXPayCallback", "WeChat result " + getIntent() + ": answered unpaid");
        setResult(RESULT_CANCELED);
        finish();
    }
}
