/*
 * Provides a blank activity that other code uses as the host for an activity started for a result,
 * reporting its opening and its closing to a listener. RequestManager gives each open request an
 * ID from a pool of four, puts the ID in the launch Intent and keeps a Request until onCreate pops
 * it by that ID. Closing goes through handleFinish, called from onActivityResult, from onResume
 * after a pause, or from onDestroy, and the mWasAlreadyClosed flag lets only the first call notify
 * the listener. The listener wrapper frees the ID when the proxy closes.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public final class ProxyActivity extends AppCompatActivity
{
	/**
	 * Throws when all four IDs are in use.
	 */
	public static void open(@NonNull Activity parent, @NonNull ProxyActivity.IListener listener) throws Exception
	{
		RequestManager.getInstance().startActivity(parent, listener);
	}

	public static final class Result
	{
		Result(int requestCode, int code, @Nullable Intent data)
		{
			this.requestCode = requestCode;
			this.code = code;
			this.data = data;
		}

		public int getCode()
		{
			return code;
		}

		@Nullable public Intent getData()
		{
			return data;
		}

		public int getRequestCode()
		{
			return requestCode;
		}

		private final int code;
		@Nullable private final Intent data;
		private final int requestCode;
	}


	public interface IListener
	{
		void onProxyActivityClosed(@Nullable Result result);
		void onProxyActivityOpened(@NonNull Activity activity);
	}


	/**
	 * The listener sees the result before the activity finishes.
	 */
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
	{
		handleFinish(new Result(requestCode, resultCode, data));
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void onCreate(@Nullable Bundle savedInstance)
	{
		// Keeps a tap outside the window from closing the proxy before a result arrives.
		super.onCreate(savedInstance); setFinishOnTouchOutside(false);
		if (savedInstance != null)
		{
			// We were reopened, so we need to close ourselves.
			finish();
		} else {
			// First-time opened.
			var request = RequestManager.getInstance().popPendingRequest(getIntent());

			// A null request means the Intent had no ID, or its request was already popped.
			if (request != null)
			{
				// Flags start cleared so the first close is reported.
				mWasAlreadyPaused = false;
				mWasAlreadyClosed = false; mActiveListener = request.listener;
				request.listener.onProxyActivityOpened(ProxyActivity.this);
			} else {
				// No pending request for this intent; cannot use as a proxy.
				finish();
			}
		}
	}

	protected void onDestroy()
	{
		// A proxy destroyed before it closed, e.g. recreated after a rotation, still tells its
		// listener and so frees its request ID.
		if (mActiveListener != null)
		{
			handleFinish(null);
		}
		super.onDestroy();
	}

	protected void onPause()
	{
		super.onPause();
		// Marks that the activity lost focus, so the next onResume counts as a return from the
		// launched activity.
		mWasAlreadyPaused = true;
	}

	protected void onResume()
	{
		super.onResume();
		if (mWasAlreadyPaused)
		{
			// The `onResume` occurs after the `onActivityResult` callback hence, we can safely assume
			// that when we're resumed and have been paused at least once we'll finish.
			handleFinish(null);
		}
	}

	/**
	 * Only the first call reports to the listener and finishes; later calls do nothing. A null
	 * result tells the listener no activity result came.
	 */
	private void handleFinish(@Nullable Result result)
	{
		if (!mWasAlreadyClosed)
		{
			mWasAlreadyClosed = true;
			mActiveListener.onProxyActivityClosed(result);
			finish();
		}
	}

	private IListener mActiveListener = null;
	private boolean mWasAlreadyClosed = false;
	private boolean mWasAlreadyPaused = false;


	private static final class Request
	{
		public Request(int aId, @NonNull IListener aListener)
		{
			id = aId; listener = aListener;
		}

		public final int id;
		@NonNull public final IListener listener;
	}

	private static final class RequestManager
	{
		@NonNull public static RequestManager getInstance()
		{
			return InstanceHolder.instance;
		}

		/**
		 * A null Intent is ignored, so nothing is started.
		 */
		public static void startActivitySafely(Activity activity, @Nullable final Intent intent)
		{
			com.safedk.android.utils.Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
			if (intent == null)
				return;
			activity.startActivity(intent);
		}

		/**
		 * Finds the Request whose ID matches the Intent extra and removes it, so each request is
		 * handed out at most once.
		 */
		@Nullable public Request popPendingRequest(@NonNull Intent intent)
		{
			// A missing extra reads as 0, which is never matched because only positive IDs are
			// looked up.
			var id = intent.getIntExtra(INTERNAL_INTENT_EXTRA_PENDING_ACTIVITY_ID, 0);
			if (id > 0)
			{
				for (int i = 0; i < pendingRequests.size(); ++i)
				{
					var request = pendingRequests.get(i);
					if (request.id == id)
					{
						pendingRequests.remove(i);
						return request;
					}
				}
			}
			return null;
		}

		public void startActivity(@NonNull Activity parent, @NonNull ProxyActivity.IListener listener) throws Exception
		{
			// A non-positive value means no ID was free.
			var id = idAllocator.alloc();
			if (id > 0)
			{
				var intent = new Intent(parent, ProxyActivity.class);
				intent.putExtra(INTERNAL_INTENT_EXTRA_PENDING_ACTIVITY_ID, id);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

				// The wrapper frees the ID when the proxy closes, so a proxy that is never closed
				// keeps its ID.
				pendingRequests.add(new Request(id, new IListener() {
					@Override public void onProxyActivityClosed(@Nullable Result result) {
						idAllocator.free(id);
						if (listener != null)
						{
							listener.onProxyActivityClosed(result);
						}
					}

					@Override public void onProxyActivityOpened(@NonNull Activity activity) {
						if (listener != null)
						{
							listener.onProxyActivityOpened(activity);
						}
					}
				}));
				startActivitySafely(parent, intent);
			} else {
				throw new Exception("Too many pending activities (cannot allocate a new ID for proxy activity)");
			}
		}

		private RequestManager(){}

		private static final class InstanceHolder
		{
			@NonNull public static final RequestManager instance = new RequestManager();

			private InstanceHolder(){}
		}

		/**
		 * Caps how many proxies can be pending or open at once.
		 */
		private static final int MAX_NUM_ACTIVITIES = 4;

		// Intent extra key carrying the pending request ID.
		private static final String INTERNAL_INTENT_EXTRA_PENDING_ACTIVITY_ID = String.format("%08X",
			"__Privonor_ProxyActivity_INTERNAL".hashCode()
		);

		/**
		 * Pool that gives IDs to new requests and takes them back when a proxy closes.
		 */
		@NonNull private final FreeIdList idAllocator = new FreeIdList(MAX_NUM_ACTIVITIES);
		@NonNull private final ArrayList<Request> pendingRequests = new ArrayList<>();
	}
}
