/*
 * Builds the login screen and sends what the user enters to the hosting LoginSignUpActivity, which
 * performs the login and password-reset requests. Typefaces and click listeners are set up when
 * the view is created. The login button stays disabled from the moment it is pressed until the
 * activity's Callback reports success or failure. In onStart, a hidden gesture on the logo toggles
 * the stored web-service environment: ten taps, each within a second of the previous one. A modal
 * progress dialog covers the wait after a reset request is confirmed.
 */
package com.torritix.android.fota.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.torritix.android.fota.R;
import com.torritix.android.fota.activity.LoginSignUpActivity;
import com.torritix.android.fota.utils.Callback;
import com.torritix.android.fota.utils.Constants;
import com.torritix.android.fota.utils.FontCache;
import com.torritix.android.fota.utils.Support;
import com.google.android.material.textfield.TextInputEditText;

public class LoginFragment extends Fragment {
    public final static String TAG = LoginFragment.class.getSimpleName();
    /**
     * Longest gap, in milliseconds, allowed between logo taps before the tap count resets.
     */
    private final static long INTERVAL_EASTER_EGG_TRIGGER = 1000;
    /**
     * Number of quick consecutive logo taps that toggles the environment.
     */
    private final static int EASTER_EGG_THRESHOLD = 10;
    private final static int EASTER_EGG_WARN_THRESHOLD = 7;

    private TextInputEditText usernameText;
    private TextInputEditText passwordText;
    private ProgressDialog progress;
    private Button loginButton;
    private Button registerButton;
    private TextView orLabel;
    private TextView forgotPassword;
    private TextView contactUs;
    private View logo;
    /**
     * Host activity captured in onAttach; it stays null when the host is another Activity type.
     */
    private LoginSignUpActivity activity;
    /**
     * Bound to the main looper, so the reset task runs on the UI thread and shares easterEggCount
     * with the click listener without locking.
     */
    private Handler easterEggHandler = new Handler(Looper.getMainLooper());
    /**
     * Logo taps counted so far in the current burst; reset to 0 by the delayed task or when the
     * threshold is reached.
     */
    private int easterEggCount;

