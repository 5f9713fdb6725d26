/*
 * Shows a message, built from a version string passed at creation, that links to a localized
 * support article. newInstance stores the version under a key in the argument Bundle. onCreateView
 * reads it back and fills the label from a string resource. Its button opens the article in an
 * external viewer, and the back icon pops the fragment back stack.
 */
package com.torritix.android.fota.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torritix.android.fota.R;
import com.torritix.android.fota.gui.CustomFontTextView;

public class LongWriteMessageFragment extends Fragment {
    public static final String TAG = LongWriteMessageFragment.class.getCanonicalName();

    public static LongWriteMessageFragment newInstance(String version){
        Bundle args = new Bundle();
        args.putString(Arguments.VERSION, version);

        LongWriteMessageFragment fragment = new LongWriteMessageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_long_write_message, container, false);
        // Stays empty when there are no arguments; it becomes null only when arguments exist but
        // lack the key.
        String version = "";
        Bundle args = getArguments();
        if(args != null){
            version = args.getString(Arguments.VERSION);
        }

        CustomFontTextView label = view.findViewById(R.id.label);
        // A missing value becomes "0". With no arguments the empty string is kept, so the label
        // shows an empty version.
        if (version == null) version = "0";
        label.setText(getString(R.string.long_write_message, version));
        Button button = view.findViewById(R.id.button);
        button.setOnClickListener(v -> {
            String url;
            // The lang string resource is compared case-insensitively: "it" picks the Italian
            // article, and any other value picks the English one.
            if(getString(R.string.lang).equalsIgnoreCase("it")){
                url = "https://support.example/hc/it/articles/10000000000001-configurazione-wifi";
            } else {
                url = "https://support.example/hc/en-us/articles/10000000000001-wifi-setup";
            }
            // ACTION_VIEW with the URI hands the page to whatever app handles it.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        });
        ImageView backIcon = view.findViewById(R.id.backIcon);
        backIcon.setOnClickListener(v -> {
            // The null check covers a fragment that is no longer attached, where
            // getFragmentManager returns null.
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                fragmentManager.popBackStack();
            }
        });
        return view;
    }

    private static class Arguments {
        /**
         * Prefixing with the class's canonical name keeps the key from clashing with keys from
         * other classes in the same Bundle.
         */
        static final String VERSION = TAG + ".args.version";
    }
}
