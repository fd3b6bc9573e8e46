package com.jalvalin.graybox.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.common.ActivityUtils;

/**
 * Shown by DAReceiver when device owner has been granted while no working mode is chosen yet:
 * tells the user and leads to the mode choice (AuthorityActivity, where the admin mode is then
 * preselected).
 */
public class DOAlertActivity extends BaseActivity {

    @Override
    protected boolean onCreated(Bundle savedInstanceState) {
        setContentView(R.layout.activity_doalert);
        return false;
    }

    @Override
    protected void initView() {
        TextView tv_message = $(R.id.tv_message);
        tv_message.setText("设备管理员已激活，请选择工作模式后开始使用" + getString(R.string.app_name));
        $(R.id.bn_ok).setOnClickListener(this);
    }

    @Override
    protected void initData(Context context) {
    }

    @Override
    public void viewClick(View v) {
        if (v.getId() == R.id.bn_ok) {
            // An open AuthorityActivity has already been switched to admin mode by DAReceiver.
            if (ActivityUtils.getActivity(AuthorityActivity.class) == null) {
                go(AuthorityActivity.class);
            }
            finish();
        }
    }
}
