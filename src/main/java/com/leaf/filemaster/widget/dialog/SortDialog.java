/*
 * Lets the user pick a sort order with radio buttons. The given sortType preselects a button, and
 * a new pick is passed to the listener as a number from 0 to 3, after which the dialog closes.
 */
package com.leaf.filemaster.widget.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import superfile.file.manager.R;

public class SortDialog extends BaseDialog {

	private Context context;
	private OnSortListener listener;
	private int sortType;

	public SortDialog(Context context, int sortType, OnSortListener listener) {
		super(context);
		this.context = context;
		this.listener = listener;
		this.sortType = sortType;
	}

	@Override
	protected View createContentView() {
		LayoutInflater inflater = LayoutInflater.from(context);
		ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.dialog_sort_layout, null);
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// A sortType outside 0 to 3 matches no case below, so no button starts checked.
		RadioGroup radioGroup = (RadioGroup) layout.findViewById(R.id.radioGroup);
		// sort types: 0 type, 1 name, 2 size, 3 date
		switch (sortType) {
			case 0: {
				radioGroup.check(R.id.radio_type);
				break;
			}

			case 1: {
				radioGroup.check(R.id.radio_name);
				break;
			}
			case 2: {
				radioGroup.check(R.id.radio_size);
				break;
			}
			case 3: {
				radioGroup.check(R.id.radio_date);
				break;
			}
		}
		// The listener is attached after the preselection above, because RadioGroup.check fires
		// the change listener and would otherwise report the initial value.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any id not matched below, including radio_type, maps to 0.
				int newSortType = 0;
				switch (checkedId) {
					case R.id.radio_name: {
						newSortType = 1;
						break;
					}
					case R.id.radio_size: {
						newSortType = 2;
						break;
					}
					case R.id.radio_date: {
						newSortType = 3;
						break;
					}
				}
				// dismiss is called only inside this branch, after the listener has received the
				// new value.
				if (listener != null) {
					listener.onSortSelected(newSortType);
					dismiss();
				}
			}
		});
		return layout;
	}

	public interface OnSortListener {
		void onSortSelected(int sortType);
	}
}
