/*
 * Confirmation dialog for deleting a list of items, together with the background task that deletes
 * them. createContentView sets the prompt, restores the remembered delete mode and wires up the
 * buttons. OK hands the list and the recycle choice to a DeleteTask, which shows a ProgressDialog,
 * deletes each item and reports to the listener on the UI thread. Cancel reports straight to the
 * listener.
 */
package com.leaf.filemaster.widget.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.leaf.filemaster.model.DeleteItem;
import com.leaf.filemaster.databases.diskcache.ImageCacheUtils;
import com.leaf.filemaster.databases.recycle.TrashBackupManager;
import com.leaf.filemaster.util.MediaFileUtils;
import com.leaf.filemaster.util.PrefKeys;

import java.io.File;
import java.util.ArrayList;

import superfile.file.manager.R;

/**
 * Asks whether to delete directly or through the recycle bin, then runs DeleteTask. The choice is
 * kept under DELETE_IMAGE_TYPE_RECYCLE_KEY in the "easyclean" preferences, and recycleRadioView
 * being selected means recycle.
 */
public class DeleteDialog extends BaseDialog {

	private Context context;
	private ArrayList<DeleteItem> items;
	/**
	 * Must be set before the dialog is shown, because createContentView reads it during onCreate.
	 */
	private boolean showRecycleOption = true;

	private DeleteConfirmListener listener;

	public DeleteDialog(Context context, ArrayList<DeleteItem> items, DeleteConfirmListener listener) {
		super(context);
		this.context = context;
		this.items = items;
		this.listener = listener;
	}

	public void setShowRecycleOption(boolean show){
		showRecycleOption = show;
	}

	@Override
	protected View createContentView() {
		LayoutInflater inflater = LayoutInflater.from(context);
		ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.dialog_delete_file_layout, null);
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		TextView okButton = (TextView) layout.findViewById(R.id.dialog_ok);
		TextView cancelButton = (TextView) layout.findViewById(R.id.dialog_cancel);
		RelativeLayout directDeleteRelativeLayout = (RelativeLayout) layout.findViewById(R.id.dialog_direct_layout);
		RelativeLayout recycleRelativeLayout = (RelativeLayout) layout.findViewById(R.id.dialog_recycle_layout);
		final ImageView directRadioView = (ImageView) layout.findViewById(R.id.dialog_file);
		final ImageView recycleRadioView = (ImageView) layout.findViewById(R.id.dialog_folder);
		TextView confirmTextView = (TextView) layout.findViewById(R.id.confirm_content);
		if (items != null) {
			// Counts of 0 and 1 use the singular string; larger counts use the plural one.
			if (items.size() <= 1) {
				confirmTextView.setText(context.getString(R.string.delete_one_comfirm_colon, String.valueOf(items.size())));
			} else {
				confirmTextView.setText(context.getString(R.string.delete_comfirm_colon, String.valueOf(items.size())));
			}
		}

		final SharedPreferences prefs = context.getSharedPreferences("easyclean", Context.MODE_PRIVATE);
		boolean recycle = prefs.getBoolean(PrefKeys.DELETE_IMAGE_TYPE_RECYCLE_KEY, true);
		if (recycle) {
			directRadioView.setSelected(false);
			recycleRadioView.setSelected(true);
		} else {
			directRadioView.setSelected(true);
			recycleRadioView.setSelected(false);
		}

		// Hiding the recycle row forces direct delete for this dialog only; the stored preference
		// is left unchanged.
		if (showRecycleOption) {
			recycleRelativeLayout.setVisibility(View.VISIBLE);
		} else {
			recycleRelativeLayout.setVisibility(View.GONE);
			directRadioView.setSelected(true);
			recycleRadioView.setSelected(false);
		}

		directDeleteRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				directRadioView.setSelected(true);
				recycleRadioView.setSelected(false);
				// commit writes synchronously, so the choice is stored before the dialog can be
				// dismissed.
				prefs.edit().putBoolean(PrefKeys.DELETE_IMAGE_TYPE_RECYCLE_KEY, false).commit();
			}
		});

		recycleRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				directRadioView.setSelected(false);
				recycleRadioView.setSelected(true);
				prefs.edit().putBoolean(PrefKeys.DELETE_IMAGE_TYPE_RECYCLE_KEY, true).commit();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onDeleteCancelled();
				}
				dismiss();
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (items != null) {
					// The recycle choice is read from the radio view at click time, not from the
					// preference.
					new DeleteTask(context, items, recycleRadioView.isSelected()).execute();
				}
				// The dialog closes at once; the task's own ProgressDialog shows the progress.
				dismiss();
			}
		});
		return layout;
	}

	/**
	 * Non-static inner class, so onPostExecute can reach the enclosing dialog's listener.
	 */
	public class DeleteTask extends AsyncTask {

		private Context context;
		private boolean recycleFiles = false;
		private ArrayList<DeleteItem> items;
		private ProgressDialog progressDialog;

		public DeleteTask(Context context, ArrayList<DeleteItem> items, boolean recycleFiles) {
			super();
			this.context = context;
			this.recycleFiles = recycleFiles;
			this.items = items;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Created on the UI thread here and dismissed in onPostExecute.
			progressDialog = new ProgressDialog(context);
			progressDialog.show();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			if (items != null) {
				for (int i = 0; i < items.size(); i++) {
					DeleteItem item = items.get(i);
					// The recycle copy is saved before the delete, while the file is still at
					// item.path.
					if (recycleFiles) {
						ImageCacheUtils.saveFile(context.getApplicationContext(), item.path, new File(item.path));
					}
					// Media store removal and trash backup happen only when deleteRecursively
					// reports success; a failed item is skipped without stopping the loop.
					if (MediaFileUtils.deleteRecursively(item.path)) {
						MediaFileUtils.removeFromMediaStore(null, new File(item.path), item.type);
						if (recycleFiles) {
							TrashBackupManager.backupFileAsync(item.path, item.iconUri, item.type);
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object o) {
			super.onPostExecute(o);
			progressDialog.dismiss();
			// The listener is told only after the progress dialog closes, once every item has been
			// tried.
			if (listener != null) {
				listener.onDeleteFinished();
			}
		}
	}

	public interface DeleteConfirmListener {
		void onDeleteFinished();
		void onDeleteCancelled();
	}

}
