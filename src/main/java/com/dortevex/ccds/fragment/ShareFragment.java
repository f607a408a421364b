/*
 * Shows the current user's shared parking-lock devices in a pull-to-refresh list and opens a
 * control screen when one is tapped. The list is fetched with ServiceApi.getShareList on resume,
 * when the fragment becomes visible again, and on each pull. Each callback builds a new list and
 * then swaps it into mShareDevces on the UI thread before notifying the adapter. A tap shows a
 * progress dialog and fetches the list again to check that the tapped MAC is still listed with
 * status 1; only then does it start ParkinglockShareControlActivity, otherwise it shows a toast.
 */
package com.dortevex.ccds.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.ccds.R;
import com.dortevex.ccds.api.ServiceApi;
import com.dortevex.ccds.bluetooth.BluetoothUtil;
import com.dortevex.ccds.parkinglock.ParkinglockShareControlActivity;
import com.dortevex.ccds.user.User;
import com.dortevex.ccds.widget.MyProgressDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareFragment extends Fragment  implements AdapterView.OnItemClickListener{
  private PullToRefreshListView mListView;
  private MyProgressDialog myProgressDialog;
  /**
   * Backing store for mAdapter; each element is one object from the server's "records" array, read
   * for "nickname", "mac" and "status", and it is changed only inside runOnUiThread blocks.
   */
  private List<JSONObject> mShareDevces = new ArrayList<JSONObject>();
  /**
   * Created with the fragment, so it runs on that thread's looper; used only to delay hiding the
   * refresh indicator.
   */
  private Handler mHandler = new Handler();
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
	  View v = inflater.inflate(R.layout.fragment_map, container, false);
	  mListView = (PullToRefreshListView)v.findViewById(R.id.listView);
	  // Only a pull down from the top of the list starts a refresh.
	  mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
	  mListView.setOnItemClickListener(this);
      mListView.setAdapter(mAdapter);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						// Skips the fetch while the host activity is closing, so no request starts
						// for a screen that is going away.
						if (!getActivity().isFinishing()) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									getShareList();
									// The indicator hides after a fixed 2000 ms, not when the
									// response arrives, so new rows may appear before or after it
									// hides.
									mHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											refreshView.onRefreshComplete();
										}
									}, 2000);
								}
							});
						}
					}
				});
			}
		});
      	return v;
  }
  
  @Override
  public void onResume() {
    super.onResume();
    // Each return to the foreground reloads the list.
    getShareList();
  }
  
  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    // A fragment shown again through hide/show gets onHiddenChanged rather than onResume, so
    // becoming visible also reloads.
    if(!hidden) {
    	getShareList();
    }
  }


  /**
   * Caches a row's three TextViews so recycled rows skip findViewById.
   */
  private class Holder {
	  TextView name;
	  TextView message;
	  TextView use;
  }
  
  private BaseAdapter mAdapter = new BaseAdapter() {

    @Override
    public int getCount() {
      return mShareDevces.size();
    }

    @Override
    public JSONObject getItem(int position) {
      return mShareDevces.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
    	Holder h;
    	// New rows inflate item_share_device and keep their Holder as the view tag; recycled rows
    	// take it back from the tag.
    	if (v == null) {
    		v = LayoutInflater.from(getActivity()).inflate(R.layout.item_share_device, null);
    		h = new Holder();
    		h.name = (TextView)v.findViewById(R.id.name);
    		h.use = (TextView)v.findViewById(R.id.user);
    		h.message =(TextView)v.findViewById(R.id.message);
    		v.setTag(h);
	    }else {
	        h = (Holder)v.getTag();
	    }
    	JSONObject jo = mShareDevces.get(position);
    	h.name.setText(jo.optString("nickname"));
    	// The "message" view shows the device MAC, uppercased and passed through
    	// BluetoothUtil.addMacColon.
    	h.message.setText(BluetoothUtil.addMacColon(jo.optString("mac").toUpperCase()));
    	// Status 1 shows the "to use" string; any other value, including a missing status (optInt
    	// gives 0), shows the "no use" string.
    	h.use.setText((jo.optInt("status") == 1) ? R.string.parkinglock_share_to_use : R.string.parkinglock_share_to_nouse);
      return v;
    }

  };

