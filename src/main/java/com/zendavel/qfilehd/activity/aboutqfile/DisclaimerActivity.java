/*
 * Returns the disclaimer layout and its title string so AbstractAbouItemActivity can build the
 * screen and action bar.
 */
package com.zendavel.qfilehd.activity.aboutqfile;

import com.zendavel.qfilehd.R;

public class DisclaimerActivity extends AbstractAbouItemActivity {

    protected int getContentLayoutId(){
        return R.layout.hd_activity_about_disclaimer;
    }

    @Override
    protected int getTitleId() {
        return R.string.str_disclaimer;
    }
}
