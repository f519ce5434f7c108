// Stand-in for android.support.v7.app.AlertDialog (Android Support Library), which no registry serves.
// A framework android.app.AlertDialog; its Builder collects the settings and hands them on to it.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Builds a framework AlertDialog from only a title, a custom view, positive and negative buttons
 * and cancelable, where the library's Builder offers more and draws the dialog with its own
 * AppCompat layout.
 */
public class AlertDialog extends android.app.AlertDialog
{
    protected AlertDialog(Context context)
    {
        super(context);
    }

    public static class Builder
    {
        private final Context context;
        private CharSequence title;
        private View view;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negativeListener;
        private boolean cancelable = true;

        public Builder(Context context)
        {
            this.context = context;
        }

        public Builder setTitle(CharSequence title)
        {
            this.title = title;
            return this;
        }

        public Builder setView(View view)
        {
            this.view = view;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener)
        {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener)
        {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable)
        {
            this.cancelable = cancelable;
            return this;
        }

        public AlertDialog create()
        {
            AlertDialog dialog = new AlertDialog(context);
            if (title != null)
            {
                dialog.setTitle(title);
            }
            if (view != null)
            {
                dialog.setView(view);
            }
            if (positiveText != null)
            {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, positiveListener);
            }
            if (negativeText != null)
            {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, negativeListener);
            }
            dialog.setCancelable(cancelable);
            return dialog;
        }

        public AlertDialog show()
        {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