@Override
  public void onItemClick(AdapterView<?> parent, View view, int position,
		long id) {
	 JSONObject jo =  (JSONObject) parent.getAdapter().getItem(position);
	 showMyDialog();
     // The dialog opened here is dismissed by the callbacks of getShareListForUse.
     getShareListForUse(jo.optString("mac"), jo.optString("nickname"));
}

  private void showMyDialog() {
		// Kept in a field so disMyDialog can dismiss it later from the network callbacks.
		myProgressDialog = MyProgressDialog.show(getActivity());
	}

	private void disMyDialog() {
		if (myProgressDialog != null && myProgressDialog.isShowing()) {
			myProgressDialog.dismiss();
		}
	}

/**
 * A non-200 code, a parse error or a network failure leaves the current list as it is, with
 * nothing shown to the user.
 */
private void getShareList() {
	ServiceApi.getShareList(User.get(getActivity()).getUserId(), new Callback() {
		
		@Override
		public void onResponse(Call call, Response response) throws IOException {
			try {
				JSONObject jo = new JSONObject(response.body().string());
				if (jo.optInt("code") == 200) {
					// Built here and handed to mShareDevces on the UI thread, where the adapter reads it.
					final List<JSONObject> shareDevces = new ArrayList<JSONObject>();
                    JSONArray array = jo.optJSONArray("records");
					// If "records" is absent, array is null; the exception this throws is caught
					// below and the list keeps its old contents.
					if (array.length() > 0) {
						int len = array.length();
						for (int i = 0; i < len; i++) {
							shareDevces.add(array.optJSONObject(i));
						}
					}
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mShareDevces.clear();
							mShareDevces.addAll(shareDevces);
							mAdapter.notifyDataSetChanged();
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// A network failure is ignored and the list keeps what it showed before.
		@Override
		public void onFailure(Call call, IOException e) {
			
		}
	});
}	 

/** Reloads the share list and opens the control screen if the device is shared and usable. */
private  void getShareListForUse(final String mac, final String name) {
	ServiceApi.getShareList(User.get(getActivity()).getUserId(), new Callback() {
		
		@Override
		public void onResponse(Call call, Response response) throws IOException {
			try {
				JSONObject jo = new JSONObject(response.body().string());
				if (jo.optInt("code") == 200) {
					final List<JSONObject> shareDevces = new ArrayList<JSONObject>();
                    JSONArray array = jo.optJSONArray("records");
                    // pre is true once the tapped MAC is found and use holds whether that record
                    // has status 1; a later record with the same MAC overwrites use.
                    boolean pre = false, use = false;
					if (array.length() > 0) {
						int len = array.length();
						for (int i = 0; i < len; i++) {
							JSONObject o = array.optJSONObject(i);
							// Matching ignores case, so a record "AA..." matches a tapped "aa...".
							if(o.optString("mac").equalsIgnoreCase(mac)){
								pre = true;
								if(o.optInt("status") == 1){
									use = true;
								}else {
									use = false;
								}
							}
							// Every record is collected, matched or not, so the list refreshed
							// below reflects the full server reply.
							shareDevces.add(array.optJSONObject(i));
						}
					}
					// Example: the MAC is found with status 0, so pre is true and use is false,
					// and the no-permission toast is shown instead of opening the control screen.
					if(pre && use){
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
							  Intent intent = new Intent(getActivity(),ParkinglockShareControlActivity.class);
							  // The MAC travels under the EXTRA_JID key and the nickname under
							  // EXTRA_NAME.
							  intent.putExtra("com.dortevex.EXTRA_JID", mac);
							  intent.putExtra("com.dortevex.EXTRA_NAME", name);
							  startActivity(intent);
							}
						});
					}else {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
							 Toast.makeText(getActivity(), R.string.parkinglock_no_pression, Toast.LENGTH_SHORT).show();
							}
						});
					}
					// Posted after the start or toast runnable, so it runs after it; either way
					// the dialog closes and the list refreshes.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							disMyDialog();
							mShareDevces.clear();
							mShareDevces.addAll(shareDevces);
							mAdapter.notifyDataSetChanged();
						}
					});
				} else {
					// A non-200 reply shows the server's message and leaves the list unchanged.
					final String message = jo.optString("message");
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							disMyDialog();
							Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The fragment may have left its activity by now.
				if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
					  disMyDialog();
					}
				});
			}
		}
		
		@Override
		public void onFailure(Call call, IOException e) {
			// A network failure only closes the dialog; no toast is shown.
			if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
				  disMyDialog();
				}
			});
		}
	});
}	
}
