/*
 * A dialog built from the agreement layout that sends clicks to the listener. The agree button
 * calls onLeftBtnClick; the privacy link gives onRightBtnClick with 1, and the user agreement link
 * gives 0. Nothing here dismisses the dialog, so closing it is left to the listener.
 */
package com.dortevex.ccds.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.dortevex.ccds.R;

/**
 * 首次启动时的用户协议对话框：同意 → onLeftBtnClick；用户协议、隐私政策链接 → onRightBtnClick(dialog, 0 / 1)。
 */
public class AgreementDialog extends Dialog implements View.OnClickListener {

    public interface DialogClickListener {
        void onLeftBtnClick(Dialog dialog);

        void onRightBtnClick(Dialog dialog, int type);
    }

    private final DialogClickListener mListener;

    public AgreementDialog(Context context, DialogClickListener listener) {
        super(context);
        mListener = listener;
        setTitle(R.string.agreement_title);
        setContentView(R.layout.dialog_agreement);
        // The back key cannot close the dialog, so the user has to agree or open a link.
        setCancelable(false);
        findViewById(R.id.agreeButton).setOnClickListener(this);
        findViewById(R.id.agreementUserTextView).setOnClickListener(this);
        findViewById(R.id.privacyUserTextView).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.agreeButton) {
            mListener.onLeftBtnClick(this);
        } else {
            // Any clicked view that is not the agree button or the privacy link counts as the user
            // agreement link, with type 0.
            mListener.onRightBtnClick(this, v.getId() == R.id.privacyUserTextView ? 1 : 0);
        }
    }
}
