/*
 * Base for the static about screens. onCreate inflates the layout from getContentLayoutId and,
 * when an action bar exists, enables up navigation and shows getTitleId as the title. Subclasses
 * only return these two resource ids, and the shared feedback menu item sends mail through
 * AboutQfileHD.sendFeedbackMail.
 */
package com.zendavel.qfilehd.activity.aboutqfile;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.CommonActionBarActivity;

public abstract class AbstractAbouItemActivity extends CommonActionBarActivity{

	protected abstract int getContentLayoutId();
	protected abstract int getTitleId();
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The subclass ids are read during onCreate, so they must not depend on state set later.
        setContentView(getContentLayoutId());
        if(mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(getTitleId());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_about_qfile_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /*
     * on action bar selection event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case R.id.action_feedback:
                AboutQfileHD.sendFeedbackMail(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
