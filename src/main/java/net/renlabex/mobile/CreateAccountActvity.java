/*
 * Registers a new account for a Facebook user. On first creation SuggestUserTask asks the server
 * for a profile matching the token from the "facebook_token_extra" extra, and fillForm copies it
 * into the fields. The send button checks the nick and runs CreateUserTask with the seven field
 * values plus the same token. A 200 reply leads to login(), which runs FacebookLoginTask with that
 * token; other replies go through showError. The birthday field is written only through
 * setBirthday, called from the date picker fragment's callback, or by fillForm.
 */
package net.renlabex.mobile;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.json.JSONObject;

import java.util.Locale;

import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.http.util.HttpHelper;
import net.renlabex.mobile.http.util.HttpResponse;
import net.renlabex.mobile.tasks.FacebookLoginTask;
import net.renlabex.mobile.utils.DatePickerFragment;
import net.renlabex.mobile.v1.api.UserApi;
import net.renlabex.mobile.v1.utils.DialogUtils;

/**
 * Sign-up for a Facebook user the server does not know yet. The server's suggestion for the
 * Facebook token fills the form; sending creates the account and then logs in with the same token.
 */
public class CreateAccountActvity extends RenlabexAppCompatActivity {

    private static final String logTag = CreateAccountActvity.class.getName();

