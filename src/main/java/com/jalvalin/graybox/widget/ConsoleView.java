/*
 * Console input where the first lockSize characters, or all text while input is locked, cannot be
 * changed. A TextWatcher snapshots text and cursor before any change starting inside the locked
 * region and puts them back after the change, with mUpdate keeping its own setText from triggering
 * another snapshot. The selection menu loses cut and paste, and CustomInputConnection refuses
 * input at positions inside the lock.
 */
package com.jalvalin.graybox.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 *  控制台输入框，锁定区域内的文本修改会被还原
 */
public class ConsoleView extends EditText implements TextWatcher {
    private String mText;
    private int mStart;
    private int mLockSize;
    private boolean mUpdate;
    private boolean mLockInput;

    public ConsoleView(Context context) {
        super(context);
        init();
    }

    public ConsoleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ConsoleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setCustomSelectionActionModeCallback(removeShareActionMode);
        addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if(mUpdate){
            return;
        }
        // Example: with lockSize 10, deleting the character at index 4 starts at 4 and is
        // snapshotted, so it is undone; typing at index 12 leaves mText null and the edit stays.
        if(mLockInput || start < mLockSize) {
            mText = s.toString();
            mStart = getSelectionStart();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if(mUpdate){
            return;
        }

        if(mText != null) {
            // mUpdate makes the watcher callbacks fired by this setText return at once, and
            // clearing mText stops the next free edit from being reverted.
            mUpdate = true;
            setText(mText);
            setSelection(mStart);
            mUpdate = false;
            mText = null;
        }
    }

    ActionMode.Callback removeShareActionMode = new ActionMode.Callback() {

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            if(menu!=null){
                List<Integer> temList=new ArrayList<Integer>();
                // Ids are collected first and removed afterwards, because removing by index while
                // looping would shift later items and skip some.
                for(int i=0;i<menu.size();i++){
                    MenuItem item=menu.getItem(i);
                    if(item.getItemId()==android.R.id.cut||item.getItemId()==android.R.id.paste){
                        temList.add(item.getItemId());
                    }
                }
                for(Integer id:temList){
                    menu.removeItem(id);
                }
            }
            return true;
        }


        @Override
        public void onDestroyActionMode(ActionMode mode) {

        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }
    };

    public void clear(){
        // The flag keeps the watcher from restoring the old text, which a locked console would
        // otherwise do.
        mUpdate = true;
        setText(null);
        setLockSize(0);
        mUpdate = false;
    }

    public int getLockSize() {
        return mLockSize;
    }

    public void setLockSize(int lockSize) {
        this.mLockSize = lockSize;
    }

    public void setLockInput(boolean lockInput) {
        this.mLockInput = lockInput;
    }

    public class CustomInputConnection extends InputConnectionWrapper {

        public CustomInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            // A cursor exactly at lockSize may still type, which appends after the locked text.
            if(mLockInput || getSelectionStart() < mLockSize){
                return false;
            }else{
                return super.commitText(text, newCursorPosition);
            }
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            if(mLockInput){
                return false;
            }

            int curPosition = getSelectionStart();
            if(curPosition < mLockSize){
                return false;
            }else if(curPosition == mLockSize){
                // At the boundary both delete keys are refused; for example, with lockSize 5 and
                // the cursor at 5, backspace would remove index 4, inside the lock.
                if(event.getKeyCode() == KeyEvent.KEYCODE_DEL || event.getKeyCode() == KeyEvent.KEYCODE_FORWARD_DEL){
                    return false;
                }
            }
            return super.sendKeyEvent(event);
        }
    }

}
