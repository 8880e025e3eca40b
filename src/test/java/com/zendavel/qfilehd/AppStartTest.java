package com.zendavel.qfilehd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;

import com.zendavel.qfilehd.activity.serverlogin.QFileLogin;
import com.zendavel.qfilehd.activity.welcomepage.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher intent shows the splash, then the tutorial on a first run and the server list on a later one. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstRunShowsTheTutorial() {
        Activity next = AppDriver.launch();
        assertEquals(TutorialActivity.class, next.getClass());
    }

    @Test
    public void laterRunShowsTheServerList() {
        RuntimeEnvironment.getApplication().getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE)
                .edit().putInt("second_launch", 1).commit();
        Activity next = AppDriver.launch();
        assertEquals(QFileLogin.class, next.getClass());
        assertNotNull(next.findViewById(R.id.addServer));
    }
}
