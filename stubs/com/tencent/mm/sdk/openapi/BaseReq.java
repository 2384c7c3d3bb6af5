// Stand-in for WeChat's SDK class of this name, which no registry serves: only what the app uses.
package com.tencent.mm.sdk.openapi;

/**
 * Declares no members, unlike the SDK class, which declares abstract getType.
 */
public abstract class BaseReq {
}
