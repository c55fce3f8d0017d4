/*
 * Runs a daily report form for a vehicle. It asks whether the vehicle was on the road, then for
 * target and revenue, repair spend and the owner's share, and driver performance, or else why it
 * was off the road, plus a new-driver question and an open comment. onCreateView binds the views
 * and wires spinners that show or hide sections, plus focus listeners that sanity-check amounts in
 * dialogs. Saving runs from the Save button or the keyboard Send action through
 * checkInternetAndSave into do_nsv_save. That method validates in a fixed order, writes one
 * SensorRecord to the database, clears the form, refreshes the view and triggers a sync.
 * updateView, run on resume, shows either the form or the submitted panel.
 */
package org.pelnenia.matatu.tracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.pelnenia.matatu.tracker.helper.Util;
import org.pelnenia.matatu.tracker.objects.SensorRecord;

/**
 * Implements View.OnClickListener so the Save button can register the fragment itself as its click
 * handler.
 */
public class NSVFragment extends Fragment implements View.OnClickListener {

    /**
     * Assigned in onCreateView, not onCreate, and used by saving and updateView for network state,
     * report dates, the database helper and the REST client.
     */
    public App app;
    /**
     * Captured in onCreate; every dialog builder and the database save use this activity as their
     * context.
     */
    private Activity activity;
    private Handler handler;

    /* -- Views --- */

    // reports
    private LinearLayout llReport, llSubmitted;

    /**
     * Sections whose visibility the spinners and the repair-spend watcher toggle; each starts in
     * whatever state the layout gives it until a listener runs.
     */
    private LinearLayout llOnRoad, llOffRoad, llNewDriver, llRepairOwnerShare;

    private TextView tvToday, tvRevenue;

    /**
     * Each layout wraps the edit text of the same suffix below; validateInput sets or clears
     * errors on the layout and reads text from the edit text.
     */
    private TextInputLayout tilTarget, tilRevenue, tilSpendRepairs,
            tilOffSpendRepairs, tilOffAccident, tilOffImpound, tilOffOther, tilOpenEnded,
            tilNewDriver, tilRepairsOwnerShare;

    private TextInputEditText etTarget, etRevenue, etSpendRepairs,
            etOffRepairs, etOffAccident, etOffImpound, etOffOther, etOpenEnded,
            etNewDriver, etRepairsOwnerShare;

    /**
     * Position 0 means unanswered, 1 means on the road and 2 means off the road; do_nsv_save
     * relies on this mapping.
     */
    private Spinner spOnOrOff;
    private TextView tvOnOrOff;

    /**
     * Positions 1 to 4 each select one off-road detail field; 0 means no reason chosen.
     */
    private Spinner spWhyOff;

    /**
     * Tapping one of these sets performance to 1, 0 or -1 and highlights that button.
     */
    private ImageButton ibPerfHappy, ibPerfNeutral, ibPerfSad;

    /**
     * Positions 1 and 2 both count as a new driver and reveal the phone field; 0 means unanswered.
     */
    private Spinner spDriver;
    private Button btnChooseDriver;

    private Button btnSave;

    /**
     * Sentinel that lies outside the 1, 0, -1 scale, so do_nsv_save can tell that no face was
     * tapped.
     */
    public final int PERF_UNSELECTED = 99;
    /**
     * Holds 1, 0, -1 or PERF_UNSELECTED; it is written to the record as a string only for on-road
     * reports.
     */
    private int performance;

    /*----------LIFE CYCLE----------*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this.getActivity();
        // Resizes the window when the soft keyboard opens, so lower fields in the long form stay
        // reachable.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        handler = new Handler();
        // Without this call onCreateOptionsMenu is not invoked and the About item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.nsv_report, container, false);

        // Preferences are loaded before any network or date lookups on app in this method.
        app = App.getInstance();
        TPref.loadPreferences(app);
        boolean is_internet = app.isNetworkAvailable();

        /* -- Data collection spinners --- */

        llSubmitted = (LinearLayout) rootView.findViewById(R.id.llSubmitted);

        llReport = (LinearLayout) rootView.findViewById(R.id.llReport);

        llOnRoad = (LinearLayout) rootView.findViewById(R.id.llOnRoad);
        llOffRoad = (LinearLayout) rootView.findViewById(R.id.llOffRoad);

        llNewDriver = (LinearLayout) rootView.findViewById(R.id.llNewDriver);
        llRepairOwnerShare = (LinearLayout) rootView.findViewById(R.id.llRepairOwnerShare);

