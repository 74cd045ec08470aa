package com.renrinix.freeflight.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * A text that a tap does not edit: editing starts with startEdition() and ends with the keyboard's
 * done key (action 1, validate) or back key, or with cancelEdition() (action 0, cancel).
 */
public class UnclickableEditText extends EditText {

    public static final int ACTION_CANCEL = 0;
    public static final int ACTION_VALIDATE = 1;

    /**
     * Told how an edition ended.
     */
    public interface OnActionListener {
        void onAction(int action);
    }

    @Nullable
    private OnActionListener mOnActionListener;
    private boolean mEditing;

    public UnclickableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setImeOptions(EditorInfo.IME_ACTION_DONE);
        setEditable(false);
        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (mEditing && actionId == EditorInfo.IME_ACTION_DONE) {
                    endEdition(ACTION_VALIDATE);
                    return true;
                }
                return false;
            }
        });
    }

    public void setOnActionListener(@Nullable OnActionListener listener) {
        mOnActionListener = listener;
    }

    public boolean isEditing() {
        return mEditing;
    }

    /**
     * Makes the text editable, selects it and shows the keyboard.
     */
    public void startEdition() {
        if (!mEditing) {
            mEditing = true;
            setEditable(true);
            requestFocus();
            selectAll();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * Ends an edition in progress as cancelled.
     */
    public void cancelEdition() {
        if (mEditing) {
            endEdition(ACTION_CANCEL);
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (mEditing && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            endEdition(ACTION_CANCEL);
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Out of an edition, touches go to the views behind, such as the status bar.
        return mEditing && super.onTouchEvent(event);
    }

    private void endEdition(int action) {
        mEditing = false;
        setEditable(false);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
        if (mOnActionListener != null) {
            mOnActionListener.onAction(action);
        }
    }

    private void setEditable(boolean editable) {
        setFocusable(editable);
        setFocusableInTouchMode(editable);
        setCursorVisible(editable);
        setClickable(editable);
        setLongClickable(editable);
    }
}
