/*
 * Runs the mobile recharge screen: the user enters a 10-digit number, an amount and an operator,
 * and the amount is checked against the point balance from AppPrefs. Once the number reaches 10
 * digits, OperatorLookupTask asks the server for an operator id and preselects the matching
 * spinner entry, as long as the user has not picked one yet. The recharge button validates the
 * input, shows a confirmation dialog, and then RechargeTask posts the request and maps the JSON
 * reply onto the status banner. mOperators is filled by populateOperators and read by the adapter,
 * the lookup task and the click handlers, with index 0 always the "Select Operator" placeholder. A
 * plans dialog can send an amount and plan type back through onActivityResult.
 */
package com.melsalix.makemoney.recharge;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.tracking.events.EventTracker;
import com.analytics.tracking.events.PurchaseRecord;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.AccessToken;
import com.melsalix.makemoney.MainActivity;
import com.melsalix.makemoney.R;
import com.melsalix.makemoney.data.AppHelper;
import com.melsalix.makemoney.data.AppPrefs;
import com.melsalix.makemoney.misc.ColorPalette;
import com.melsalix.makemoney.misc.ExtendedEditText;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargeFragment extends Fragment {

    ExtendedEditText mPhoneField;
    ExtendedEditText mAmountField;
    Spinner mOperatorSpinner;
    /**
     * Backing list for the spinner adapter and the lookup task; positions in this list are spinner
     * positions.
     */
    ArrayList<Operator> mOperators = new ArrayList<>();
    AVLoadingIndicatorView mLoadingIndicator;
    Button mRechargeButton;
    Button mRechargePlansButton;
    TextView mStatusView;
    TextView mPoints;
    OperatorAdapter mOperatorAdapter;
    /**
     * Kept so that a newer lookup can cancel one that is still running.
     */
    OperatorLookupTask mLookupTask;
    RadioGroup mSpecialrechargeGroup;
    RadioButton mTalktimebtn;
    RadioButton mSpecialrechargeBtn;
    /**
     * One spinner entry: a server-side numeric id, a display name and the code sent in the
     * recharge form. When special is true, the talktime/special radio group is shown and the
     * special choice sends getSpecialCode.
     */
    class Operator {

        public final String name;
        public final int operatorId;
        public final String code;
        public final boolean special;

        public Operator(int operatorId, String name, String code) {
            this.name = name;
            this.operatorId = operatorId;
            this.code = code;
            this.special = false;
        }

        public Operator(int operatorId, String name, String code, boolean special) {
            this.name = name;
            this.operatorId = operatorId;
            this.code = code;
            this.special = special;
        }

        /**
         * Appends "S" to the plain code, so "BS" becomes "BSS".
         */
        public String getSpecialCode(){
            return code+"S";
        }

    }
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu is called and the recharge-history action appears.
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.fragment_recharge, container, false);

        final AppPrefs mAppPrefs = AppPrefs.getInstance(getActivity());
        mPhoneField = (ExtendedEditText) v.findViewById(R.id.phone);
        mSpecialrechargeGroup = (RadioGroup) v.findViewById(R.id.specialgrp);
        mTalktimebtn = (RadioButton) v.findViewById(R.id.talktime);
        mSpecialrechargeBtn = (RadioButton) v.findViewById(R.id.specialrecharge);

        mPhoneField.setPrefix("+91 ");

        // Rejects the whole inserted chunk if any character in it is not a digit. Returning ""
        // drops the insertion and returning null keeps it unchanged, so pasting "98a7" inserts
        // nothing. It is shared by the phone and amount fields.
        InputFilter filter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (!Character.isDigit(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }
        };
        // Digit filter plus a 10-character cap, so a complete number is exactly length 10, which
        // the watcher and the validation both test.
        InputFilter[] inputFilters = {filter, new InputFilter.LengthFilter(10)};
        mPhoneField.setFilters(inputFilters);

        mPoints = (TextView) v.findViewById(R.id.points_required);
        mPoints.setVisibility(View.INVISIBLE);

        mAmountField = (ExtendedEditText) v.findViewById(R.id.amount);
        mAmountField.setPrefix("₹ ");
        mAmountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Recomputes the points label on every edit. An empty field counts as 0, and the digit
            // filter plus the 4-character cap keep parseInt in range. The error appears when the
            // amount exceeds points times conversion: with 200 points and a conversion of 2,
            // typing 450 shows the error and 400 clears it.
            @Override
            public void afterTextChanged(Editable s) {
                String editableString = s.toString();
                int amount = 0;
                if( (editableString != null) && (editableString.equals("") == false) ) {
                    amount = Integer.parseInt(editableString);
                }
                mPoints.setText("= "+mAppPrefs.convertPoints(amount)+" points");
                mPoints.setVisibility(View.VISIBLE);
                if(mAppPrefs.getPoints()*mAppPrefs.getConversion()<amount){
                    mAmountField.setError("Insufficient funds in your account. Earn more to recharge more");
                }else{
                    mAmountField.setError(null);
                }

            }
        });
        mPhoneField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Lookup starts only once the number reaches exactly 10 digits, so partial input
                // makes no network calls. Each edit that leaves 10 digits starts a fresh lookup.
                if(mPhoneField.getText().length()==10){
                    lookupOperator(mPhoneField.getText().toString());
                    mPhoneField.setError(null);
                }
            }
        });
        // Caps the amount at 4 digits (at most 9999) and reuses the digit filter.
        mAmountField.setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(4)});
        mLoadingIndicator = (AVLoadingIndicatorView) v.findViewById(R.id.avloadingIndicatorView);
        mLoadingIndicator.setVisibility(View.GONE);
        mRechargeButton = (Button) v.findViewById(R.id.rechargebtn);
        mRechargeButton.setVisibility(View.VISIBLE);
        mRechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 0 holds the placeholder with operatorId -1. While it is selected, the
                // spinner shakes and no validation runs.
                Operator operator = (Operator) mOperatorSpinner.getSelectedItem();
                if(operator.operatorId == -1){
                    YoYo.with(Techniques.Shake).playOn(mOperatorSpinner);
                }else {
                    mStatusView.setVisibility(View.GONE);
                    String phone = mPhoneField.getText().toString();
                    String amount = mAmountField.getText().toString();
                    boolean error = false;
                    if (phone == null || phone.length() < 10) {
                        mPhoneField.setError("Invalid phone number");
                        error = true;
                    }
                    // An empty amount passes this block untouched. It is then caught by the length
                    // check below, which shows the toast instead of a field error.
                    if (amount != null && (!amount.equals(""))) {
                        int amountInt = Integer.parseInt(amount);
                        if (amountInt < 4) {
                            error = true;
                            mAmountField.setError("Recharge amount should be more than ₹4");
                        }
                        // Same balance rule as the amount watcher. Both checks can fire, and the
                        // later setError message replaces the earlier one.
                        if (amountInt > mAppPrefs.getPoints() * mAppPrefs.getConversion()) {
                            error = true;
                            mAmountField.setError("Insufficient funds in your account. Earn more to recharge more");
                        }
                    }

                    if (!error) {
                        if (!(amount == null || amount.length() <= 0 || amount.length() >= 5 || phone == null || phone.length() != 10)) {
                            final String operatorCode;
                            final String uniqid = AppPrefs.getInstance(v.getContext()).getUniqid();
                            // The special code is used only while the radio group is visible,
                            // which onItemSelected allows only for special operators. A checked
                            // special button left over from an earlier operator is ignored.
                            if(mSpecialrechargeGroup.getVisibility()==View.VISIBLE && mSpecialrechargeBtn.isChecked()){
                                operatorCode = operator.getSpecialCode();
                            }else{
                                operatorCode = operator.code;
                            }
                            // operatorCode, which may carry the "S" suffix, is what goes to the
                            // server. The dialog shows the selected operator's name.
                            confirmRecharge(v.getContext(),operatorCode, amount, phone, uniqid);
                        } else {
                            Toast.makeText(v.getContext(), "Kindly enter the correct phone number and recharge amount", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
        mStatusView = (TextView) v.findViewById(R.id.status_msg);
        mStatusView.setVisibility(View.GONE);

        // The list must be filled before the adapter is created and attached, because the adapter
        // reads mOperators directly.
        populateOperators();

        mOperatorAdapter = new OperatorAdapter(inflater);



        mOperatorSpinner = (Spinner) v.findViewById(R.id.operator);
        mOperatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Runs on every selection, including programmatic ones from the lookup task, a
                // plans result or the reset after success. Both the radio group and the plans
                // button follow the chosen entry.
                Operator operator = (Operator)parent.getSelectedItem();
                if(operator.special){
                    mSpecialrechargeGroup.setVisibility(View.VISIBLE);
                }else{
                    mSpecialrechargeGroup.setVisibility(View.GONE);
                }
                // Plans are offered only for a real operator, not for the placeholder at position
                // 0.
                if(position>0){
                    mRechargePlansButton.setVisibility(View.VISIBLE);
                }else{
                    mRechargePlansButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        mOperatorSpinner.setAdapter(mOperatorAdapter);
        mRechargePlansButton = (Button) v.findViewById(R.id.rechargeplans);
        mRechargePlansButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The offers dialog needs a complete 10-digit number. The target fragment and
                // request code 12321 route its result back to onActivityResult here.
                if(mPhoneField.getText().toString().length()==10){
                    RechargeOffersFragment offersDialog = RechargeOffersFragment.newInstance(mPhoneField.getText().toString());
                    offersDialog.setTargetFragment(RechargeFragment.this,12321);
                    offersDialog.show(getFragmentManager(), "dialog");
                }else {
                    mPhoneField.setError("Invalid phone number");
                }
            }
        });

        // Starts hidden until onItemSelected chooses a non-placeholder operator.
        mRechargePlansButton.setVisibility(View.GONE);
        return v;

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume(){
        super.onResume();
        ((MainActivity)getActivity()).updateToolbar("Mobile Recharge", ColorPalette.byIndex(4));
    }

    /**
     * Asks for confirmation before spending points. Only the OK button creates and runs a
     * RechargeTask, and cancel just dismisses the dialog.
     */
    private void confirmRecharge(final Context context,final String operator, final String amount, final String phone, final String uniqid){

        Operator operatorObj = (Operator) mOperatorSpinner.getSelectedItem();
        StringBuilder sb = new StringBuilder();
        sb.append("Recharge ");
        sb.append(phone);
        sb.append("\n\nwith ₹");
        sb.append(amount);
        sb.append("\n\nOperator: ");
        sb.append(operatorObj.name);
        sb.append("\n\nPlease double check the above details before confirming the recharge");


        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle("Confirm Recharge ?")
                .setMessage( sb.toString() )
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RechargeTask task = new RechargeTask(context, operator, amount, phone, uniqid);
                        task.execute();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();
    }

    /**
     * Only a task in the RUNNING state is cancelled. The cancelled task's selectOperator then
     * returns early, so a slow older reply cannot override the newer number's result.
     */
    private void lookupOperator(String phone){
        if(mLookupTask!=null && mLookupTask.getStatus()== AsyncTask.Status.RUNNING){
            mLookupTask.cancel(true);
        }
        mLookupTask = new OperatorLookupTask(phone);
        mLookupTask.execute();
    }

    /**
     * Posts one recharge as a form request and shows the outcome. The constructor runs on the
     * calling UI thread, so the analytics event, string resources and access token are read there,
     * and only the network call and JSON parse run in the background.
     */
    class RechargeTask extends AsyncTask<Void, Void, JSONObject>{


        Request request;
        OkHttpClient client;


        public RechargeTask(Context context, String operator, String amount, String phone, String uniqid) {

            // Any exception from analytics, such as a BigDecimal built from a non-numeric amount,
            // is swallowed so it cannot block the recharge.
            try {
                EventTracker.getInstance().track(new PurchaseRecord().setItemName("Recharge").setItemPrice(new BigDecimal(amount)));
            }catch (Exception e){

            }
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("operatorcode",operator)
                    .add("amount",amount)
                    .add("mobilenumber",phone)
                    .add("appv",getString(R.string.appVersion))
                    .add("accessToken",AccessToken.getCurrentAccessToken().getToken())
                    .add("uniqid", uniqid)
                    .build();
            request = new Request.Builder()
                    .url("https://rewards-api.example/recharge.php")
                    .post(requestBody)
                    .build();
            client = AppHelper.getHttpClient(context);
        }

        /**
         * Returns the parsed reply, or null on a network or JSON failure. handleResponse shows the
         * null case as a server error.
         */
        @Override
        protected JSONObject doInBackground(Void... params) {
            Response response;
            try {
                response = client.newCall(request).execute();
                String message = response.body().string();
                Log.i("Recharge",message);
                return new JSONObject(message);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Hiding the button while the request is in flight prevents a second submission.
            // handleResponse restores it.
            mLoadingIndicator.setVisibility(View.VISIBLE);
            mRechargeButton.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            handleResponse(jsonObject);
        }

        protected void handleResponse(JSONObject jsonObject){
            // Skips all UI work if the task was cancelled or the fragment is no longer attached,
            // because getResources and the views need an attached fragment.
            if(isCancelled() || isDetached() || !isAdded()){
                return;
            }
            mRechargeButton.setVisibility(View.VISIBLE);
            mLoadingIndicator.setVisibility(View.GONE);
            if(jsonObject == null){
                mStatusView.setText("Server error. Kindly contact us at help@rewards-api.example for a solution");
                mStatusView.setBackgroundColor(getResources().getColor(R.color.red_500));
                mStatusView.setVisibility(View.VISIBLE);
            }else {
                // optInt gives 0 when "code" is missing or not numeric, so such replies take the
                // case 0 path. A code outside 0 to 4 changes nothing but still makes the banner
                // visible with its previous text.
                int responseCode = jsonObject.optInt("code");
                switch (responseCode) {
                    case 0: {
                        // optString gives "" when "status" is absent. That matches no branch, so
                        // the banner keeps its earlier text.
                        String status = jsonObject.optString("status");
                        if(status.equals("SUCCESS")){
                            mStatusView.setText("Recharge successful\n\nLike this app ? Tap here and rate us 5 stars on the play store");
                            // Success sets this listener directly rather than through showStatus.
                            // Any later showStatus call replaces it.
                            mStatusView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AppHelper.openPlayStore(getActivity());
                                }
                            });
                            mStatusView.setBackgroundColor(getResources().getColor(R.color.green_500));
                            mAmountField.setText("");
                            mPhoneField.setText("");
                            // Resets the form: clearing both fields and selecting the placeholder
                            // hides the plans button and the radio group through onItemSelected.
                            mOperatorSpinner.setSelection(0,true);
                        }else if(status.equals("FAILED")){
                            String message = jsonObject.optString("errmsg", "Recharge failed. Please check if your recharge details are correct");
                            showStatus(message, R.color.red_500);
                        }else if(status.equals("NO_RESPONSE")){
                            showStatus("No response obtained from your service provider. Please try after some time. Your deducted points will be refunded in the next 10 minutes",R.color.orange_500);
                        }else if(status.equals("DOWN")){
                            showStatus("Recharge Servers are currently down. Please try again in a couple of hours",R.color.red_500);
                        }

                    }
                    break;

                    case 1: {
                        showStatus("User id is invalid",R.color.red_500);
                    }
                    break;

                    case 2: {
                        showStatus("Insufficient funds in your account. Earn more to recharge more",R.color.orange_500);
                    }
                    break;

                    case 3: {
                        showStatus("Server error. Kindly contact us at help@rewards-api.example for a solution",R.color.red_500);
                    }
                    break;

                    case 4: {
                        String msg = jsonObject.optString("errmsg", "You are using an older version of the app, Tap here to update the app");
                        // The server may supply both the message and the target link. Without a
                        // "url", the store page for this app's own package is opened.
                        final Uri uri = Uri.parse(jsonObject.optString("url", "market://details?id=" + getActivity().getPackageName()));
                        showStatus(msg, R.color.blue_500, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                            }
                        });
                    }
                    break;
                }
                mStatusView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Maps a phone number to a spinner position through the server's operator-id endpoint.
     */
    class OperatorLookupTask extends AsyncTask<Void, Void, Integer>{
        Request request;

        public OperatorLookupTask(String phone) {
            request = new Request.Builder()
                    .url("https://rewards-api.example/operator_code.php?no="+phone)
                    .cacheControl(new CacheControl.Builder().maxAge(10, TimeUnit.DAYS).build())
                    .build();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // The body is expected to be a bare integer id. A non-numeric body, a network
                // error or an id with no matching entry all fall through to position 0.
                String operator = AppHelper.getHttpClient(getActivity()).newCall(request).execute().body().string();
                int operatorId = Integer.parseInt(operator);
                int size = mOperators.size();
                // Returns the first list index with that id, so for ids shared by several entries
                // the earliest one wins. For example, id 17 maps to position 10 and id 18 to
                // position 11.
                for(int i=0;i<size;++i){
                    if(mOperators.get(i).operatorId==operatorId){
                        return i;
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer position) {
            selectOperator(position);
        }

        protected void selectOperator(Integer position){
            if(isCancelled()){
                return;
            }
            // Applies the result only while the placeholder is still selected, so an operator the
            // user already chose is never overridden.
            if(mOperatorSpinner.getSelectedItemPosition()==0){
                mOperatorSpinner.setSelection(position, true);
            }
        }
    }


    private void showStatus(String status, int color, View.OnClickListener listener){
        // Always replaces the click listener. The two-argument form passes null, which clears a
        // listener left over from an earlier success or update banner.
        mStatusView.setOnClickListener(listener);
        mStatusView.setText(status);
        mStatusView.setBackgroundColor(getResources().getColor(color));
        mStatusView.setVisibility(View.VISIBLE);
    }

    private void showStatus(String status, int color){
        showStatus(status, color, null);
    }

    private void populateOperators(){
        // Clearing first keeps the list from doubling when the view is created again. Index 0 must
        // stay the id -1 placeholder, which the recharge button, the plans button and the lookup
        // fallback all rely on.
        mOperators.clear();
        mOperators.add(new Operator(-1,"Select Operator","--"));
        mOperators.add(new Operator(28,"AIRTEL","AT"));
        mOperators.add(new Operator(1,"AIRCEL","AL"));
        mOperators.add(new Operator(3,"BSNL","BS",true));
        mOperators.add(new Operator(8,"IDEA","IDX"));
        mOperators.add(new Operator(20,"MTNL DELHI","MTD",true));
        mOperators.add(new Operator(6,"MTNL MUMBAI","MTM",true));
        mOperators.add(new Operator(10,"MTS","MS"));
        mOperators.add(new Operator(12,"RELIANCE CDMA","RL"));
        mOperators.add(new Operator(13,"RELIANCE GSM","RG"));
        mOperators.add(new Operator(17,"T24","T24",true));
        mOperators.add(new Operator(18,"TATA DOCOMO CDMA","TI"));
        mOperators.add(new Operator(17,"TATA DOCOMO GSM","TD",true));
        mOperators.add(new Operator(19,"UNINOR","UN",true));
        mOperators.add(new Operator(5,"VIDEOCON","VD",true));
        mOperators.add(new Operator(18,"VIRGIN CDMA","VC"));
        mOperators.add(new Operator(17,"VIRGIN GSM","VG",true));
        mOperators.add(new Operator(22,"VODAFONE","VF"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case 12321:
                // Handles only request code 12321 from the offers dialog. It expects extras
                // "amount" and "type", and setting the amount also runs the points watcher.
                Bundle bundle = data.getExtras();
                String amount = bundle.getString("amount");
                String type = bundle.getString("type");
                mAmountField.setText(amount);
                Operator operator = (Operator) mOperatorSpinner.getSelectedItem();
                // The plan type sets the radio group only for special operators. "TUP" and "FTT"
                // select talktime and any other type selects special recharge.
                if(operator.special) {
                    switch (type) {
                        case "TUP":
                        case "FTT":
                            mSpecialrechargeBtn.setChecked(false);
                            mTalktimebtn.setChecked(true);
                            break;
                        default:
                            mSpecialrechargeBtn.setChecked(true);
                            mTalktimebtn.setChecked(false);
                    }
                }
                break;
        }
    }

    /**
     * Reads mOperators live rather than a copy, so count and items always reflect the current
     * list. The item id is just the position.
     */
    class OperatorAdapter extends BaseAdapter implements SpinnerAdapter{
        LayoutInflater inflater;

        public OperatorAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return mOperators.size();
        }

        public Operator getOperator(int position){
            return mOperators.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getOperator(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when the spinner supplies one and inflates the platform
            // spinner layout only when none is given.
            if(convertView  == null){
                convertView = inflater.inflate(android.R.layout.simple_spinner_item,parent,false);
            }
            TextView view = (TextView) convertView.findViewById(android.R.id.text1);
            view.setText(mOperators.get(position).name);
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Same reuse pattern as getView, but with the platform dropdown-row layout for the
            // open list.
            if(convertView == null) {
                convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            }
            TextView view = (TextView) convertView.findViewById(android.R.id.text1);
            view.setText(mOperators.get(position).name);
            return convertView;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_recharge, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            // The history action opens the recharge history dialog. The result still comes from
            // the superclass, so the item is not reported as consumed here.
            case R.id.action_recharge:
                RechargeHistoryFragment rechargeHistoryDialog = new RechargeHistoryFragment();
                rechargeHistoryDialog.show(getFragmentManager(), "dialog");
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
