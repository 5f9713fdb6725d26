/*
 * Tile showing the file name of one attached Uri, with a remove button. Every constructor calls
 * setup, which inflates the tile layout into this view and wires the button to report the held Uri
 * to the listener. The view neither hides nor clears itself on removal; that is left to the
 * listener.
 */
package com.torritix.android.fota.gui;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torritix.android.fota.R;

import java.io.File;

public class ZendeskAttachmentView extends RelativeLayout {
    private Uri attachment;
    private OnAttachmentListener attachmentListener;

    private TextView nameLabel;
    private View closeButton;

    public ZendeskAttachmentView(Context context) {
        super(context);
        setup();
    }

    public ZendeskAttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public ZendeskAttachmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        // Inflating with this as the root attaches the layout's views as children, so the
        // findViewById calls below find them.
        inflate(getContext(), R.layout.tile_zendesk_attachment, this);
        nameLabel = findViewById(R.id.name_label);
        closeButton = findViewById(R.id.remove_button);

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (attachmentListener != null) {
                    // Passes whatever Uri was last set, which is null if setAttachment was never
                    // called.
                    attachmentListener.onAttachmentRemoved(attachment);
                }
            }
        });
    }

    public void setAttachment(Uri uri) {
        this.attachment = uri;

        // For a null Uri or one without a path, the stored attachment is still replaced but the
        // label keeps its previous text.
        if (uri != null) {
            String path = uri.getPath();
            if (path != null) {
                File file = new File(path);
                // Shows only the last path segment; for example, /storage/docs/log.txt gives
                // log.txt.
                nameLabel.setText(file.getName());
            }
        }
    }

    public void setAttachmentListener(OnAttachmentListener attachmentListener) {
        this.attachmentListener = attachmentListener;
    }

    public interface OnAttachmentListener {
        void onAttachmentRemoved(Uri uri);
    }
}
