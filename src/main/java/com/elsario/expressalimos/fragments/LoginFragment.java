/*
 * Runs the login and registration screen, where a name, a phone number and a mail field are
 * checked against a regex on every edit. The three validity flags decide which buttons are
 * enabled. Sign-up needs all three fields, and sign-in and the forgot-mail link need only the
 * number and mail. Each button sends a GET request through AsyncedServerResponses with the country
 * prefix joined to the number, and records the step in phase. The public analyzeResponse methods
 * take the server's reply for each step. Registration is two steps: register1 opens a pin dialog,
 * and register2 reuses the number stored by the first step. On success, number and pin go to
 * DataStorage and the activity switches to MAP.
 */
package com.elsario.expressalimos.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elsario.expressalimos.AsyncedServerResponses;
import com.elsario.expressalimos.CountryAdapter;
import com.elsario.expressalimos.CustomAlert;
import com.elsario.expressalimos.DataStorage;
import com.elsario.expressalimos.KeyboardManagement;
import com.elsario.expressalimos.LicenseAgreement;
import com.elsario.expressalimos.MainActivity;
import com.elsario.expressalimos.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

public class LoginFragment extends Fragment {

    Context mainContext;
    MainActivity mainActivity;
    /**
     * Set after each request is dispatched, naming the step whose reply is expected next: signUp1,
     * signUp2, signIn or forgotemail.
     */
    public String phase ="";
    /**
     * Prepended to the entered number with no "+" sign, so "6912345678" is sent as "306912345678";
     * setPrefix replaces it.
     */
    public String prefix ="30";
    private final static String TAG = "com.autotaxi";

    public View rootView;
    ImageButton btCountries;
    TextView forgotEmail;
    Button btEggrafi, btEisodos,btHelp;
    ImageView ivHelp;
    EditText etName, etNumber,etMail;
    DataStorage dataStorage;
    boolean firsttime =true;

//    regex
    private Pattern namePattern = Pattern.compile("^\\p{L}+[\\p{L}\\p{Z}\\p{P}]{2,}");
    /**
     * matches() must cover the whole text, so the number must be 5 to 15 digits or hyphens:
     * "6912-345" passes, and "1234" fails.
     */
    private Pattern numberPattern = Pattern.compile("^[0-9-]{5,15}");
    private Pattern mailPattern =  Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

    /**
     * All start false, so both buttons start disabled, and only the text watchers change them.
     */
    private boolean
    isNameValid= false,
    isNumberValid=false,
    isMailValid=false;

    private Animation
            animShow, 	// animations
            animHide;

    /**
     * Holds the prefixed, encoded number of the last request; step two of registration and the
     * success handlers reuse it rather than reading the field again.
     */
    String
            number = "",
            serverPin = "";


    /**
     * The storage is handed over directly rather than through fragment arguments, which is why
     * onCreateView creates a new one when it is null.
     */
    public static LoginFragment newInstance(DataStorage dataStorage){
        LoginFragment loginFragment = new LoginFragment();
        loginFragment.setInitialData(dataStorage);

        return loginFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.loginscreen, container, false);
        mainContext = getActivity();
        // The cast requires the host activity to be MainActivity, whose navigation and version
        // methods are used below.
        mainActivity = (MainActivity) mainContext;
        // A fragment that the system recreates has no dataStorage from newInstance.
        if (dataStorage == null) dataStorage = new DataStorage(mainContext);


        ((TextView)rootView.findViewById(R.id.tv_logo)).setText(getString(R.string.app_name_full));
        etName = rootView.findViewById(R.id.et_alert);
        etNumber = rootView.findViewById(R.id.editText2);
        etMail = rootView.findViewById(R.id.editText3);
        ivHelp = rootView.findViewById(R.id.ivHelp);


        // The listener setters below look up the buttons and the forgot-mail link, so they must
        // run before the text watchers are attached, because the watchers call those views.
        initAnimation();
        setHelpScreen();
        setHelpListener();
        setEggrafiListener();
        setForgotEmailListener();
        setEisodosListener();
        setCountriesListener();

