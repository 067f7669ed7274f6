/*
 * Adds nothing; all behaviour comes from the inherited payment callback activity.
 */
package uni.UNI3FD8EE5.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXEntryActivity extends AbsWXPayCallbackActivity {
}
