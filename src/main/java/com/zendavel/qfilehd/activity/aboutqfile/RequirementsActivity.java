/*
 * An about-screen entry whose only job is to give the shared base activity its requirements layout
 * and title resources.
 */
package com.zendavel.qfilehd.activity.aboutqfile;

import com.zendavel.qfilehd.R;

public class RequirementsActivity extends AbstractAbouItemActivity {
	@Override
	protected int getContentLayoutId() {
		return R.layout.hd_activity_about_requirement;
	}

	@Override
	protected int getTitleId() {		
		return R.string.str_requirement;
	}
}
