/*
 * Shows the four onboarding pages in a ViewPager, with two buttons that both open MainActivity and
 * finish this screen. They differ only in the "force" extra: true for login, false for explore. A
 * user with an open session skips the pages entirely.
 */
package net.renlabex.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import net.renlabex.mobile.onboarding.OnboardingFragment1;
import net.renlabex.mobile.onboarding.OnboardingFragment2;
import net.renlabex.mobile.onboarding.OnboardingFragment3;
import net.renlabex.mobile.onboarding.OnboardingFragment4;
import net.renlabex.mobile.v1.api.SessionManager;

/**
 * First-run screen paging through the four onboarding pages. Both ways out open the main screen:
 * login asks it to open the login screen on top ("force"), explore just shows the feeds. With a
 * session already open it goes straight to the main screen.
 */
public class OnboardingActivity extends RenlabexAppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked before setContentView, so a logged-in user never inflates the onboarding layout.
        // The return keeps the rest of onCreate from running after finish().
        if (SessionManager.getInstance().isLoggedIn()) {
            openMainActivity(false);
            return;
        }
        setContentView(R.layout.onboarding_activity);

        ViewPager pager = (ViewPager) findViewById(R.id.onboarding_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                // Must stay in step with getItem: positions 0 to 2 get their own pages, and the
                // default case serves position 3.
                return 4;
            }

            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return OnboardingFragment1.newInstance();
                    case 1:
                        return OnboardingFragment2.newInstance();
                    case 2:
                        return OnboardingFragment3.newInstance();
                    default:
                        return OnboardingFragment4.newInstance();
                }
            }
        });

        findViewById(R.id.onboarding_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMainActivity(true);
            }
        });
        findViewById(R.id.onboarding_explore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMainActivity(false);
            }
        });
    }

    private void openMainActivity(boolean login) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("force", login);
        startActivity(intent);
        // Finishing removes onboarding from the back stack, so back from the main screen does not
        // return here.
        finish();
    }
}
