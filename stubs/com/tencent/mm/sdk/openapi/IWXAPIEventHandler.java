// Stand-in for WeChat's SDK interface of this name, which no registry serves: only what the app uses.
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
