/*
 * Supplies its layout and title resources to AbstractAbouItemActivity, which builds the screen and
 * action bar from them.
 */
package com.zendavel.qfilehd.activity.aboutqfile;

import com.zendavel.qfilehd.R;

public class AboutQnapActivity extends AbstractAbouItemActivity {

    @Override
    protected int getContentLayoutId() {
        return R.layout.hd_activity_about_qnap;
    }

    @Override
    protected int getTitleId() {
        return R.string.aboutQNAP;
    }
}