        tvToday = (TextView) rootView.findViewById(R.id.tvToday);
        tvOnOrOff = (TextView) rootView.findViewById(R.id.tvOnOrOff);

        // spinner for yes or no to on road question
        spOnOrOff = (Spinner) rootView.findViewById(R.id.spOnOrOff);

        ArrayAdapter<CharSequence> adapterOnOrOff = ArrayAdapter.createFromResource(
                getActivity(),
                R.array.yesno,
                android.R.layout.simple_spinner_item);

        // Specify the layout to use when the list of choices appears
        adapterOnOrOff.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        spOnOrOff.setAdapter(adapterOnOrOff);
        // Starts on the unanswered entry; when the listener reports position 0, both on-road and
        // off-road sections are hidden.
        spOnOrOff.setSelection(0);

        spOnOrOff.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // For example, choosing position 2 makes is_no true, so the off-road section shows
                // and the on-road section hides.
                boolean is_yes = (position == 1);
                boolean is_no = (position == 2);

                llOnRoad.setVisibility((is_yes) ? View.VISIBLE : View.GONE);
                llOffRoad.setVisibility((is_no) ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        tilRepairsOwnerShare = (TextInputLayout)rootView.findViewById(R.id.tilRepairsOwnerShare);
        etRepairsOwnerShare = (TextInputEditText)rootView.findViewById(R.id.etRepairsOwnerShare);

        etTarget = (TextInputEditText) rootView.findViewById(R.id.etTarget);
        tilTarget = (TextInputLayout) rootView.findViewById(R.id.tilTarget);

        etRevenue = (TextInputEditText) rootView.findViewById(R.id.etRevenue);
        tilRevenue = (TextInputLayout) rootView.findViewById(R.id.tilRevenue);
        tvRevenue = (TextView) rootView.findViewById(R.id.tvRevenue);

        etSpendRepairs = (TextInputEditText) rootView.findViewById(R.id.etSpendRepairs);
        tilSpendRepairs = (TextInputLayout) rootView.findViewById(R.id.tilSpendRepairs);

        ibPerfHappy = (ImageButton) rootView.findViewById(R.id.ibPerfHappy);
        ibPerfNeutral = (ImageButton) rootView.findViewById(R.id.ibPerfNeutral);
        ibPerfSad = (ImageButton) rootView.findViewById(R.id.ibPerfSad);

        ibPerfHappy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Happy maps to 1, neutral to 0 and sad to -1; these are the values stored as
                // nsv_driver_perf.
                select_performance(1);
            }
        });

        ibPerfNeutral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                select_performance(0);
            }
        });

        ibPerfSad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                select_performance(-1);
            }
        });

        // Clears any highlight and marks performance unanswered before the user chooses.
        select_performance(PERF_UNSELECTED);

        // Sets the revenue label to say today or yesterday from the report date.
        set_revenue_question();

        etSpendRepairs.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-evaluated on every edit; "1500" shows the owner-share row, while "", "0" or
                // unparsable text hides it because get_repair_spend returns 0 for those.
                show_hide_repair_owner_share();
            }
        });

        etRevenue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean has_focus) {
                if (!has_focus) {
                    // Checks run only when focus leaves the field, so typing is not interrupted by
                    // dialogs.
                    validate_target_revenue();
                }
            }
        });

        etTarget.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean has_focus) {
                if (!has_focus) {
                    validate_target_revenue();
                }
            }
        });

        tilOffSpendRepairs = (TextInputLayout) rootView.findViewById(R.id.tilOffSpendRepairs);
        tilOffAccident = (TextInputLayout) rootView.findViewById(R.id.tilOffAccident);
        tilOffImpound = (TextInputLayout) rootView.findViewById(R.id.tilOffImpound);
        tilOffOther = (TextInputLayout) rootView.findViewById(R.id.tilOffOther);

        etOffRepairs = (TextInputEditText) rootView.findViewById(R.id.etOffSpendRepairs);
        etOffAccident = (TextInputEditText) rootView.findViewById(R.id.etOffAccident);
        etOffImpound = (TextInputEditText) rootView.findViewById(R.id.etOffImpound);
        etOffOther = (TextInputEditText) rootView.findViewById(R.id.etOffOther);

        spWhyOff = (Spinner) rootView.findViewById(R.id.spWhyOff);

        ArrayAdapter<CharSequence> adapterOffOpt = ArrayAdapter.createFromResource(
                getActivity(),
                R.array.why_off,
                android.R.layout.simple_spinner_item);

        adapterOffOpt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spWhyOff.setAdapter(adapterOffOpt);
        spWhyOff.setSelection(0);

        spWhyOff.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // hide all inputs
                tilOffSpendRepairs.setVisibility(View.GONE);
                tilOffAccident.setVisibility(View.GONE);
                tilOffImpound.setVisibility(View.GONE);
                tilOffOther.setVisibility(View.GONE);

                // show one if true
                switch(position) {
                    // At most one detail field is visible because all four were hidden just above;
                    // position 0 or any other leaves them all hidden.
                    case 1: tilOffSpendRepairs.setVisibility(View.VISIBLE); break;
                    case 2: tilOffAccident.setVisibility(View.VISIBLE); break;
                    case 3: tilOffImpound.setVisibility(View.VISIBLE); break;
                    case 4: tilOffOther.setVisibility(View.VISIBLE); break;
                    case 0:default: break;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        etOpenEnded = (TextInputEditText) rootView.findViewById(R.id.etOpenEnded);
        tilOpenEnded = (TextInputLayout) rootView.findViewById(R.id.tilOpenEnded);

        etNewDriver = (TextInputEditText) rootView.findViewById(R.id.etNewDriver);
        tilNewDriver = (TextInputLayout) rootView.findViewById(R.id.tilNewDriver);

        ArrayAdapter<CharSequence> adapterDriver = ArrayAdapter.createFromResource(
                getActivity(),
                R.array.new_driver,
                android.R.layout.simple_spinner_item);

        spDriver = (Spinner) rootView.findViewById(R.id.spDriver);

        spDriver.setAdapter(adapterDriver);
        spDriver.setSelection(0);

        spDriver.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any position other than 1 or 2, including 0, hides the phone entry row.
                boolean show_new_driver = (position == 1 || position == 2);
                llNewDriver.setVisibility((show_new_driver) ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        btnChooseDriver = (Button) rootView.findViewById(R.id.btnChooseDriver);

        btnChooseDriver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a phone-number picker with request code 2; the activity receives the
                // result, and setNewDriverField is the public way to put text into the new-driver
                // field.
                Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                getActivity().startActivityForResult(contactPickerIntent, 2);
            }
        });

        btnSave = (Button) rootView.findViewById(R.id.btnSave);

        btnSave.setOnClickListener(this);

        // Warns on view creation when offline; the form still displays, but updateView disables
        // Save.
        if(!is_internet){
            show_network_alert();
        }

        etOpenEnded.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean handled = false;
                // Only the Send action triggers a save; returning false for other actions leaves
                // their default handling in place.
                if (i == EditorInfo.IME_ACTION_SEND) {
                    checkInternetAndSave(textView);
                    handled = true;
                }
                return handled;
            }
        });

        return rootView;
    }

    /**
     * Empty text gives 0 without parsing; text that fails to parse is logged and also gives 0, so
     * "12.5" returns 12.5 and "abc" returns 0.
     */
    public double get_repair_spend(){
        double spend = 0;
        try{
            String spend_text = etSpendRepairs.getText().toString();
            if(spend_text.length() > 0){
                spend = Double.parseDouble(spend_text);
            }
        }catch(NumberFormatException nfe){
            Log.e("TRACKER", "Error parsing repair spend");
        }
        return  spend;
    }

    /**
     * Parses the owner-share field with the same rules as get_repair_spend: 0 for empty or
     * unparsable text.
     */
    public double get_repair_owner_share(){
        double owner_share = 0;
        try{
            String oshare_text = etRepairsOwnerShare.getText().toString();
            if(oshare_text.length() > 0){
                owner_share = Double.parseDouble(oshare_text);
            }
        }catch(NumberFormatException nfe){
            Log.e("TRACKER", "Error parsing repair owner share");
        }
        return  owner_share;
    }

    public void show_hide_repair_owner_share(){
        double spend = get_repair_spend();
        boolean show_owner_share = (spend > 0);
        if(show_owner_share){
            llRepairOwnerShare.setVisibility(View.VISIBLE);
        }else{
            llRepairOwnerShare.setVisibility(View.GONE);
        }
    }

    /**
     * Shows at most one confirmation dialog per call; it only warns and never blocks or changes
     * input.
     */
    public void validate_target_revenue(){
        String revenue_text = etRevenue.getText().toString();
        if(revenue_text.length() == 0){
            // don't validate if nothing entered yet
            return;
        }

        // These defaults stay in place when parsing fails, and the range checks below then act on
        // them.
        double revenue = 0;
        double target = 0;
        try{
            String target_text = etTarget.getText().toString();
            // Target is parsed first in the same try block, so an empty target throws before
            // revenue is parsed and both stay 0; the target dialog then shows "0.0 KES".
            target = Double.parseDouble(target_text);

            revenue = Double.parseDouble(revenue_text);
        }catch(NumberFormatException nfe){
            Log.e("TRACKER", "Error parsing target or revenue");
        }

        // Checks run in order: target outside 1000–20000, then revenue outside 1000–99999, then
        // how the two compare; for example a target of 500 shows only the target dialog.
        if(target < 1000 || target > 20000){
            // double check target
            show_warning_dialog("Confirm target",
                    "Are you sure you mean "+ String.valueOf(target) +" KES?");
        }else if(revenue < 1000 || revenue > 99999){
            // double check revenue
            show_warning_dialog("Confirm revenue",
                    "Are you sure you mean "+ String.valueOf(revenue) +" KES?");
        }else{
            // don't show this unless above two not shown
            if(revenue > target){
                // For example, target 5000 and revenue 6000 pass both range checks and reach this
                // dialog.
                show_warning_dialog("Confirm revenue and target",
                        "Are you sure that the driver gave you more than the target?");
            }else if(target > 0 && revenue/target < 0.5){
                // For example, target 5000 and revenue 2000 give a ratio of 0.4, which is below
                // 0.5, so this dialog shows; revenue 3000 gives 0.6 and shows nothing.
                show_warning_dialog("Confirm revenue and target",
                        "Are you sure the driver gave you less than half the target?");
            }
        }
    }

    /**
     * Builds a cancelable dialog with a single Dismiss button; it is used for all of the amount
     * confirmations.
     */
    public void show_warning_dialog(String title, String message){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(title)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setCancelable(true)
                .setNegativeButton("Dismiss",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * All three backgrounds are reset first so only one can stay highlighted; PERF_UNSELECTED or
     * any other value leaves all three transparent.
     */
    public void select_performance(int perf){
        performance = perf;
        // reset
        ibPerfHappy.setBackgroundColor(Color.TRANSPARENT);
        ibPerfNeutral.setBackgroundColor(Color.TRANSPARENT);
        ibPerfSad.setBackgroundColor(Color.TRANSPARENT);

        // highlight selected
        if(perf == 1){
            ibPerfHappy.setBackgroundColor(Color.GREEN);
        }else if(perf == 0){
            ibPerfNeutral.setBackgroundColor(Color.GREEN);
        }else if(perf == -1){
            ibPerfSad.setBackgroundColor(Color.GREEN);
        }
    }

    public void show_network_alert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle("No Internet Connection")
                .setMessage("Please enable internet to submit the daily report")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setCancelable(true)
                .setNegativeButton("Dismiss",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Overwrites the new-driver text; validation happens only when the report is saved.
     */
    public void setNewDriverField(String text){
        etNewDriver.setText(text);
    }

    @Override
    public void onClick(View v) {
        // Only btnSave registers this fragment as its listener, and the id check keeps other views
        // from triggering a save.
        if(v.getId() == R.id.btnSave) {
            checkInternetAndSave(v);
        }

    }

    /**
     * Whitespace-only text counts as empty after trim; on failure the error is set, focus moves to
     * the field and a toast appears, and on success the layout's error is turned off.
     */
    private boolean validateInput(EditText et, TextInputLayout til){
        if(et.getText().toString().trim().isEmpty()){
            til.setError("Invalid response");
            requestFocus(et);
            Toast.makeText(getActivity(), "Check problems with responses", Toast.LENGTH_SHORT).show();
            return false;
        }else{
            til.setErrorEnabled(false);
            return true;
        }
    }

    private void requestFocus(View view){
        // The keyboard is forced visible only when the view actually took focus.
        if(view.requestFocus()) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Each failed check returns early with a toast or field error, so nothing is stored until
     * every required answer for the chosen branch passes.
     */
    public void do_nsv_save(){
        // The record key is derived from the current user and the NSV record type.
        String key = SensorRecord.sensor_key_name(app.user, SensorRecord.TYPE_NSV);
        SensorRecord feed = new SensorRecord(key);

        boolean is_internet = app.isNetworkAvailable();

        /** VALIDATION AND COLLECT DATA **/

        // on road
        int nsv_on_road = spOnOrOff.getSelectedItemPosition();
        // The unanswered check comes before the connectivity check, so an incomplete form reports
        // missing answers first.
        if(nsv_on_road == 0){
            Toast.makeText(getActivity(), "Please answer all questions", Toast.LENGTH_LONG).show();
            return;
        }

        if(!is_internet){
            Toast.makeText(getActivity(), "Please confirm internet connection before submitting", Toast.LENGTH_LONG).show();
            return;
        }

        // Position 1 means on the road; position 2 falls through to the off-road branch.
        boolean onroad = (nsv_on_road == 1);

        // Index 1 of the report date is the ISO form stored in the record; index 0 is the display
        // text used in updateView.
        String rdateISO = app.getReportDate()[1];
        feed.add_data("nsv_on_road", (onroad) ? "1" : "0");
        feed.add_data("nsv_rdate", rdateISO);

        if(onroad) {
            // The raw texts are read before validation and are stored only once every on-road
            // check passes.
            String target = etTarget.getText().toString();
            String revenue = etRevenue.getText().toString();
            String repairs = etSpendRepairs.getText().toString();

            // Fields are checked in screen order: target, revenue, repairs. The first empty one
            // stops the save, so an empty target leaves revenue unchecked.
            if(!validateInput(etTarget, tilTarget)){
                return;
            }

            if(!validateInput(etRevenue, tilRevenue)){
                return;
            }

            if(!validateInput(etSpendRepairs, tilSpendRepairs)){
                return;
            }

            // The owner share is required only when repair spend is above 0; a spend of 0 skips
            // both the field and the comparison.
            double repair_spend = get_repair_spend();
            if(repair_spend > 0){
                if(!validateInput(etRepairsOwnerShare, tilRepairsOwnerShare)){
                    return;
                }

                double owner_share = get_repair_owner_share();
                // For example, spend 2000 with share 2500 is rejected, while share 2000 or less is
                // accepted and stored.
                if(owner_share > repair_spend){
                    // not valid
                    String message = "Your share of expenses can't be more than the amount spent";
                    etRepairsOwnerShare.setError(message);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    return;
                }else{
                    // valid
                    feed.add_data("nsv_repair_oshare", Util.strip_pipes(etRepairsOwnerShare.getText().toString()));
                }
            }

            // Performance is checked after the numeric fields, so field errors are reported before
            // the missing-face prompt.
            if(performance == PERF_UNSELECTED){
                Toast.makeText(getActivity(), "Please choose driver performance", Toast.LENGTH_SHORT).show();
                return;
            }

            // Each free-text value goes through Util.strip_pipes before it is added to the record.
            feed.add_data("nsv_target", Util.strip_pipes(target));
            feed.add_data("nsv_revenue", Util.strip_pipes(revenue));
            feed.add_data("nsv_repairs", Util.strip_pipes(repairs));
            feed.add_data("nsv_driver_perf", String.valueOf(performance));
        }else{
            // offroad
            int off_why = spWhyOff.getSelectedItemPosition();

            EditText etOffDetail = null;
            TextInputLayout tilOffDetail = null;

            // Positions 1–4 pick the matching field pair; any other non-zero position leaves both
            // null, so no off-road detail or reason is added.
            switch(off_why){
                case 0:
                    Toast.makeText(getActivity(), "Please answer all questions", Toast.LENGTH_SHORT).show();
                    return;
                case 1:
                    etOffDetail = etOffRepairs;
                    tilOffDetail = tilOffSpendRepairs;
                    break;
                case 2:
                    etOffDetail = etOffAccident;
                    tilOffDetail = tilOffAccident;
                    break;
                case 3:
                    etOffDetail = etOffImpound;
                    tilOffDetail = tilOffImpound;
                    break;
                case 4:
                    etOffDetail = etOffOther;
                    tilOffDetail = tilOffOther;
                    break;
            }

            if(etOffDetail != null && tilOffDetail != null){

                String off_detail = etOffDetail.getText().toString();

                if(!validateInput(etOffDetail, tilOffDetail)){
                    return;
                }

                feed.add_data("nsv_off_detail", Util.strip_pipes(off_detail));
                feed.add_data("nsv_why_off", String.valueOf(off_why));
            }
        }

        // distribution of new driver
        int new_driver_integer = spDriver.getSelectedItemPosition();

        // The new-driver question must be answered in both the on-road and the off-road branches.
        if(new_driver_integer == 0){
            // not answered
            Toast.makeText(getActivity(), "Please answer all questions", Toast.LENGTH_SHORT).show();
            return;
        }

        boolean new_driver = (new_driver_integer == 1 || new_driver_integer == 2);
        if(new_driver) {

            String phone = etNewDriver.getText().toString();

            // Positions 1 and 2 require the phone field to be filled in.
            if(!validateInput(etNewDriver, tilNewDriver)){
                return;
            }

            feed.add_data("nsv_new_driver", Util.strip_pipes(phone));
        }

        // The chosen position is stored whether or not a phone number was required.
        feed.add_data("nsv_new_driver_q", String.valueOf(new_driver_integer));

        // open ended responses
        String opentxt = etOpenEnded.getText().toString();
        // The open-ended answer is optional; empty text is still stored as an empty value.
        feed.add_data("nsv_open", Util.strip_pipes(opentxt));

        /** SAVE **/
        feed.ts = Util.nowTimestampMs();
        // The timestamp is set just before the insert. Afterwards the form is cleared and the view
        // refreshed, which shows the submitted panel if currentNSVSaved now reports true, and then
        // unsynced NSV records are sent.
        feed.SaveToDB(activity, app.dbHelper);

        // reset form
        clearInputs();

        // refresh view
        updateView();

        // sync unsynced records
        app.rest.saveUnsyncedSensorRecord(app, activity, SensorRecord.TYPE_NSV);
    }

    public void checkInternetAndSave(View view) {

        // Uses Util.isOnline here, while do_nsv_save separately checks app.isNetworkAvailable;
        // both must pass for a record to be stored.
        boolean online = Util.isOnline();
        if (online) {
            do_nsv_save();
        }
        else {
            Toast.makeText(getActivity(), "No internet or data, can't save.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the About text in a cancelable dialog with a single Dismiss button; it is opened from
     * the options menu.
     */
    public void showAbout(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setTitle("About Daily Reports")
                .setMessage("More info on daily reports...")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setCancelable(true)
                .setNegativeButton("Dismiss",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Text fields, performance and the on-road spinner are reset, but the off-road reason and
     * new-driver spinners keep their selections.
     */
    public void clearInputs(){
        etTarget.setText("");
        etRevenue.setText("");
        etNewDriver.setText("");
        etOffOther.setText("");
        etOffImpound.setText("");
        etOffAccident.setText("");
        etOffRepairs.setText("");
        etOpenEnded.setText("");
        etSpendRepairs.setText("");
        etRepairsOwnerShare.setText("");

        select_performance(PERF_UNSELECTED);
        // Back at position 0, the listener hides both the on-road and off-road sections.
        spOnOrOff.setSelection(0);
    }

    public void updateView(){

        boolean is_internet = app.isNetworkAvailable();
        // Save is enabled only while the network is available, so connectivity is re-read on each
        // refresh.
        btnSave.setEnabled(is_internet);

        // show appropriate view
        boolean submitted = app.currentNSVSaved(getActivity());
        // The form and the submitted panel are exclusive: exactly one is visible, depending on
        // whether this report period is already saved.
        llReport.setVisibility(submitted ? View.GONE : View.VISIBLE);
        llSubmitted.setVisibility(submitted ? View.VISIBLE : View.GONE);
        /************************
         * Show correct dates *
         *********************/
        String[] report_date = app.getReportDate();
        tvToday.setText(report_date[0]);

        set_revenue_question();
    }

    public void set_revenue_question(){
        /************************
         * Show correct dates *
         *********************/
        String[] report_date = app.getReportDate();
        // For example, if the report's ISO date equals today's ISO date the label ends "today?",
        // otherwise it ends "yesterday?".
        String today_iso = Util.print_iso_date(Util.nowTimestampMs());
        boolean is_today = (report_date[1].equals(today_iso));
        String qst = "Total money received from driver at end of the day"+( (is_today) ? " today?" : " yesterday?" );
        tvRevenue.setText(qst);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on resume updates connectivity, the submitted state and the dates after the
        // user returns to the fragment.
        updateView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.nsv, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the About item is handled here; every other item falls through to the superclass.
        switch(item.getItemId()){
            case R.id.i_about:
                showAbout();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
