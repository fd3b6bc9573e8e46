/*
 * Displays the privacy text: initData reads privacy.html from the app assets and shows it as
 * parsed HTML in a single text view.
 */
package com.jalvalin.graybox.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.common.CommonUtils;
import com.jalvalin.graybox.utils.TextHelper;

public class PrivacyActivity extends SplashActivity {

    private TextView tv_content;

    public static void start(Context context) {
        Intent intent = new Intent(context, PrivacyActivity.class);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, so the flag is added only in that case.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected boolean onCreated(Bundle savedInstanceState) {
        setContentView(R.layout.activity_privacy);
        return false;
    }

    @Override
    protected void initView() {
        tv_content = $(R.id.tv_content);
    }

    @Override
    protected void initData(Context context) {
        String content = CommonUtils.getAssetText(this, "privacy.html");
        tv_content.setText(TextHelper.parseHtml(content));
    }

    @Override
    public void viewClick(View view) {

    }
}
