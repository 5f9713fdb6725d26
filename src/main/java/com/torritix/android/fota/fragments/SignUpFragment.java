/*
 * Collects sign-up details in a form, checks them when the sign-up button is pressed, and hands
 * the filled User to the hosting LoginSignUpActivity through performSignUpRequest. Two tappable
 * checkbox rows keep their own accepted flags, and the sign-up checks read those flags; the labels
 * beside them open web pages through the activity. Tapping the profile image offers the camera or
 * the gallery. Each choice launches another activity, and the result returns through
 * onActivityResult, which scales the picture, shows a circular copy and keeps the square one in
 * currentImage for getImage. The sign-up button is greyed and disabled while a request runs, and
 * it is enabled again after any failed check and after either callback.
 */
package com.torritix.android.fota.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.torritix.android.fota.R;
import com.torritix.android.fota.activity.LoginSignUpActivity;
import com.torritix.android.fota.models.User;
import com.torritix.android.fota.utils.Callback;
import com.torritix.android.fota.utils.FontCache;
import com.torritix.android.fota.utils.Support;
import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;

public class SignUpFragment extends Fragment {

    public static final String TAG = SignUpFragment.class.getSimpleName();

    /**
     * Request codes that onActivityResult compares against to tell a gallery return from a camera
     * return.
     */
    private static final int GALLERY_REQUEST = 1001;
    private static final int CAMERA_REQUEST = 1002;
    /**
     * Code sent with the camera permission request in takePhoto.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 1002;
    /**
     * The same size limit goes to both the sampled decode and the thumbnail step, so camera and
     * gallery images get the same bound.
     */
    private static final int MAX_PHOTO_DIM = 400;

    /**
     * One User instance serves every tap. Each press overwrites its fields in check order, so a
     * failed attempt leaves older values in any fields not yet reached.
     */
    private final User user = new User();

    private Context context;
    /**
     * Set only when the host is a LoginSignUpActivity and null otherwise; the web-link listeners
     * skip their action when it is null.
     */
    private LoginSignUpActivity activity;
    private ImageView backButton;

    private TextInputEditText usernameText;
    private TextInputEditText passwordText;
    private TextInputEditText repeatPasswordText;
    private TextInputEditText firstNameText;
    private TextInputEditText lastNameText;
    private ImageView termsCheckImage;
    private View termsCheckBox;
    private ImageView dataCheckImage;
    private View dataCheckBox;
    private ImageView profilePic;

    private Button signUpButton;

    /**
     * Scaled, uncropped bitmap from the last successful camera or gallery pick; it stays null
     * until one succeeds.
     */
    private Bitmap currentImage;

    /**
     * Toggled by the checkbox rows and read only by the sign-up checks. Both start unaccepted, so
     * each row must be tapped once before sign-up can pass.
     */
    private boolean termsCheckAccepted = false;
    private boolean dataCheckAccepted = false;

    public SignUpFragment() {

    }

