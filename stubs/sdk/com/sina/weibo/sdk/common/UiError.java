// Stand-in for the Weibo SDK's UiError (the error a Weibo sign-in reports).
package com.sina.weibo.sdk.common;

public class UiError {
}
