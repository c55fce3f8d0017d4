/*
 * Collects a feedback message, checks that it has at least four characters, strips nonprintable
 * characters and posts it with a fixed subject and recipient through app.rest.userPost. Both the
 * send button and the keyboard send action lead into doSend. The box is emptied at once and
 * refilled from the final copy only when the request fails. onSuccess parses the reply with Gson
 * and toasts a thank-you, the server's message or a connectivity warning.
 */
package org.pelnenia.matatu.tracker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonSyntaxException;
import com.squareup.okhttp.Response;

import java.util.HashMap;

import org.pelnenia.matatu.tracker.helper.Util;
import org.pelnenia.matatu.tracker.responses.BaseJSONResponse;

public class FeedbackFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Set in onCreate and later used by the request callbacks for rest, gson and user, so it must
	 * be filled before doSend runs.
	 */
	public App app;
	private Button btnSend;
	private EditText etMessage;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
		app = App.getInstance();

        TPref.loadPreferences(app);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.feedback, container, false);
		btnSend = (Button) view.findViewById(R.id.btnSend);
		btnSend.setOnClickListener(this);
		etMessage = (EditText) view.findViewById(R.id.etMessage);
		
		etMessage.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean return_result = false;
				
				// Only the send action is consumed with true; any other action id returns false so
				// the editor keeps its default handling.
				if (actionId == EditorInfo.IME_ACTION_SEND) 
				{
					doSend(v);
					
					return_result = true;
				}
				
				return return_result;
			}
		});

		return view;
	}
	
	@Override
	public void onClick(View v) 
	{
		if (v.getId() == R.id.btnSend)
		{
			doSend(v);
		}
	}
	
	public void doSend(View v)
	{
		String message = etMessage.getText().toString();
		boolean proceed = true;
		
		// The length check runs on the raw text, before stripping: "hi" (2 characters) gets an
		// error and nothing is sent, while a 4-character message passes even if stripping later
		// shortens it.
		if (message.length() < 4)
		{
			proceed = false;
			
			etMessage.setError("Message too short");
		}
		
		if (proceed)
		{
			message = Util.stripNonprintable(message);
			// Anonymous callbacks can only capture final locals, so the stripped text is copied
			// here for the restore in onFailure.
			final String sent_message = message;
			
			HashMap<String, String> params = new HashMap<String, String>();
			
			params.put("message", message);
			params.put("subject", "Feedback via Smart Matatu");
			params.put("to", "feedback@mail.example");
			
			// The box is cleared before the request goes out; a failed post puts the text back.
			etMessage.setText("");
			
			Toast.makeText(getActivity(), "Sending...", Toast.LENGTH_SHORT).show();
			
			RestClient.HttpCallback callback = new RestClient.HttpCallback()
			{
				@Override
				public void onFailure(Response response, Throwable e) 
				{
					// View.post runs the restore on the UI thread, whichever thread delivers the
					// failure.
					etMessage.post(new Runnable()
					{
						public void run()
						{
							etMessage.setText(sent_message);
						}
					});
					app.rest.toastToActivity("An error occurred - internet available?");
				}
				@Override
				public void onSuccess(String response) 
				{
					Log.d("TRACKER", response);
					
					try
					{
						// A body that is not valid JSON, or an empty one, raises JsonSyntaxException
						// and leads to the connectivity toast below.
						BaseJSONResponse base = app.gson.fromJson(response, BaseJSONResponse.class);
						// Gson returns null instead of throwing for empty input, so this sends
						// that case into the same catch.
						if (base == null) throw new JsonSyntaxException("Empty reply");
						
						String show_message = null;
						
						if (base.success)
						{
							show_message = "Feedback sent, thank you!";
						}
						else
						{
							// A failed reply without a message leaves show_message null, and no
							// toast is shown at all.
							if (base.message != null)
							{
								show_message = base.message;
							}
						}
						
						if (show_message != null)
						{
							app.rest.toastToActivity(show_message);
						}
					}
					catch (JsonSyntaxException e)
					{
						app.rest.toastToActivity("An error occurred - internet available?");
					}
				}
			};
			
			app.rest.userPost("/api/email/send", params, callback, app.user);
		}
	}

	@Override
	public void onPause() 
	{
		super.onPause();
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
	}
}
