/*
 * Abstract fragment that gives subclasses a Handler, created in onCreate, which forwards every
 * message to the subclass's handleMessage. The handler reaches the fragment through a weak
 * reference, and onDestroyView removes all pending messages and callbacks.
 */
package com.leaf.filemaster.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

public abstract class BaseFragment extends Fragment {

	protected MessageHandler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new MessageHandler(BaseFragment.this);
	}

	@Override
	public void onDestroyView() {
		// A null token removes every pending callback and message, so none is delivered after the
		// view is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}

	protected abstract void handleMessage(Message message);

	public class MessageHandler extends Handler {
		private WeakReference<BaseFragment> fragmentRef;

		public MessageHandler(BaseFragment fragment) {
			fragmentRef = new WeakReference<BaseFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages arriving after the fragment has been collected are dropped.
			if (fragmentRef != null && fragmentRef.get() != null) {
				fragmentRef.get().handleMessage(msg);
			}
		}
	}

}