    /**
     * Given by the caller. It is sent both to get the suggestion and with the new account, then
     * reused for the login afterwards.
     */
    private String facebookToken;
    private EditText nickView;
    private EditText emailView;
    private EditText nameView;
    private EditText lastNameView;
    private EditText birthdayView;
    private EditText countryView;
    private RadioGroup genderGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_account);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.create_account_title);
        setSupportActionBar(toolbar);

        facebookToken = getIntent().getStringExtra("facebook_token_extra");

        nickView = (EditText) findViewById(R.id.create_account_nick);
        emailView = (EditText) findViewById(R.id.create_account_email);
        nameView = (EditText) findViewById(R.id.create_account_name);
        lastNameView = (EditText) findViewById(R.id.create_account_last_name);
        birthdayView = (EditText) findViewById(R.id.create_account_birthday);
        countryView = (EditText) findViewById(R.id.create_account_country);
        genderGroup = (RadioGroup) findViewById(R.id.create_account_gender);

        // The birthday text is set only from the picker or the suggestion, so the date keeps one
        // format.
        birthdayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new BirthdayPickerFragment().show(getSupportFragmentManager(), "birthday");
            }
        });
        findViewById(R.id.create_account_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAccount();
            }
        });

        // Only the first creation asks for a suggestion. After recreation the fields keep what the
        // user typed, as EditText saves its text in the view state, and a second request would
        // overwrite it.
        if (savedInstanceState == null) {
            new SuggestUserTask().execute();
        }
    }

    /**
     * The server needs a nick; the other fields go as they are.
     */
    private void sendAccount() {
        // Only the nick is checked here. An empty or all-blank nick shows the error on the field
        // and sends nothing.
        String nick = nickView.getText().toString().trim();
        if (TextUtils.isEmpty(nick)) {
            nickView.setError(getString(R.string.create_account_nick_required));
            nickView.requestFocus();
            return;
        }
        // Stays empty when no radio button is checked, so the server gets "" for the gender.
        String gender = "";
        if (genderGroup.getCheckedRadioButtonId() == R.id.create_account_gender_male) {
            gender = "male";
        } else if (genderGroup.getCheckedRadioButtonId() == R.id.create_account_gender_female) {
            gender = "female";
        }
        // The order of these values must match the indexes CreateUserTask reads, form[0] nick
        // through form[6] country, which go to UserApi.createUserRequest in that order. The
        // birthday is not trimmed, as it comes from the picker or the suggestion.
        new CreateUserTask().execute(nick, emailView.getText().toString().trim(),
                nameView.getText().toString().trim(), lastNameView.getText().toString().trim(),
                birthdayView.getText().toString(), gender, countryView.getText().toString().trim());
    }

    private void fillForm(JSONObject suggestion) {
        // optString gives "" for a missing key, so a field the suggestion leaves out is cleared
        // rather than kept.
        nickView.setText(suggestion.optString("nick"));
        emailView.setText(suggestion.optString("email"));
        nameView.setText(suggestion.optString("name"));
        lastNameView.setText(suggestion.optString("last_name"));
        birthdayView.setText(suggestion.optString("birthday"));
        countryView.setText(suggestion.optString("country"));
        // A gender other than "male" or "female" leaves the radio group as it was.
        String gender = suggestion.optString("gender");
        if ("male".equals(gender)) {
            genderGroup.check(R.id.create_account_gender_male);
        } else if ("female".equals(gender)) {
            genderGroup.check(R.id.create_account_gender_female);
        }
    }

    /**
     * Same form as the suggestion and Facebook give it: month/day/year.
     */
    private void setBirthday(int year, int month, int day) {
        // DatePicker months start at 0, hence the +1: year 1990, month 0, day 5 gives
        // "01/05/1990". Locale.US keeps the digits ASCII whatever the device language.
        birthdayView.setText(String.format(Locale.US, "%02d/%02d/%04d", month + 1, day, year));
    }

    /**
     * Once the account exists the server authorizes the Facebook token, so the usual Facebook
     * login finishes the session and opens the main screen.
     */
    private void login() {
        new FacebookLoginTask(this, facebookToken) {
            @Override
            public void onNoResult() {
                // When the Facebook login gives no result, the user sees the generic network error
                // and this form stays open.
                DialogUtils.showMessage(CreateAccountActvity.this, R.string.msg_http_error);
            }
        }.execute();
    }

    /**
     * Shows the server's message when its reply carries one, else the generic error.
     */
    private void showError(HttpResponse<String> response) {
        String message = null;
        try {
            // A body that is not JSON throws here and is only logged, so message stays null and
            // the generic error is shown. optString with a null fallback returns null when the key
            // is missing.
            message = new JSONObject(response.getBody()).optString("message", null);
        } catch (Exception e) {
            RenlabexLog.errorWithDetail(logTag, "showError", e.getMessage());
        }
        if (TextUtils.isEmpty(message)) {
            DialogUtils.showMessage(this, R.string.msg_http_error);
        } else {
            DialogUtils.showMessageText(this, message);
        }
    }

    /**
     * Public and static so the fragment manager can recreate it. The cast assumes its host is
     * CreateAccountActvity.
     */
    public static class BirthdayPickerFragment extends DatePickerFragment {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            ((CreateAccountActvity) getActivity()).setBirthday(year, month, day);
        }
    }

    /**
     * Fetches the suggestion in the background; any exception becomes a null response, which
     * leaves the form empty.
     */
    private class SuggestUserTask extends AsyncTask<Void, Void, HttpResponse<String>> {

        @Override
        protected void onPreExecute() {
            progressHelper.show();
        }

        @Override
        protected HttpResponse<String> doInBackground(Void... params) {
            try {
                return new HttpHelper<String>().executeAsString(UserApi.createSuggestUserRequest(facebookToken));
            } catch (Exception e) {
                RenlabexLog.errorWithDetail(logTag, "SuggestUserTask::doInBackground", e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(HttpResponse<String> response) {
            progressHelper.hide();
            // Without a suggestion the form simply stays empty.
            if (response != null && response.getCode() == 200) {
                try {
                    fillForm(new JSONObject(response.getBody()));
                } catch (Exception e) {
                    RenlabexLog.errorWithDetail(logTag, "SuggestUserTask::onPostExecute", e.getMessage());
                }
            }
        }
    }

    /**
     * Takes the seven form values in sendAccount's order. A null response means the request threw
     * and shows the generic error; a 200 leads to login, and any other code to the server's
     * message.
     */
    private class CreateUserTask extends AsyncTask<String, Void, HttpResponse<String>> {

        @Override
        protected void onPreExecute() {
            progressHelper.show();
        }

        @Override
        protected HttpResponse<String> doInBackground(String... form) {
            try {
                return new HttpHelper<String>().executeAsString(UserApi.createUserRequest(form[0], form[1],
                        form[2], form[3], form[4], form[5], form[6], facebookToken));
            } catch (Exception e) {
                RenlabexLog.errorWithDetail(logTag, "CreateUserTask::doInBackground", e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(HttpResponse<String> response) {
            progressHelper.hide();
            if (response == null) {
                DialogUtils.showMessage(CreateAccountActvity.this, R.string.msg_http_error);
            } else if (response.getCode() == 200) {
                login();
            } else {
                showError(response);
            }
        }
    }
}
