/*
 * Acts as the WeChat SDK event handler, but on creation it only forwards to MainActivity with a
 * custom action and closes itself; the request and response callbacks just print a line to
 * standard output.
 */
package com.renletor.ct.app.weixinbiaoqing.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.android.iman.weixinexpression.BaseActivity;
import com.android.iman.weixinexpression.MainActivity;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler{
    
	Intent mIntent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIntent = new Intent(this, MainActivity.class);
        mIntent.setAction("android.intent.newWin");
        startActivity(mIntent);
        // Finishing right after starting MainActivity keeps this entry screen off the back stack.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
        System.out.println("-------收到请求req.getType()------");
    }

    @Override
    public void onResp(BaseResp resp) {
        // Prints the same text as onReq, so the output does not show whether a request or a
        // response arrived.
        System.out.println("-------收到请求req.getType()------");
    }
}
