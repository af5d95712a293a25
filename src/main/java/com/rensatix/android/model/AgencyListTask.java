/*
 * Fetches the agency list for the configured agency ids in the background and lets the user pick
 * one from a single-choice dialog. doInBackground builds the request, downloads and parses the
 * reply, and wraps the outcome in a Result whose status tells which failure, if any, happened.
 * onPostExecute runs on the UI thread and shows either the picker, which reports the choice to the
 * listener, or an error message dialog. The same class doubles as the list item type: each parsed
 * agency is an unexecuted task holding only an id and a name.
 */
package com.rensatix.android.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.rensatix.android.AppConfig;
import com.rensatix.android.util.AppUtils;
import com.rensatix.android.util.DialogHelper;
import com.rensatix.android.util.HttpUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgencyListTask extends AsyncTask<Void, Void, AgencyListTask.Result> {

	private final int agencyId;
	private final String agencyName;
	private Activity activity;
	public interface AgencySelectionListener {
		public void onAgencySelected(int agencyId);
	}
	
	/**
	 * Receives the chosen agency id from the Ok button; instances made by parseAgencies have none.
	 */
	AgencySelectionListener callback = null;
	
	public enum FetchStatus {
		NONE, FORMAT, TIMEOUT, IO, INVALID_PASSCODE
	};

    /**
     * agencies is set only when status is NONE; every failure result carries null.
     */
    public class Result {
        public final FetchStatus status;
        public final List<AgencyListTask> agencies;

        private Result(FetchStatus status, List<AgencyListTask> agencies) {
            this.status = status;
            this.agencies = agencies;
        }
    }
    
	public AgencyListTask(Activity activity, int agencyId, String agencyName, AgencySelectionListener listener) {
		this.activity = activity;
		this.agencyId = agencyId;
		this.agencyName = agencyName;
		this.callback = listener;
	}
	
	/**
	 * Every element of the agency array must have agencyID and agencyName, or the whole parse
	 * throws; each entry gets a null listener because it only carries data.
	 */
	public static List<AgencyListTask> parseAgencies(Activity activity, JSONObject obj) throws JSONException {
		List<AgencyListTask> agencies = new ArrayList<AgencyListTask>();

		JSONArray arr = obj.getJSONArray("agency");

		for (int i = 0; i < arr.length(); ++i) {
			JSONObject o = arr.getJSONObject(i);
			int agencyId = o.getInt("agencyID");
			String agencyName = o.getString("agencyName");
			AgencyListTask agency = new AgencyListTask(activity, agencyId, agencyName, null);
			agencies.add(agency);
		}
		
		return agencies;
	}
	
	public int getAgencyId() { return agencyId; }
	
	public String getAgencyName() { return agencyName;}
	
	/**
	 * With more than one id, each id is followed by the separator and the last separator is
	 * trimmed, so {3, 7} gives "3^_7"; with one id or fewer, it returns the first of
	 * AppConfig.agencyIds instead of reading the argument.
	 */
	public String joinIds(int[] array) {
		String idStr;
		if(array.length > 1) {
			StringBuilder sb = new StringBuilder();
			for (int e : array) {
				sb.append(Integer.toString(e));
				sb.append("^_");
			}
			// The trailing two-character separator is dropped.
			sb.setLength(sb.length() - 2);
			idStr = sb.toString();
		} else {
			idStr = Integer.toString(AppConfig.agencyIds[0]);
		}
		
		return idStr;
	}

	@Override
	protected AgencyListTask.Result doInBackground(Void... voids) {
		
		String json = null;
		try {
			String agencyIds = joinIds(AppConfig.agencyIds);
			ArrayList<org.apache.http.NameValuePair> params = new ArrayList<org.apache.http.NameValuePair>();
			params.add(new org.apache.http.message.BasicNameValuePair("agencyID", agencyIds));

			// The joined ids go out as the agencyID query parameter of the agency2/list call.
			URL agencyUrl = AppUtils.buildApiUrl("agency2", "list", params);
			Log.d("agencyList", agencyUrl.toString());
			json = HttpUtil.fetchString(agencyUrl);
		} catch (SocketTimeoutException ex) {
            return new Result(FetchStatus.TIMEOUT, null);
		} catch (IOException ex) {
            return new Result(FetchStatus.IO, null);
		}

        JSONObject reader;
        List<AgencyListTask> agencies = null;
        boolean success;
        String errormsg;
        
		try {
			reader = new JSONObject(json);
			// The agency array is parsed before success is checked, so a reply without that array
			// ends as FORMAT even when it carries a passcode error.
			agencies = parseAgencies(activity, reader);
			success = reader.optBoolean("success");
			errormsg = reader.optString("errormsg");

			// Only this exact error text maps to INVALID_PASSCODE; any other unsuccessful reply
			// that still has an agency array is returned as NONE.
			if (!success && errormsg.equals("Incorrect passcode")) {
                return new Result(FetchStatus.INVALID_PASSCODE, null);
			}
		} catch (JSONException ex) {
            return new Result(FetchStatus.FORMAT, null);
		}

        return new Result(FetchStatus.NONE, agencies);
	}
	
	@Override
	protected void onPostExecute(AgencyListTask.Result result) {
		FetchStatus status = result.status;
        
        if(status == FetchStatus.NONE ) {
        	List<String> names = new ArrayList<String>();
        	final List<Integer> ids = new ArrayList<Integer>();
        	// A one-element array so the anonymous listeners can update it; it starts at 0, so
        	// pressing Ok without tapping a row picks the first agency.
        	final int[] selected = { 0 };
        	for(int i = 0; i < result.agencies.size(); i++) {
        		names.add(result.agencies.get(i).getAgencyName());
        		ids.add(result.agencies.get(i).getAgencyId());
        	}
        	final CharSequence[] items = names.toArray(new CharSequence[names.size()]);
        	
        	AlertDialog d = new AlertDialog.Builder(activity)
        		.setSingleChoiceItems(items, selected[0], new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int item) {
        				Log.d("AGENYNAME",items[item].toString());
        				selected[0] = item;
        			}
        		})
        		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				// names and ids share indices, so the selected row index maps straight to
        				// its agency id.
        				// An empty list offers nothing to switch to.
        				if (!ids.isEmpty()) {
        					callback.onAgencySelected(ids.get(selected[0]));
        				}
        			}
        		})
        		.setNegativeButton("Cancel", null)
        		.setTitle("Choose An Agency To Change To")
        		.create();
        	
        	d.show();
        } else if(status == FetchStatus.TIMEOUT) {
        	DialogHelper.showMessageDialog(activity, "Error", "TIMEOUT ERROR");
        } else if(status == FetchStatus.IO) {
        	DialogHelper.showMessageDialog(activity, "Error", "IOException");
        } else if(status == FetchStatus.INVALID_PASSCODE) {
        	DialogHelper.showMessageDialog(activity, "Error", "Passcode Incorrect");
        } else if(status == FetchStatus.FORMAT) {
        	DialogHelper.showMessageDialog(activity, "Error", "JSON Format");
        }
	}
}