    /**
     * Factory that attaches an empty argument bundle; the fragment takes no inputs.
     */
    public static SignUpFragment newInstance() {
        Bundle args = new Bundle();
        SignUpFragment fragment = new SignUpFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the last picked photo, or null if none has been picked; the circular version shown
     * on screen is not kept.
     */
    public Bitmap getImage() {
        return currentImage != null ? currentImage : null;
    }

    /**
     * Keeps the context for dialogs and permission checks. When the host is a LoginSignUpActivity,
     * it also keeps a typed reference for the sign-up and web-link calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LoginSignUpActivity) {
            activity = (LoginSignUpActivity) context;
        }
        this.context = context;
    }

    /**
     * Inflates the form, looks up each view and wires every listener. The listeners keep their
     * state in the fields above, and nothing is restored from savedInstanceState.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_signup, container, false);
        backButton = v.findViewById(R.id.backIcon);
        usernameText = v.findViewById(R.id.textViewUsername);
        passwordText = v.findViewById(R.id.textViewPassword);
        repeatPasswordText = v.findViewById(R.id.textViewRepassword);
        firstNameText = v.findViewById(R.id.textViewFirstName);
        lastNameText = v.findViewById(R.id.textViewLastName);
        termsCheckImage = v.findViewById(R.id.termsCheckbox);
        termsCheckBox = v.findViewById(R.id.termsCheckboxContainer);
        dataCheckImage = v.findViewById(R.id.dataCheckbox);
        dataCheckBox = v.findViewById(R.id.dataCheckboxContainer);
        profilePic = v.findViewById(R.id.profileImage);
        signUpButton = v.findViewById(R.id.signUpButton);

        // Opens the terms page through the host activity. Tapping this label does not toggle the
        // checkbox, which listens on its own container.
        v.findViewById(R.id.termsLabel).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String acceptanceUrl = "https://terms.example/app/contract.html";
                if (activity != null) {
                    activity.openWeb(acceptanceUrl);
                }
            }
        });

        v.findViewById(R.id.dataLabel).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String privacyUrl = "https://terms.example/app/privacy.html";
                if (activity != null) {
                    activity.openWeb(privacyUrl);
                }
            }
        });

        // Applies the same bold typeface, fetched through the FontCache singleton, to all five
        // text inputs.
        usernameText.setTypeface(FontCache.getInstance().getTypefaceByName("HelveticaNeue-Bold.ttf", getContext()));
        passwordText.setTypeface(FontCache.getInstance().getTypefaceByName("HelveticaNeue-Bold.ttf", getContext()));
        repeatPasswordText.setTypeface(FontCache.getInstance().getTypefaceByName("HelveticaNeue-Bold.ttf", getContext()));
        firstNameText.setTypeface(FontCache.getInstance().getTypefaceByName("HelveticaNeue-Bold.ttf", getContext()));
        lastNameText.setTypeface(FontCache.getInstance().getTypefaceByName("HelveticaNeue-Bold.ttf", getContext()));

        // Captured so the anonymous listener can reach the fragment's manager.
        final SignUpFragment fr = this;

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the fragment manager's back stack to leave this screen.
                fr.getFragmentManager().popBackStack();
            }
        });

        // Flips the flag and swaps the checkbox image together so the two always agree; the data
        // checkbox below follows the same pattern.
        termsCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(termsCheckAccepted) {
                    termsCheckAccepted = false;
                    termsCheckImage.setImageResource(R.drawable.checkbox_off);
                }
                else {
                    termsCheckAccepted = true;
                    termsCheckImage.setImageResource(R.drawable.checkbox_on);
                }
            }
        });

        dataCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dataCheckAccepted) {
                    dataCheckAccepted = false;
                    dataCheckImage.setImageResource(R.drawable.checkbox_off);
                }
                else {
                    dataCheckAccepted = true;
                    dataCheckImage.setImageResource(R.drawable.checkbox_on);
                }
            }
        });

        // Shows a two-item chooser. Index 0 maps to the camera and index 1 to the gallery,
        // matching the order of the strings array.
        profilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder;
                // The Material alert theme is requested only on API 21 and later; older devices
                // get the default dialog theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(context);
                }
                builder.setTitle(R.string.signup_image_selector_message)
                        .setItems(new String[]{
                                        getString(R.string.signup_image_camera),
                                        getString(R.string.signup_image_library)},
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case 0:
                                                takePhoto();
                                                break;
                                            case 1:
                                                selectPhoto();
                                                break;
                                        }
                                    }
                                })
                        .setIcon(R.drawable.photo_placeholder)
                        .show();
            }
        });

        // Disables the button first so repeated taps cannot start a second request; every early
        // return below enables it again before leaving.
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setButtonActive(signUpButton, false);

                // Checks run in a fixed order: first name, last name, email, password, repeat
                // password, terms, then data. The first failure shows one toast and stops, so the
                // user sees one problem at a time.
                String s;
                user.firstName = firstNameText.getText().toString();
                // An empty name fails, and so does a name with non-ASCII characters. The ASCII
                // hint line is added only when the ASCII test fails, so a name with an accented
                // letter gets both messages.
                if (TextUtils.isEmpty(user.firstName) || !Support.isPureAscii(user.firstName)) {
                    s = getString(R.string.signup_invalid_firstname);
                    if(!Support.isPureAscii(user.firstName)) {
                        s += "\n" + getString(R.string.message_ascii_character);
                    }
                    Support.showToast(getActivity(), s, Toast.LENGTH_LONG);
                    setButtonActive(signUpButton, true);
                    return;
                }

                user.lastName = lastNameText.getText().toString();
                if (TextUtils.isEmpty(user.lastName) || !Support.isPureAscii(user.lastName)) {
                    s = getString(R.string.signup_invalid_lastname);
                    if(!Support.isPureAscii(user.lastName)) {
                        s += "\n" + getString(R.string.message_ascii_character);
                    }
                    Support.showToast(getActivity(), s, Toast.LENGTH_LONG);
                    setButtonActive(signUpButton, true);
                    return;
                }

                user.email = usernameText.getText().toString();
                // The email must be non-empty and must match the platform's EMAIL_ADDRESS pattern.
                if (TextUtils.isEmpty(user.email) || !Patterns.EMAIL_ADDRESS.matcher(user.email).matches()) {
                    Support.showToast(getActivity(), getString(R.string.signup_invalid_email), Toast.LENGTH_LONG);
                    setButtonActive(signUpButton, true);
                    return;
                }

                user.password = passwordText.getText().toString();
                // Only emptiness is checked here; no length or strength rule applies.
                if (TextUtils.isEmpty(user.password)) {
                    Support.showToast(getActivity(), getString(R.string.signup_invalid_password), Toast.LENGTH_LONG);
                    setButtonActive(signUpButton, true);
                    return;
                }

                String rePass = repeatPasswordText.getText().toString();
                // The repeat entry must be non-empty and exactly equal to the password, including
                // case.
                if (TextUtils.isEmpty(rePass) || !user.password.equals(rePass)) {
                    Support.showToast(getActivity(), getString(R.string.signup_invalid_repassword), Toast.LENGTH_LONG);
                    setButtonActive(signUpButton, true);
                    return;
                }

                if(!termsCheckAccepted) {
                    Support.showToast(getActivity(), getString(R.string.signup_invalid_terms), Toast.LENGTH_LONG);
                    setButtonActive(signUpButton, true);
                    return;
                }

                if(!dataCheckAccepted) {
                    Support.showToast(getActivity(), getString(R.string.signup_invalid_data), Toast.LENGTH_LONG);
                    setButtonActive(signUpButton, true);
                    return;
                }

                // All checks have passed. The button stays disabled until the activity reports an
                // outcome, and both outcomes enable it again; the failure message is not used
                // here.
                activity.performSignUpRequest(user, new Callback() {
                    @Override
                    public void onSuccess() {
                        setButtonActive(signUpButton, true);
                    }

                    @Override
                    public void onFailure(String e) {
                        setButtonActive(signUpButton, true);
                    }
                });
            }});

        return v;
    }

    /**
     * Handles gallery and camera returns; any other request code only logs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick only logs. An IOException while decoding logs and leaves both the
        // previous picture and currentImage unchanged.
        if (requestCode == GALLERY_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // The gallery result carries a content Uri. The bitmap is decoded reduced, never
                // whole, and then scaled down to MAX_PHOTO_DIM.
                Uri uri = data.getData();
                Bitmap bitmap;
                if (getContext() != null) {
                    try {
                        bitmap = Support.getSampledBitmap(getContext(), uri, MAX_PHOTO_DIM);
                        bitmap = Support.getThumbnail(bitmap, MAX_PHOTO_DIM);
                        // Clears the padding and sets the scale type so the circular picture is
                        // fitted within the whole view.
                        profilePic.setPadding(0, 0, 0, 0);
                        profilePic.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        profilePic.setImageBitmap(Support.getCircularBitmap(bitmap));
                        // Keeps the square scaled bitmap rather than the circular copy that is
                        // shown.
                        currentImage = bitmap;
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.d(TAG, "Could not load photo");
                    }
                }
            } else {
                Log.d(TAG, "Could not load photo");
            }
        }
        else if (requestCode == CAMERA_REQUEST) {
            // A cancelled capture does nothing and, unlike the gallery branch, writes no log.
            if (resultCode == Activity.RESULT_OK) {
                Bitmap bitmap;
                // Camera results are read from the "data" extra, which holds a small preview
                // bitmap. A null bitmap (also a result without data or extras) leaves the previous
                // image unchanged.
                Bundle extras = data != null ? data.getExtras() : null;
                bitmap = extras != null ? (Bitmap) extras.get("data") : null;
                if (bitmap != null) {
                    bitmap = Support.getThumbnail(bitmap, MAX_PHOTO_DIM);
                    profilePic.setPadding(0, 0, 0, 0);
                    profilePic.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    profilePic.setImageBitmap(Support.getCircularBitmap(bitmap));
                    currentImage = bitmap;
                }
            }
        }
        else {
            Log.d(TAG, "Could not load photo");
        }
    }

    /**
     * These lifecycle callbacks only log their names.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onstart()......");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onstop......");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onpause......");
    }

    /**
     * Adds nothing to the default saved state, so the flags, the picked photo and the User are not
     * carried across recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle cachedInstanceState) {
        super.onSaveInstanceState(cachedInstanceState);
    }

    /**
     * Returns early when the fragment is detached, because the context and startActivityForResult
     * need an attached fragment. Without the camera permission it only requests that permission
     * and returns without launching the camera.
     */
    public void takePhoto() {
        if (!isAdded()) {
            return;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
        }
        else {
            // Launches the capture activity; its result arrives under CAMERA_REQUEST.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath());
            startActivityForResult(intent, CAMERA_REQUEST);
        }
    }

    /**
     * Opens a system chooser for any image type; the picked content Uri returns under
     * GALLERY_REQUEST.
     */
    private void selectPhoto() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), GALLERY_REQUEST);
    }

    /**
     * Keeps the enabled state and the background in step: main_button when active, grey_button
     * when not.
     */
    private void setButtonActive(Button v, boolean enabled) {
        v.setEnabled(enabled);
        if (enabled) {
            v.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.main_button, null));
        } else {
            v.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.grey_button, null));
        }
    }
}