        // Each field passes its own Pattern instance, and the watcher uses that instance to pick
        // which flag to update.
        setRegExListener(etName,namePattern);
        setRegExListener(etNumber,numberPattern);
        setRegExListener(etMail,mailPattern);

        // The agreement dialog is built every time this view is created, and its accept button
        // only dismisses it.
        showLicenseAgreement();


        return rootView;
    }

    /**
     * Attaches a watcher that re-checks the field's whole text after every change and then
     * refreshes both buttons.
     */
    private void setRegExListener(EditText editText, final Pattern pattern){
        editText.addTextChangedListener(new TextWatcher() { @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable editable) {
                // The forgot-mail link is visible only while the number field matches, and it
                // hides again as soon as the number becomes invalid.
                if(pattern==numberPattern){
                    if (isValid(editable.toString()))
                        forgotEmail.setVisibility(View.VISIBLE);
                    else forgotEmail.setVisibility(View.GONE);
                }
                // Patterns are compared by identity, so only the three instance patterns of this
                // fragment select a flag.
                if(pattern==namePattern) isNameValid = isValid(editable.toString()) ;// Name Field Check
                else if (pattern==numberPattern) isNumberValid = isValid(editable.toString()) ;// Number Field Check
                else if (pattern==mailPattern) isMailValid = isValid(editable.toString()) ;// Mail Field Check

                Log.e("Info Validation ", isNameValid+"//"+ isNumberValid+"//"+isMailValid);
                checkIfButtonShouldEnable();
            }
            // matches() needs the whole text to fit the pattern, so the leading anchors add
            // nothing.
            private boolean isValid(CharSequence s) {
                return pattern.matcher(s).matches();
            }
        });
    }
    /**
     * Example: with a valid number and mail but the name "A", sign-in is enabled and sign-up stays
     * disabled, because the name pattern needs at least three characters.
     */
    public void checkIfButtonShouldEnable(){
        //if accept all and button off- On the button
        if(isNameValid&& isNumberValid &&isMailValid){
            btEggrafi.setBackgroundResource(R.drawable.loginbuttonpressed);
            btEggrafi.setTextColor(Color.WHITE);
            btEggrafi.setEnabled(true);
        }
        //if not accept all and button on- Off the button
        else {
            btEggrafi.setBackgroundResource(R.drawable.edit_text_design);
            btEggrafi.setTextColor(Color.parseColor("#c2c2c2"));
            btEggrafi.setEnabled(false);
        }
        //if accept number email and button off- On the button
        if(isNumberValid && isMailValid){
            btEisodos.setBackgroundResource(R.drawable.loginbuttonpressed);
            btEisodos.setTextColor(Color.WHITE);
            btEisodos.setEnabled(true);
        }
        //if not accept number email and button on- Off the button
        else {
            btEisodos.setBackgroundResource(R.drawable.edit_text_design);
            btEisodos.setTextColor(Color.parseColor("#c2c2c2"));
            btEisodos.setEnabled(false);

        }
    }

    /**
     * Values are trimmed and URL-encoded, and the prefixed number is kept in the number field for
     * startSignUpPhaseTwo.
     */
    private void signUp(){
        String myName = transformToTrimmedEncoded(etName);
        number = prefix +transformToTrimmedEncoded(etNumber);
        String myMail = transformToTrimmedEncoded(etMail);

        String url = "https://backend.example/develop/scripts/elsario2/register.php?action=register1&number="+ number +"&email="+ myMail +"&agent="+mainContext.getString(R.string.agent)+"&name="+myName;
        Log.e(TAG,"signUp1 "+url);
        new AsyncedServerResponses(mainContext, "signUp1").execute( url);
        phase = "signUp1";
    }

    /**
     * Asks the server to resend the mail for the number; the reply goes to
     * analyzeResponseForgotEmail.
     */
    private void resendEmail() {
        number = prefix +transformToTrimmedEncoded(etNumber);
        String url = "https://backend.example/develop/scripts/elsario2/register.php?action=forgotemail&number="+ number +"&agent="+mainContext.getString(R.string.agent);
        Log.e(TAG,"forgotemail "+url);
        new AsyncedServerResponses(mainContext, "forgotemail").execute( url);
        phase = "forgotemail";
    }
    /**
     * Unlike registration, sign-in also sends the app version from MainActivity.
     */
    private void signIn() {
        number = prefix + transformToTrimmedEncoded(etNumber);
        String myMail = transformToTrimmedEncoded(etMail);

        String url = "https://backend.example/develop/scripts/elsario2/register.php?action=loginmanual&number="+ number +"&email="+ myMail +"&agent="+mainContext.getString(R.string.agent)+"&version="+mainActivity.getAppVersion();
        Log.e(TAG,"signIn "+url);
        new AsyncedServerResponses(mainContext, "signIn").execute( url);
        phase = "signIn";
    }

    /**
     * Must follow a successful signUp, since it sends the number stored there together with the
     * typed pin.
     */
    private void startSignUpPhaseTwo(String userPin) {
        String encodedPin;
        try {
            encodedPin = URLEncoder.encode(userPin, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // UTF-8 is always supported, so this branch does not run in practice; if it did, an
            // empty pin would be sent.
            encodedPin = "";
        }
        String url = "https://backend.example/develop/scripts/elsario2/register.php?action=register2&number="+ number +"&userpin="+ encodedPin+"&agent="+mainContext.getString(R.string.agent)+"&version="+mainActivity.getAppVersion();
        // the pin is kept out of the log
        Log.e(TAG,"signUp2 "+number);
        new AsyncedServerResponses(mainContext, "signUp2").execute(url);
        phase = "signUp2";
    }


    /**
     * Example: " Maria K " becomes "Maria+K", since URLEncoder turns a space into "+"; it returns
     * an empty string on failure.
     */
    private String transformToTrimmedEncoded(EditText editText) {
        String transformed ="";
        try {
            transformed = URLEncoder.encode(editText.getText().toString().trim(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return transformed;
    }

    /**
     * An empty reply means the login was refused. Any other reply is taken as the user pin and
     * saved with the number before the map is shown.
     */
    public void analyzeResponseSignIn(String result) {
        switch(result) {
            case(""):
                useErrorAlert(getString(R.string.signin_wrong_data));
                break;
            default:
                dataStorage.saveData("number",number);
                dataStorage.saveData("userpin",result);
                mainActivity.whichFragmentToDisplay("MAP");
                break;
        }
    }



    /**
     * "1" means the server expects a verification pin, and the negative codes and "2" each map to
     * a message; any other reply shows nothing.
     */
    public void analyzeResponseSignUp1(String result) {
        switch(result) {
            case("1"):
                useVerificationAlert();
                break;
            case("2"):
                useErrorAlert(getString(R.string.signup_already_registered));
                break;
            case("-1"):
                useErrorAlert(getString(R.string.signup_process_fail));
                break;
            case("-2"):
                useErrorAlert(getString(R.string.signup_used_cell));
                break;
            case("-3"):
                useErrorAlert(getString(R.string.signup_invalid_data));
                break;
            default:
                break;
        }
    }

    /**
     * On "1" the link becomes the sent notice and is disabled, so the mail cannot be requested
     * again from this view.
     */
    public void analyzeResponseForgotEmail(String result) {
        Log.e("analyzeResponseForgotEmail","status"+result);
        switch(result) {
            case("1"):
                forgotEmail.setText(getString(R.string.send_sms));
                forgotEmail.setEnabled(false);
                break;
            default:
                useErrorAlert(getString(R.string.forgot_email_wrong_number));
                break;
        }
    }

    /**
     * The stored pin is the one the user typed, not anything from the reply, which is only checked
     * for "1".
     */
    public void analyzeResponseSignUp2(String result, String userPin) {
        switch(result) {
            case("1"):
//                store variables to storage
                dataStorage.saveData("number",number);
                dataStorage.saveData("userpin", userPin);
                mainActivity.whichFragmentToDisplay("MAP");
                break;
            default:
                useErrorAlert(getString(R.string.signup2_wrong_pin));
                break;
        }
    }



    /**
     * The dialog cannot be cancelled and its right button is hidden, so the user can only leave it
     * by submitting a pin.
     */
    private void useVerificationAlert() {

        final CustomAlert verificationAlert = new CustomAlert(mainContext);
        verificationAlert.btRight.setVisibility(View.GONE);
        verificationAlert.dialog.setCancelable(false);
        verificationAlert.btLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardManagement.toggle(mainActivity);
                // The pin is trimmed before the dialog closes and step two starts.
                String userPin = verificationAlert.etAlert.getText().toString().trim();

                verificationAlert.dialog.dismiss();
                startSignUpPhaseTwo(userPin);
            }
        });
    }
    /**
     * Reuses the alert layout with its input field and right button hidden, so only the message
     * and a dismiss button remain.
     */
    private void useErrorAlert(String errorMessage) {

        final CustomAlert verificationAlert = new CustomAlert(mainContext);
        verificationAlert.btRight.setVisibility(View.GONE);
        verificationAlert.etAlert.setVisibility(View.GONE);
        verificationAlert.tvAlert.setText(errorMessage);

        verificationAlert.btLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verificationAlert.dialog.dismiss();
            }
        });
    }

    private void showLicenseAgreement() {
        final LicenseAgreement licenseAgreement = new LicenseAgreement(mainContext);

        licenseAgreement.btAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               licenseAgreement.dialog.dismiss();
            }
        });
    }

    private void setForgotEmailListener() {
        // Hidden until the number field holds a valid number.
        forgotEmail = rootView.findViewById(R.id.forgotEmail);
        forgotEmail.setVisibility(View.GONE);

        forgotEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendEmail();
            }
        });
    }
    private void setEggrafiListener() {
        btEggrafi = rootView.findViewById(R.id.btAccept);
        // Stays disabled until all three fields are valid.
        btEggrafi.setEnabled(false);

        btEggrafi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUp();
            }
        });
    }
    private void setEisodosListener() {
        btEisodos = rootView.findViewById(R.id.btEisodos);
        // Stays disabled until both the number and mail fields are valid.
        btEisodos.setEnabled(false);

        btEisodos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    private void setCountriesListener() {
        btCountries = rootView.findViewById(R.id.btCountries);

        btCountries.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             // A new country list is built on each tap and given the button.
             CountryAdapter countryAdapter = new CountryAdapter(mainContext,btCountries);
                countryAdapter.displayListAlert();
            }
        });
    }

    private void setHelpListener() {
        // Looks up the same view as the ivHelp field assigned in onCreateView.
        final ImageView ivHelp =rootView.findViewById(R.id.ivHelp);
        btHelp = rootView.findViewById(R.id.btHelp);

        btHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivHelp.setVisibility(View.VISIBLE);
                // The help image is shown before the animation starts, so the show animation plays
                // on a visible view.
                ivHelp.startAnimation(animShow);
            }
        });
    }

    private void initAnimation() {
        animShow = AnimationUtils.loadAnimation(mainContext, R.anim.view_show);
        animHide = AnimationUtils.loadAnimation(mainContext, R.anim.view_hide);
    }

    private void setHelpScreen() {
        // The drawable name depends on the system language, for example "help_" followed by the
        // language code. getIdentifier returns 0 when no drawable has that name.
        String helpAddress = "help_" + MainActivity.getSystemLanguage();
        Log.d(TAG, "Image name: " + helpAddress);
        int resource = getResources().getIdentifier(helpAddress, "drawable", mainActivity.getPackageName());
        ivHelp.setImageResource(resource);
        // Any touch on the image hides it and consumes the event, so the screen underneath gets no
        // touch until it is closed.
        ivHelp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ivHelp.startAnimation(animHide);
                ivHelp.setVisibility(View.GONE);
                return true;
            }
        });
    }

    ///save initial data from activity to here
    private void setInitialData(DataStorage dataStorage) {
        this.dataStorage =dataStorage;
    }

    /**
     * Needs rootView, so it can only run after onCreateView. The label shows "+30" while requests
     * use "30".
     */
    public void setPrefix(String prefix) {
        ((TextView)rootView.findViewById(R.id.tvPrefix)).setText("+"+prefix);
        this.prefix= prefix;
    }
}
