/*
 * Shows payment methods as a vertical stack of child views built by an adapter, with an optional
 * header and an empty message. A "PaymentMethodArray" message copies the list, creates a new
 * adapter and selects the first method, which sends an "OrderUpdate" action carrying that method
 * to the parent module; tapping another row does the same for it. refreshList rebuilds the
 * children in place, reusing existing row views through the adapter. The view stays hidden from
 * initialize until the first refresh.
 */
package com.selbelix.engine.modules.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.selbelix.engine.DrawableIds;
import com.selbelix.engine.LayoutResources;
import com.selbelix.engine.StringResourceIds;
import com.selbelix.engine.ViewIdResources;
import com.selbelix.engine.cart.model.AddressRecord;
import com.selbelix.engine.cart.model.CartAction;
import com.selbelix.engine.helpers.BitmapUtils;
import com.selbelix.engine.modules.LinearViewModule;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;

public class PaymentMethodListView extends LinearViewModule implements View.OnClickListener {

	protected ArrayList paymentMethods;
	protected int selectedIndex;
	protected ArrayAdapter adapter;

	protected View emptyView;
	protected View headerView;
	protected LayoutInflater inflater;

	public PaymentMethodListView(Context context) {
		super(context);
	}

	public PaymentMethodListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PaymentMethodListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// ================================================================== //

	private void selectPaymentMethod(int newSelectedIndex) {
		// Sends the chosen method's data under "PaymentMethod" as an "Update" action, only when a
		// live parent exists and the entry is non-null, then rebuilds the rows.
		selectedIndex = newSelectedIndex;

		AddressRecord addr = (AddressRecord) paymentMethods.get(newSelectedIndex);
		
		if (getModuleData().parentRef != null && getModuleData().parentRef.get() != null && addr != null) {
			HashMap map = new HashMap();
			map.put("PaymentMethod", addr.data);

			CartAction action = new CartAction();
			action.data.put("Type", "Update");
			action.data.put("Value", map);

			ModuleManager.getInstance().deliverMessage("OrderUpdate", action, this, getModuleData().parentRef.get());
		}

		refreshList();
	}

	private void refreshList() {
		if (adapter == null)
			return;

		// the header view is added directly (it can be null so we check it here)
		if (getChildCount() == 0 && headerView != null)
			addView(headerView);

		// ai is the next adapter position to bind; existing children are reused in order before
		// new ones are appended.
		int ac = adapter.getCount();
		int ai = 0;

		for (int i = 0; i < getChildCount(); i++) {
			View view = getChildAt(i);

			// The header was added first, so it stays at index 0 and is never rebound.
			if (view == headerView)
				continue;

			// after a removal the next child moves into slot i, so the index stays
			if (view == emptyView) {
				removeView(view);
				i--;
				continue;
			}

			// Children beyond the adapter count are removed; for example, 3 rows and a count of 2
			// rebind the first two and remove the third.
			if (ai >= ac) {
				removeView(view);
				i--;
				continue;
			}

			// The old child is passed as the view to reuse; when the adapter returns a different
			// view, that view replaces the old one at the same index.
			View newView = adapter.getView(ai++, view, this);
			
			if (newView == view)
				continue;

			removeView(view);

			if (newView == null) {
				i--;
				continue;
			}

			addView(newView, i);
		}

		// Positions not covered by existing children get fresh views appended at the end.
		for (int i = ai; i < ac; i++) {
			View newView = adapter.getView(i, null, this);
			if (newView != null)
				addView(newView);
		}

		// The empty message is added only when there are no rows; the loop above removes it first,
		// so it is never present twice.
		if (ac == 0 && emptyView != null)
			addView(emptyView);

		setVisibility(VISIBLE);
	}

	// ================================================================== //
	// listener part

	@Override
	public final void dispatchMessage(String type, Object message, Module sender) {
		if (type.equals("PaymentMethodArray")) {
			ArrayList newMethods = (ArrayList) message;
			// The incoming list is cloned so later changes by the sender do not alter the rows,
			// and a new adapter is created for each array.
			paymentMethods = (ArrayList) newMethods.clone();

			adapter = new PaymentMethodAdapter(this, getContext(), paymentMethods, inflater);

			// An empty array only refreshes, showing the empty message; otherwise the first method
			// is selected and reported at once.
			if (paymentMethods.size() == 0)
				refreshList();
			else
				selectPaymentMethod(0);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public final void initialize() {
		Context context = getContext();
		inflater = LayoutInflater.from(context);

		getModuleData().embedded = true;

		setOrientation(LinearLayout.VERTICAL);

		// -1 marks that no method has been selected yet.
		selectedIndex = -1;

		View emptyView = inflater.inflate(LayoutResources.list_footer, null);
		TextView emptyTextView = (TextView)emptyView.findViewById(ViewIdResources.textviewLabel);
		emptyTextView.setTextColor(getModuleData().getColor("Text", 0xff999999));
		emptyTextView.setText(StringResourceIds.no_payment_methods_found);
		emptyTextView.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		ProgressBar bar = (ProgressBar) emptyView.findViewById(ViewIdResources.activityIndicator);
		bar.setVisibility(GONE);
		this.emptyView = emptyView; // note the 'this' dereference

		View headerView = null;

		// The header is built only when a "Label" is configured; otherwise headerView stays null
		// and refreshList adds no header.
		String header = (String) getModuleData().conf.get("Label");

		if (header != null) {
			headerView = inflater.inflate(LayoutResources.list_header, null);

			TextView headerLabel = (TextView)headerView.findViewById(ViewIdResources.textviewLabel);
			headerLabel.setTextColor(getModuleData().getColor("Label", 0xff333333));
			headerLabel.setText(header);
			headerView.findViewById(ViewIdResources.divider).setBackgroundColor(getModuleData().getColor("Border", 0xffd0d0d0));
		}

		this.headerView = headerView;

		setBackgroundDrawable(getModuleData().getDrawable("Background", 0xffffffff));
		GradientDrawable gd = (GradientDrawable) getResources().getDrawable(DrawableIds.divider_thin);
		gd.setColor(getModuleData().getColor("Border", 0xffd0d0d0));
		setDividerDrawable(gd);
		// Dividers are drawn between rows and after the last one, in the configured border color.
		setShowDividers(SHOW_DIVIDER_MIDDLE | SHOW_DIVIDER_END);
		int padding = BitmapUtils.dpToPx(16f);
		int paddingv = BitmapUtils.dpToPx(5f);
		setPadding(padding, 0, padding, paddingv);

		// Hidden until the first refreshList makes it visible.
		setVisibility(GONE);
	}

	@Override
	public void onClick(View view) {
		// Row views carry their position plus 10000 as id, so an id of 10002 selects position 2;
		// ids outside the adapter's range are ignored.
		int position = view.getId() - 10000;

		if (position >= 0 && position < adapter.getCount())
			selectPaymentMethod(position);
	}

}
