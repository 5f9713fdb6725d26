/*
 * Shows the profile screen: the stored user's name and email are read from the first Realm
 * UserEntity, and the profile picture is loaded through an authenticated Picasso request. The user
 * can edit first and last name, change the password, replace the photo from the camera or the
 * library, pick the app language and open a contact screen. Server work goes to the hosting
 * MainActivity (updateUserData, updateUserPassword, changeImage, logout), so onAttach must have
 * stored that activity before onCreateView runs. Each submit button is greyed out while its
 * request is pending and restored in both callback branches. Ten title taps, each less than a
 * second after the last, open an email chooser with the zipped transaction log attached.
 */
package com.torritix.android.fota.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.android.fota.R;
import com.torritix.android.fota.activity.MainActivity;
import com.torritix.android.fota.entities.UserEntity;
import com.torritix.android.fota.models.User;
import com.torritix.android.fota.models.UserBasicInfo;
import com.torritix.android.fota.models.UserPassword;
import com.torritix.android.fota.utils.Callback;
import com.torritix.android.fota.utils.Constants;
import com.torritix.android.fota.utils.LocaleHelper;
import com.torritix.android.fota.utils.Support;
import com.torritix.android.fota.utils.TransactionLogger;
import com.google.android.material.textfield.TextInputEditText;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class ProfileFragment extends Fragment {
  public static final String TAG = ProfileFragment.class.getCanonicalName();
  /**
   * Set only in onAttach, when the host is a MainActivity; onCreateView and every listener use it
   * without a null check.
   */
  private MainActivity activity;
  /**
   * Plain model filled from the Realm entity in onCreateView; stays null when no UserEntity is
   * stored.
   */
  private User user;
  private ImageView backButton;
  private ImageView logoutButton;
  private ImageView profilePic;
  private TextView userNameSurname;
  private TextView userEmail;
  private TextInputEditText firstNameText;
  private TextInputEditText lastNameText;
  private Button updateDataButton;
  private TextInputEditText oldPasswordText;
  private TextInputEditText passwordText;
  private TextInputEditText repasswordText;
  private Button updatePasswordButton;
  /**
   * Index into the languages array of chooseLanguage: seeded from the current locale, changed by
   * each radio tap, and read when OK is pressed.
   */
  private int selectedLanguageIndex;

  /**
   * Title taps counted since the last reset; it drops to zero either on reaching
   * EASTER_EGG_THRESHOLD or when the handler's reset task fires.
   */
  private int easterEggCount;
  /**
   * Milliseconds without a title tap after which the tap counter is reset.
   */
  private static final long INTERVAL_EASTER_EGG_TRIGGER = 1_000;
  private static final int EASTER_EGG_WARN_THRESHOLD = 7;
  private static final int EASTER_EGG_THRESHOLD = 10;

  /**
   * Kept in a field because Picasso holds only a weak reference to a Target, so a local instance
   * could be collected before the image arrives.
   */
  private final Target target = new Target() {
    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
      // The image is shrunk to a 400 thumbnail, then cropped to a circle; remote images use
      // CENTER_CROP, while photos picked in onActivityResult use FIT_CENTER.
      Bitmap scaledBitmap = Support.getThumbnail(bitmap, 400);
      // Padding is cleared so the loaded bitmap fills the whole view.
      profilePic.setPadding(0, 0, 0, 0);
      profilePic.setScaleType(ImageView.ScaleType.CENTER_CROP);
      profilePic.setImageBitmap(Support.getCircularBitmap(scaledBitmap));
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
      Log.d(TAG, "Profile image not loaded");
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }
  };

  /**
   * Bound to the main looper, so the reset task runs on the UI thread, the same thread as the tap
   * listener that increments the counter.
   */
  private Handler easterEggHandler = new Handler(Looper.getMainLooper());

  /**
   * Creates the fragment with an empty arguments bundle; no parameters are passed in.
   */
  public static ProfileFragment newInstance() {
    Bundle args = new Bundle();
    ProfileFragment fragment = new ProfileFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Any other host leaves activity null, and onCreateView dereferences it immediately, so this
    // fragment needs a MainActivity host.
    if (context instanceof MainActivity) {
      activity = (MainActivity) context;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
    backButton = rootView.findViewById(R.id.backIcon);
    logoutButton = rootView.findViewById(R.id.logoutIcon);
    profilePic = rootView.findViewById(R.id.profileImage);
    userNameSurname = rootView.findViewById(R.id.userNameSurname);
    userEmail = rootView.findViewById(R.id.userEmail);
    firstNameText = rootView.findViewById(R.id.textViewFirstName);
    lastNameText = rootView.findViewById(R.id.textViewLastName);
    updateDataButton = rootView.findViewById(R.id.buttonChangeInfo);
    oldPasswordText = rootView.findViewById(R.id.textViewOldPassword);
    passwordText = rootView.findViewById(R.id.textViewPassword);
    repasswordText = rootView.findViewById(R.id.textViewRepassword);
    updatePasswordButton = rootView.findViewById(R.id.buttonChangePassword);


    // The user token from the activity authenticates the image download; the result arrives
    // asynchronously in target.
    String token = activity.getUserToken();
    Picasso picassoInstance = Support.getAuthenticatedPicassoInstance(getContext(), token);
    picassoInstance.load(Constants.getUserImageAddress(getContext())).into(target);

    final ProfileFragment fr = this;

    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Pops the back stack, returning to the screen that opened the profile.
        fr.getFragmentManager().popBackStack();
      }
    });

    logoutButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        activity.logout();
      }
    });

    // Every user field is copied into views and into user before close(), since Realm-managed
    // objects cannot be read after their Realm is closed.
    Realm realm = Realm.getDefaultInstance();
    // findFirst returns null on an empty table; the views then keep their layout defaults and user
    // stays null.
    UserEntity userEntity = realm.where(UserEntity.class).findFirst();
    if (userEntity != null) {
      this.user = userEntity.toModel();
      // For example, first name "Ada" and last name "Lovelace" show as "Ada Lovelace".
      userNameSurname.setText(this.user.firstName + " " + this.user.lastName);
      userEmail.setText(this.user.email);
      firstNameText.setText(this.user.firstName);
      lastNameText.setText(this.user.lastName);
    }
    realm.close();

    updateDataButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Disabled first so repeated taps cannot start a second request; each early return below
        // re-enables it.
        setButtonActive(updateDataButton, false);
        UserBasicInfo userBasicInfo = new UserBasicInfo();
        userBasicInfo.firstName = firstNameText.getText().toString();
        // An empty first name shows a toast and stops before any request; the last name is checked
        // the same way only after this passes.
        if (userBasicInfo.firstName == null || "".equals(firstNameText.getText().toString())) {
          Support.showToast(getContext(), getString(R.string.signup_invalid_firstname), Toast.LENGTH_LONG);
          setButtonActive(updateDataButton, true);
          return;
        }
        userBasicInfo.lastName = lastNameText.getText().toString();
        if (userBasicInfo.lastName == null || "".equals(lastNameText.getText().toString())) {
          Support.showToast(getContext(), getString(R.string.signup_invalid_lastname), Toast.LENGTH_LONG);
          setButtonActive(updateDataButton, true);
          return;
        }
        // Both callback branches only re-enable the button; the typed names stay in the fields
        // either way.
        activity.updateUserData(userBasicInfo, new Callback() {
          @Override
          public void onSuccess() {
            setButtonActive(updateDataButton, true);
          }

          @Override
          public void onFailure(String errorMessage) {
            setButtonActive(updateDataButton, true);
          }
        });
      }
    });

    updatePasswordButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Checks run in order: old password, new password, then confirmation; the first failure
        // shows its toast and re-enables the button.
        setButtonActive(updatePasswordButton, false);
        UserPassword userPassword = new UserPassword();
        userPassword.oldPassword = oldPasswordText.getText().toString();
        if (userPassword.oldPassword == null || "".equals(oldPasswordText.getText().toString())) {
          Support.showToast(getContext(), getString(R.string.profile_invalid_oldpassword), Toast.LENGTH_LONG);
          setButtonActive(updatePasswordButton, true);
          return;
        }
        userPassword.password = passwordText.getText().toString();
        if (userPassword.password == null || "".equals(passwordText.getText().toString())) {
          Support.showToast(getContext(), getString(R.string.signup_invalid_password), Toast.LENGTH_LONG);
          setButtonActive(updatePasswordButton, true);
          return;
        }
        // The comparison is exact, so "abc" against "abc " counts as a mismatch.
        if (!userPassword.password.equals(repasswordText.getText().toString())) {
          Support.showToast(getContext(), getString(R.string.signup_invalid_repassword), Toast.LENGTH_LONG);
          setButtonActive(updatePasswordButton, true);
          return;
        }

        // On success the new password is also written to the local Realm user and all three fields
        // are cleared; on failure the typed values are kept.
        activity.updateUserPassword(userPassword, new Callback() {
          @Override
          public void onSuccess() {
            updatePassword(userPassword.password);
            setButtonActive(updatePasswordButton, true);
            oldPasswordText.setText("");
            passwordText.setText("");
            repasswordText.setText("");
          }

          @Override
          public void onFailure(String errorMessage) {
            setButtonActive(updatePasswordButton, true);
          }
        });
      }
    });

    profilePic.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        AlertDialog.Builder dialogo;
        // The Material alert theme exists only from API 21, so older devices get the default
        // builder theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          dialogo = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);
        } else {
          dialogo = new AlertDialog.Builder(getContext());
        }
        dialogo.setTitle(R.string.signup_image_selector_message)
          .setItems(new String[]{
            getString(R.string.signup_image_camera),
            getString(R.string.signup_image_library),
          }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // which is the position in the items array, so 0 must stay the camera entry and 1
              // the library entry.
              switch (which) {
                case 0:
                  takePhoto();
                  break;
                case 1:
                  selectPhoto();
                  break;
              }
            }
          }).setIcon(R.drawable.photo_placeholder).show();
      }
    });

    rootView.findViewById(R.id.buttonChangeLanguage).setOnClickListener(v -> chooseLanguage());
    rootView.findViewById(R.id.buttonContactUs).setOnClickListener(v -> activity.onZendeskPressed());
    ((TextView) rootView.findViewById(R.id.versionLabel)).setText(getVersionInformation());
    TextView wsLabelView = rootView.findViewById(R.id.wsLabel);
    // A non-production web service address makes the test label visible; production hides it
    // completely.
    if (!Constants.isWsAddressProd(getContext())) {
      wsLabelView.setText("ENV: test");
      wsLabelView.setVisibility(View.VISIBLE);
    } else {
      wsLabelView.setVisibility(View.GONE);
    }

    // One shared reset task: each tap removes the pending one and posts it again, restarting the
    // one-second window, so the count only grows while taps come less than a second apart.
    Runnable easterEggTask = new Runnable() {
      @Override
      public void run() {
        easterEggCount = 0;
      }
    };
    rootView.findViewById(R.id.titleLabel).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        easterEggCount++;
        // The tenth quick tap resets the counter and opens the log email.
        if (easterEggCount >= EASTER_EGG_THRESHOLD) {
          easterEggCount = 0;
          sendEmailToSupport();
        } else {
          easterEggHandler.removeCallbacks(easterEggTask);
          easterEggHandler.postDelayed(easterEggTask, INTERVAL_EASTER_EGG_TRIGGER);
        }
      }
    });

    return rootView;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // 1001 comes from selectPhoto; the chosen image's Uri is read from data.getData().
    if (requestCode == 1001) {
      if (resultCode == Activity.RESULT_OK) {
        Uri selectedImage = data.getData();
        if (getContext() != null) {
          try {
            // Decoded with sampling to about 400, then made a thumbnail; an IOException is logged
            // and leaves the current picture in place.
            Bitmap bm = Support.getSampledBitmap(getContext(), selectedImage, 400);
            Bitmap scaledBitmap = Support.getThumbnail(bm, 400);
            profilePic.setPadding(0, 0, 0, 0);
            profilePic.setScaleType(ImageView.ScaleType.FIT_CENTER);
            profilePic.setImageBitmap(Support.getCircularBitmap(scaledBitmap));
            // The square thumbnail, not the circular display version, is what the activity
            // receives.
            activity.changeImage(scaledBitmap);
          } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "Could not load photo");
            return;
          }
        }
      } else {
        Log.d(TAG, "Could not load photo");
        return;
      }
    } else if (requestCode == 1002) {
      // 1002 comes from takePhoto; the bitmap is read from the "data" extra, and a missing intent,
      // extras or bitmap leaves the picture unchanged.
      if (resultCode == Activity.RESULT_OK) {
        Bundle extras = data != null ? data.getExtras() : null;
        Bitmap bm = extras != null ? (Bitmap) extras.get("data") : null;
        if (bm != null) {
          Bitmap scaledBitmap = Support.getThumbnail(bm, 400);
          profilePic.setPadding(0, 0, 0, 0);
          profilePic.setScaleType(ImageView.ScaleType.FIT_CENTER);
          profilePic.setImageBitmap(Support.getCircularBitmap(scaledBitmap));
          activity.changeImage(scaledBitmap);
        }
      } else {
        return;
      }
    } else {
      // Any other request code is only logged.
      Log.d(TAG, "Could not load photo");
    }
  }

  public void takePhoto() {
    // Returns when detached, since getContext and getActivity would then be null.
    if (!isAdded())
      return;
    // Without camera permission this call only requests it under code 1002 and starts no capture.
    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 1002);
    } else {
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      intent.putExtra(MediaStore.EXTRA_OUTPUT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath());
      startActivityForResult(intent, 1002);
    }
  }

  private void selectPhoto() {
    Intent intent = new Intent();
    // Show only images, no videos or anything else
    intent.setType("image/*");
    // GET_CONTENT with an image MIME type; the result returns to onActivityResult under code 1001.
    intent.setAction(Intent.ACTION_GET_CONTENT);
    // Always show the chooser (if there are multiple options available)
    startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1001);
  }

  /**
   * Called from network callbacks that can arrive after detachment; the isAdded guard avoids
   * getResources throwing on a detached fragment.
   */
  private void setButtonActive(Button button, boolean active) {
    if (!isAdded())
      return;
    // Enabled state and background are switched together: main_button when active, grey_button
    // while waiting.
    button.setEnabled(active);
    if (active)
      button.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.main_button, null));
    else
      button.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.grey_button, null));
  }

  private void chooseLanguage() {
    // The order here must match both switches below, which map between language codes and these
    // indexes.
    final String[] languages = new String[]{
      getString(R.string.english),
      getString(R.string.chinese),
      getString(R.string.dutch),
      getString(R.string.french),
      getString(R.string.german),
      getString(R.string.italian),
      getString(R.string.japanese),
      getString(R.string.korean),
      getString(R.string.polish),
      getString(R.string.spanish)
    };

    // The stored code is lowercased before matching, so "FR" gives index 3; any unlisted code
    // falls to English, index 0.
    String currentLanguage = LocaleHelper.getLanguage(requireContext());
    selectedLanguageIndex = -1;
    switch (currentLanguage.toLowerCase()) {
      case "zh":
        selectedLanguageIndex = 1;
        break;
      case "nl":
        selectedLanguageIndex = 2;
        break;
      case "fr":
        selectedLanguageIndex = 3;
        break;
      case "de":
        selectedLanguageIndex = 4;
        break;
      case "it":
        selectedLanguageIndex = 5;
        break;
      case "ja":
        selectedLanguageIndex = 6;
        break;
      case "ko":
        selectedLanguageIndex = 7;
        break;
      case "pl":
        selectedLanguageIndex = 8;
        break;
      case "es":
        selectedLanguageIndex = 9;
        break;
      default: // English
        selectedLanguageIndex = 0;
        break;
    }

    AlertDialog.Builder dialogo;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      dialogo = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);
    } else {
      dialogo = new AlertDialog.Builder(getContext());
    }
    dialogo.setTitle(R.string.language);
    // A radio tap only records the index; nothing is applied until OK.
    dialogo.setSingleChoiceItems(languages, selectedLanguageIndex, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        selectedLanguageIndex = which;
      }
    });

    dialogo.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        // The initial default is replaced in every branch of the switch below.
        Locale locale = Locale.getDefault();
        switch (selectedLanguageIndex) {
          case 1: // Chinese
            locale = Locale.CHINESE;
            break;
          case 2: // Dutch
            locale = new Locale("nl");
            break;
          case 3: // French
            locale = Locale.FRENCH;
            break;
          case 4: // German
            locale = Locale.GERMAN;
            break;
          case 5: // Italian
            locale = Locale.ITALIAN;
            break;
          case 6: // Japanese
            locale = Locale.JAPANESE;
            break;
          case 7: // Korean
            locale = Locale.KOREAN;
            break;
          case 8: // Polish
            locale = new Locale("pl");
            break;
          case 9: // Spanish
            locale = new Locale("es");
            break;
          default: // English
            locale = Locale.ENGLISH;
        }
        // Sets the process default locale, then passes the language code to LocaleHelper, for
        // example "nl" for index 2.
        Locale.setDefault(locale);

        LocaleHelper.setLocale(requireContext(), locale.getLanguage());
        // A local broadcast that only receivers inside this app can get, announcing the new
        // language.
        Intent broadcastIntent = new Intent("com.torritix.android.fota.actions.LANGUAGE_CHANGED");
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(broadcastIntent);
      }
    });
    // There is no cancel button and the dialog can't be dismissed by back or an outside tap, so OK
    // applies the selection even when unchanged.
    dialogo.setCancelable(false);
    dialogo.show();
  }

  private void sendEmailToSupport() {
    Context context = getContext();
    // Returns silently when the fragment is detached.
    if (context == null)
      return;

    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@fota-app.example"});
    // A mailto Uri with a wildcard type, so the chooser can offer mail and other sending apps.
    emailIntent.setDataAndType(Uri.parse("mailto:support@fota-app.example"), "*/*");
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[Upgrado] log");
    emailIntent.putExtra(Intent.EXTRA_TEXT, "");

    // attach zipped log file
    File logFile = TransactionLogger.getZipLog(true);
    ArrayList<Uri> uris = new ArrayList<>();
    if (logFile != null) {
      // Failing to set the file world-readable is only logged; the read grant on the content Uri
      // is still added below.
      if (!logFile.setReadable(true, false))
        Log.v(TAG, "unable to set log file readable");
      // Content Uri under the app's FileProvider authority, which the receiving app reads through
      // FLAG_GRANT_READ_URI_PERMISSION.
      Uri uriFile = FileProvider.getUriForFile(context, "com.torritix.android.fota.provider", logFile);
      uris.add(uriFile);
    }

    if (!uris.isEmpty()) {
      // ACTION_SEND carries a single stream, so only the first Uri is attached.
      emailIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
      emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    startActivity(Intent.createChooser(emailIntent, getString(R.string.support_select_email_app)));
  }

  /**
   * Builds the app-version label text followed by versionName and versionCode in parentheses, or "
   * -" when the package lookup fails.
   */
  private String getVersionInformation() {
    String versionString = getString(R.string.support_mail_body_app_version);
    try {
      PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
      versionString += " " + pInfo.versionName + " (" + pInfo.versionCode + ")";
    } catch (PackageManager.NameNotFoundException e) {
      versionString += " -";
    }
    return versionString;
  }

  /**
   * Runs its own Realm transaction on the first stored user and sets the password there; with no
   * stored user it changes nothing.
   */
  private void updatePassword(String password) {
    Realm instance = Realm.getDefaultInstance();
    instance.executeTransaction(realm -> {
      UserEntity user = realm.where(UserEntity.class).findFirst();
      if (user != null) {
        user.setPassword(password);
      }
    });
    // Closed after the synchronous executeTransaction finishes, so the write has been committed by
    // then.
    instance.close();
  }
}
