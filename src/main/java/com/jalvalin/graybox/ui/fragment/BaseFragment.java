/*
 * Base class for the app's fragments. onCreateView inflates the layout from bindView, then calls
 * initView with it before initData, so subclasses can use their views in initData. It also holds
 * the shared SafeManager, and its static newInstance factories pack "page", "type" or a single key
 * into the argument Bundle, which getPage, getIntArgs and getStringArgs read back.
 */
package com.jalvalin.graybox.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.jalvalin.graybox.safe.SafeManager;
import com.jalvalin.graybox.ui.activity.BaseActivity;

public abstract class BaseFragment extends Fragment {
    /**
     * Fetched when the fragment object is constructed, before onAttach.
     */
    protected SafeManager mSafeManager = SafeManager.getInstance();
    protected BaseActivity mOwnerActivity;

    protected View mContentView;

    protected abstract int bindView();
    protected abstract void initView(View contentView);
    protected abstract void initData();


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host activity to extend BaseActivity.
        mOwnerActivity = (BaseActivity) getActivity();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        mContentView = inflater.inflate(bindView(), container, false);
        initView(mContentView);
        initData();
        return mContentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Searches the host activity's views, not mContentView.
     */
    protected <T extends View> T $(int id){
        return getActivity().findViewById(id);
    }

    protected void showToast(CharSequence msg){
        ((BaseActivity) getActivity()).showToast(msg);
    }

    protected void showToast(int msgRes){
        ((BaseActivity) getActivity()).showToast(msgRes);
    }


    protected String getTAG(){
        return getClass().getSimpleName();
    }

    public static <T extends Fragment> T newInstance(Class<T> fragment, Bundle args){
        T t = null;
        try{
            // Class.newInstance needs an accessible no-argument constructor. Any failure is
            // printed and null is returned, so callers must check the result.
            t = fragment.newInstance();
            t.setArguments(args);
        }catch(Exception e){
            e.printStackTrace();
        }
        return t;
    }

    public static <T extends Fragment> T newInstance(Class<T> fragment, int page){
        Bundle args = new Bundle();
        args.putInt("page", page);
        return newInstance(fragment, args);
    }

    public static <T extends Fragment> T newInstance(Class<T> fragment, int page, int type){
        Bundle args = new Bundle();
        args.putInt("page", page);
        args.putInt("type", type);
        return newInstance(fragment, args);
    }

    public static <T extends Fragment> T newInstance(Class<T> fragment, String key, Object value){
        Bundle args = new Bundle();
        // Only Integer and String values are stored. Any other type, or null, leaves the Bundle
        // without that key.
        if(value instanceof Integer){
            args.putInt(key, (int)value);
        }else if(value instanceof String){
            args.putString(key, (String) value);
        }
        return newInstance(fragment, args);
    }

    public int getPage(){
        Bundle args = getArguments();
        if(args != null){
            // Returns 0 both when there are no arguments and when "page" is absent.
            return args.getInt("page", 0);
        }
        return 0;
    }

    public int getIntArgs(String key, int defVal){
        Bundle args = getArguments();
        if(args != null){
            return args.getInt(key, defVal);
        }
        return defVal;
    }

    public String getStringArgs(String key, String defVal){
        Bundle args = getArguments();
        if(args != null){
            return args.getString(key, defVal);
        }
        return defVal;
    }

}