    /**
     * Gives the fragment an empty argument Bundle, so getArguments() is non-null.
     */
    public static LoginFragment newInstance() {
        Bundle args = new Bundle();
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast happens only after the type check, so attaching to an unrelated Activity leaves
        // activity null instead of throwing.
        if (context instanceof LoginSignUpActivity) {
            activity = (LoginSignUpActivity) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        logo = view.findViewById(R.id.logo);
        usernameText = view.findViewById(R.id.textViewUsername);
        passwordText = view.findViewById(R.id.textViewPassword);
        loginButton = view.findViewById(R.id.buttonLogin);
        registerButton = view.findViewById(R.id.buttonRegister);
        orLabel = view.findViewById(R.id.or_label);
        forgotPassword = view.findViewById(R.id.forgotPassword);
        contactUs = view.findViewById(R.id.contactUs);

        //set font
        usernameText.setTypeface(FontCache.getInstance().getTypefaceByName("HelveticaNeue-Bold.ttf", getContext()));
        passwordText.setTypeface(FontCache.getInstance().getTypefaceByName("HelveticaNeue-Bold.ttf", getContext()));
        loginButton.setTypeface(FontCache.getInstance().getTypefaceByName("gotham-bold.ttf", getContext()));
        registerButton.setTypeface(FontCache.getInstance().getTypefaceByName("gotham-bold.ttf", getContext()));
        orLabel.setTypeface(FontCache.getInstance().getTypefaceByName("HelveticaNeue-Bold.ttf", getContext()));
        forgotPassword.setTypeface(FontCache.getInstance().getTypefaceByName("HelveticaNeue-Bold.ttf", getContext()));
        contactUs.setTypeface(FontCache.getInstance().getTypefaceByName("HelveticaNeue-Bold.ttf", getContext()));

        // validate the fields and send the login request, disabling the button meanwhile
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling first blocks repeated presses while a request is in flight; every
                // early return below re-enables the button.
                setButtonActive(loginButton, false);
                String username = usernameText.getText().toString();
                // Validation order matters: a bad email is reported before the password is looked
                // at, so only one toast appears.
                if (!Support.isValidEmail(username)) {
                    Support.showToast(getActivity(), getString(R.string.login_invalid_email), Toast.LENGTH_LONG);
                    setButtonActive(loginButton, true);
                    return;
                }
                String password = passwordText.getText().toString();
                if (password.isEmpty()) {
                    Support.showToast(getActivity(), getString(R.string.login_invalid_password), Toast.LENGTH_LONG);
                    setButtonActive(loginButton, true);
                    return;
                }

                if (activity != null) {
                    // Both callback branches re-enable the button, so the user can retry after a
                    // failure or a success.
                    activity.performLoginRequest(username, password, new Callback() {
                        @Override
                        public void onSuccess() {
                            setButtonActive(loginButton, true);
                        }

                        @Override
                        public void onFailure(String response) {
                            setButtonActive(loginButton, true);
                        }
                    });
                }
            }
        });

        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null) {
                    // A reset needs a well-formed email in the username field, because that
                    // address is both shown in the confirmation message and sent with the request.
                    if (Support.isValidEmail(usernameText.getText().toString())) {
                        AlertDialog.Builder dialog;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // From API 21 the material alert theme is applied explicitly; older
                            // devices get the default dialog theme.
                            dialog = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);
                        } else {
                            dialog = new AlertDialog.Builder(getContext());
                        }
                        Resources resources = getResources();
                        dialog.setTitle(R.string.login_password_recovery_title)
                                .setMessage(resources.getString(R.string.login_password_recovery_question, usernameText.getText()))
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The progress dialog is shown before the request starts
                                        // and is not cancelable, so it stays up until
                                        // hideProgressIndicator is called.
                                        showProgressIndicator();
                                        activity.performResetRequest(usernameText.getText().toString());
                                    }
                                })
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    // The negative button does nothing extra; AlertDialog
                                    // dismisses itself on any button press.
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();
                    } else {
                        Support.showToast(getActivity(), getString(R.string.login_invalid_email), Toast.LENGTH_LONG);
                    }
                }
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onSignUpPressed();
            }
        });

        contactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onZendeskPressed();
            }
        });

        return view;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs only if no tap arrives within INTERVAL_EASTER_EGG_TRIGGER, ending the burst.
        Runnable easterEggTask = new Runnable() {
            @Override
            public void run() {
                easterEggCount = 0;
            }
        };

        // Set again on every start, replacing the previous listener and its reset task.
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                easterEggCount++;
                // With a threshold of 10, the tenth tap in a burst flips the setting and starts a
                // new count at 0.
                if (easterEggCount >= EASTER_EGG_THRESHOLD) {
                    easterEggCount = 0;
                    Context context = getContext();
                    // The toast shows the new value: it was production, so the environment is now
                    // test, and the reverse.
                    boolean isProd = Constants.isWsAddressProd(context);
                    Constants.setWsAddressProd(!isProd, context);
                    if (isProd) {
                        Toast.makeText(context, "Environment: TEST", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "Environment: PROD", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Removing the pending reset before posting a new one restarts the one-second
                    // window, so each tap must follow the last within a second.
                    easterEggHandler.removeCallbacks(easterEggTask);
                    easterEggHandler.postDelayed(easterEggTask, INTERVAL_EASTER_EGG_TRIGGER);
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Applies the same checks as the login click handler, a well-formed email and a non-empty
     * password, without showing any feedback.
     */
    public boolean validateFields() {
        return (Support.isValidEmail(usernameText.getText().toString()) && !passwordText.getText().toString().isEmpty());
    }

    public void showProgressIndicator() {
        try {
            // A new dialog is made on each call, and the field keeps only the latest one. Any
            // exception, such as one raised when the fragment has no window, is printed and then
            // ignored.
            progress = new ProgressDialog(getActivity());
            progress.setCancelable(false);
            progress.setIndeterminate(true);
            progress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Set after show(), whose creation step installs the dialog's own layout.
            progress.show();
            progress.setContentView(R.layout.progress_dialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels and clears the dialog made by showProgressIndicator; once the field is null, further
     * calls do nothing.
     */
    public void hideProgressIndicator() {
        try {
            if (progress != null) {
                progress.cancel();
                progress = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pairs the enabled state with a matching background: the main button drawable when active,
     * grey when disabled.
     */
    private void setButtonActive(Button button, boolean active) {
        button.setEnabled(active);
        if (active) {
            button.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.main_button, null));
        } else {
            button.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.grey_button, null));
        }
    }

}
