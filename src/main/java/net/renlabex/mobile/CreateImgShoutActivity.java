package net.renlabex.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import net.renlabex.mobile.fragments.ImageFragment;

/**
 * Posts a picture shout. It opens on the photo grid (ImageFragment), whose pick or camera shot
 * opens the composer (CreateImgShoutFragment) in the same container; an intent that already names
 * the picture in CreateImgShoutFragment.PIC_URL_ARG opens the composer directly.
 */
public class CreateImgShoutActivity extends RenlabexAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // A recreated activity gets its fragments back from the fragment manager.
        if (savedInstanceState == null) {
            String picUrl = getIntent().getStringExtra(CreateImgShoutFragment.PIC_URL_ARG);
            Fragment fragment = picUrl != null ? CreateImgShoutFragment.newInstance(picUrl) : ImageFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }
}
