// Stand-in for HoloEverywhere's AlertDialog (library not served): a holo Dialog with a title, a
// message or a custom view, and up to two buttons, each of which dismisses the dialog after its
// listener ran.
package org.holoeverywhere.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AlertDialog extends Dialog {
	private final Button[] buttons = new Button[2];

	protected AlertDialog(Context context) {
		super(context);
	}

	/**
	 * Any which other than BUTTON_POSITIVE picks the negative slot, so BUTTON_NEUTRAL also gives
	 * the negative button, unlike HoloEverywhere's dialog, which keeps a separate neutral button.
	 */
	public Button getButton(int which) {
		return buttons[which == BUTTON_POSITIVE ? 0 : 1];
	}

	public static class Builder {
		private final Context context;
		private CharSequence title;
		private CharSequence message;
		private View view;
		private final CharSequence[] labels = new CharSequence[2];
		private final DialogInterface.OnClickListener[] listeners = new DialogInterface.OnClickListener[2];

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		/**
		 * The attribute is ignored and no icon is shown, unlike HoloEverywhere's builder, which
		 * looks the attribute up in the theme and uses that drawable as the dialog's icon.
		 */
		public Builder setIconAttribute(int attrId) {
			return this;
		}

		public Builder setView(View view) {
			this.view = view;
			return this;
		}

		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			labels[0] = text;
			listeners[0] = listener;
			return this;
		}

		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			labels[1] = text;
			listeners[1] = listener;
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			return setNegativeButton(context.getText(textId), listener);
		}

		public AlertDialog create() {
			final AlertDialog dialog = new AlertDialog(context);
			dialog.setTitle(title);
			LinearLayout content = new LinearLayout(context);
			content.setOrientation(LinearLayout.VERTICAL);
			if (message != null) {
				TextView text = new TextView(context);
				text.setText(message);
				content.addView(text);
			}
			if (view != null)
				content.addView(view);
			LinearLayout bar = new LinearLayout(context);
			for (int i = 0; i < 2; i++) {
				if (labels[i] == null)
					continue;
				final int which = i == 0 ? BUTTON_POSITIVE : BUTTON_NEGATIVE;
				final DialogInterface.OnClickListener listener = listeners[i];
				Button button = new Button(context);
				button.setText(labels[i]);
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (listener != null)
							listener.onClick(dialog, which);
						dialog.dismiss();
					}
				});
				dialog.buttons[i] = button;
				bar.addView(button);
			}
			content.addView(bar);
			dialog.setContentView(content);
			return dialog;
		}

		public AlertDialog show() {
			AlertDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}
}
