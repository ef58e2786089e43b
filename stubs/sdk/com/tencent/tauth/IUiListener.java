// Stand-in for the QQ SDK's IUiListener (answers of a QQ sign-in, lookup or share).
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
