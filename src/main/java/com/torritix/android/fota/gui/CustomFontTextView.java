/*
 * Text view that applies a typeface named by a fontPath layout attribute. Both attribute-taking
 * constructors read that attribute, release the styled attributes and pass the path to setFont,
 * which loads the typeface through the shared FontCache. The context-only constructor keeps the
 * inherited typeface.
 */
package com.torritix.android.fota.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.torritix.android.fota.R;
import com.torritix.android.fota.utils.FontCache;

public class CustomFontTextView extends AppCompatTextView {

    public CustomFontTextView(Context context) {
        super(context);
    }

    public CustomFontTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Resolves the attribute against the theme; the TypedArray has to be recycled, so the
        // finally block releases it even if reading throws.
        TypedArray styledAttrs = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomFontTextView, 0, 0);
        String fontPath = null;
        try
        {
            fontPath = styledAttrs.getString(R.styleable.CustomFontTextView_fontPath);
        }
        finally
        {
            styledAttrs.recycle();
        }

        setFont(fontPath, context);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // defStyle is passed as the default style attribute, so a fontPath supplied through that
        // style also applies.
        TypedArray styledAttrs = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomFontTextView, defStyle, 0);
        String fontPath = null;
        try
        {
            fontPath = styledAttrs.getString(R.styleable.CustomFontTextView_fontPath);
        }
        finally
        {
            styledAttrs.recycle();
        }

        setFont(fontPath, context);
    }

    private void setFont(String fontPath, Context context)
    {
        // Skipped in the layout editor preview and when no fontPath was given, which leaves the
        // inherited typeface in place.
        if (!isInEditMode() && fontPath != null)
        {
            setTypeface(FontCache.getInstance().getTypefaceByPath(fontPath, context));
        }
    }


}
