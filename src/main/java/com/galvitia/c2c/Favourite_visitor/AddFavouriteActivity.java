/*
 * Shows a form for adding a favourite visitor, or for editing one when the starting Intent carries
 * a non-empty "JSON" extra that pre-fills the fields and switches on edit mode. Transport choices
 * come from cached "LOOKUP" data and are offered in a picker dialog, where a "nil" choice hides
 * the plate field. Submit checks the fields in a fixed order, then connectivity, then the resident
 * ACL, then shows the loading overlay and sends an add or update request through ZRService. The
 * onTaskDone and onError callbacks hide the overlay and show the outcome. A success sets
 * mainDelegate.bln_Fav, and session-expiry codes clear the stored login and log out.
 */
package com.galvitia.c2c.Favourite_visitor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.galvitia.c2c.R;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddFavouriteActivity extends AppCompatActivity implements View.OnClickListener
													,ZRService.OnTaskDoneListener {

	private AppDelegate mainDelegate;
	/**
	 * Set to true only after a non-empty "JSON" extra parses. It picks the update request over the
	 * add request and the "Update" ACL action over "Create".
	 */
	private boolean bln_Edit = false;

	/**
	 * Filled from the extra's "id" key. In edit mode an empty value makes submit hide the overlay
	 * again without sending any request.
	 */
	protected String strID = "";

	/**
	 * Full-screen loading overlay. It is registered as a click target in init, but onClick has no
	 * case for its id, so taps on it do nothing.
	 */
	private RelativeLayout rl_Loading = null;
	private LinearLayout ll_noInternet;

	private ImageView img_Back = null;
	private TextView tv_Title = null;
	private MaterialEditText et_Nickname = null;
	private MaterialEditText et_Name = null;
	private MaterialEditText et_IDNumber = null;
	private MaterialEditText et_Phone = null;
	private MaterialEditText et_Transport = null;
	private MaterialEditText et_Plate = null;
	private MaterialEditText et_Email = null;
	private MaterialEditText et_Tremark = null;
	private Button btn_Submit;

	/**
	 * Stays null unless LOOKUP finds a non-empty "car-types" array. It backs the transport picker
	 * items, and the picker's item index reads from it.
	 */
	private String[] strType = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_favourite_activity);
		mainDelegate = (AppDelegate)this.getApplication();
		// Stores this activity on the shared application object, so delegate helpers have the
		// current screen to work with.
		mainDelegate.activity      = AddFavouriteActivity.this;
		init();
	}

	private void init(){
		mainDelegate.sendFirebaseLogEvent("Favourite Visitor", "Add Favourite Visitor");
		Intent intent = getIntent();
		rl_Loading = (RelativeLayout)findViewById(R.id.rl_Loading);
		rl_Loading.setOnClickListener(this);

		img_Back = (ImageView)findViewById(R.id.img_Back);
		// The default back icon is kept only when mainDelegate.APP equals the literal checked
		// here; every other value gets the dark variant.
		if(!mainDelegate.APP.equals("COMMUDESK")){
			img_Back.setImageDrawable(ContextCompat.getDrawable(AddFavouriteActivity.this, R.drawable.dark_back_btn2x));
		}

		img_Back.setOnClickListener(this);

		tv_Title = (TextView)findViewById(R.id.tv_Title);
		tv_Title.setTypeface(mainDelegate.getSemibold());

		et_Nickname = (MaterialEditText)findViewById(R.id.et_Nickname);
		et_Nickname.setTypeface(mainDelegate.getRegular());
		et_Name = (MaterialEditText)findViewById(R.id.et_Name);
		et_Name.setTypeface(mainDelegate.getRegular());
		et_IDNumber = (MaterialEditText)findViewById(R.id.et_IDNumber);
		et_IDNumber.setTypeface(mainDelegate.getRegular());
		et_Phone = (MaterialEditText)findViewById(R.id.et_Phone);
		et_Phone.setTypeface(mainDelegate.getRegular());
		et_Transport = (MaterialEditText)findViewById(R.id.et_Transport);
		et_Transport.setTypeface(mainDelegate.getRegular());
		et_Transport.setOnClickListener(this);
		et_Plate = (MaterialEditText)findViewById(R.id.et_Plate);
		et_Plate.setTypeface(mainDelegate.getRegular());
		et_Email = (MaterialEditText)findViewById(R.id.et_Email);
		et_Email.setTypeface(mainDelegate.getRegular());
		// The transport remark field gets no typeface, watcher or validation. Its text is sent
		// only in the update request.
		et_Tremark = (MaterialEditText)findViewById(R.id.et_Tremark);
		btn_Submit = (Button)findViewById(R.id.btn_Submit);
		btn_Submit.setOnClickListener(this);

		// Loads strType before any listener is set, so the transport picker has its items by the
		// time the field can be tapped.
		LOOKUP();

		// Each required field gets the same pair of listeners. Typing at least one character
		// clears the error that submit set, and losing focus hides the keyboard.
		et_Nickname.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if(s.length() > 0){
					et_Nickname.setError(null);
				}
			}

		});

		// Hides the keyboard when focus leaves the field, so it does not stay over the form while
		// the user moves between fields.
		et_Nickname.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					mainDelegate.function.hideKeyboard(AddFavouriteActivity.this);
				}
			}
		});

		et_Name.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if(s.length() > 0){
					et_Name.setError(null);
				}
			}

		});

		et_Name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					mainDelegate.function.hideKeyboard(AddFavouriteActivity.this);
				}
			}
		});

		et_IDNumber.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if(s.length() > 0){
					et_IDNumber.setError(null);
				}
			}

		});

		et_IDNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					mainDelegate.function.hideKeyboard(AddFavouriteActivity.this);
				}
			}
		});

		et_Phone.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if(s.length() > 0){
					et_Phone.setError(null);
				}
			}

		});

		et_Phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					mainDelegate.function.hideKeyboard(AddFavouriteActivity.this);
				}
			}
		});

		et_Transport.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if(s.length() > 0){
					et_Transport.setError(null);
				}
			}

		});

		et_Transport.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					mainDelegate.function.hideKeyboard(AddFavouriteActivity.this);
				}
			}
		});

		et_Plate.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if(s.length() > 0){
					et_Plate.setError(null);
				}
			}

		});

		et_Plate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					mainDelegate.function.hideKeyboard(AddFavouriteActivity.this);
				}
			}
		});

		et_Email.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if(s.length() > 0){
					et_Email.setError(null);
				}
			}

		});

		et_Email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					mainDelegate.function.hideKeyboard(AddFavouriteActivity.this);
				}
			}
		});

		try {
			if (intent != null) {
				if (intent.getExtras() != null) {
					// If extras exist but have no "JSON" key, toString on the null string throws.
					// The catch below then leaves the form in add mode.
					String strJSON = intent.getStringExtra("JSON");

					String strDetails = strJSON.toString();
					if (!strDetails.equals("")) {
						// Every key is optional, and a missing key leaves its field blank. A JSON
						// null value arrives as JSONObject.NULL, whose toString puts the text
						// "null" in the field.
						JSONObject jsonRESULT = new JSONObject(strDetails);
						if (jsonRESULT.has("id")) {
							strID = jsonRESULT.get("id").toString();
						}
						if (jsonRESULT.has("nickname")) {
							et_Nickname.setText(jsonRESULT.get("nickname").toString());
						}
						if (jsonRESULT.has("name")) {
							et_Name.setText(jsonRESULT.get("name").toString());
						}
						if (jsonRESULT.has("transport_remark")) {
							et_Tremark.setText(jsonRESULT.get("transport_remark").toString());
						}
						if (jsonRESULT.has("id_number")) {
							et_IDNumber.setText(jsonRESULT.get("id_number").toString());
						}
						if (jsonRESULT.has("phone")) {
							et_Phone.setText(jsonRESULT.get("phone").toString());
						}
						if (jsonRESULT.has("email")) {
							et_Email.setText(jsonRESULT.get("email").toString());
						}
						if (jsonRESULT.has("transport_method")) {
							et_Transport.setText(jsonRESULT.get("transport_method").toString());
						}
						if (jsonRESULT.has("plate_number")) {
							et_Plate.setText(jsonRESULT.get("plate_number").toString());
						}
						// Edit mode turns on even when "id" was absent. In that case strID stays
						// empty and submit sends nothing.
						bln_Edit = true;
					}
				}
			}

		}catch (Exception ex){
			// Any parse failure is only logged, and the form stays as far as it got filled, with
			// bln_Edit possibly still false.
			ex.printStackTrace();
		}
	}

	/**
	 * Expects the cached string to be shaped like {"Data":{"car-types":[...]}} and copies each
	 * element as a string. For example, ["Car","Nil"] gives strType a length of 2 with those two
	 * entries. An empty cache, a missing key, an empty array or bad JSON each leave strType null.
	 */
	private void LOOKUP(){
		String strAPI = mainDelegate.function.getData("LOOKUP");
		if (!strAPI.equals("")){
			try{
				JSONObject jsonResponse = new JSONObject(strAPI);
				if (jsonResponse.has("Data")) {
					JSONObject jsonRESULT = new JSONObject(jsonResponse.get("Data").toString());

					if (jsonRESULT.has("car-types")) {
						JSONArray jsaBrandList = new JSONArray(jsonRESULT.get("car-types").toString());
						if (jsaBrandList.length() > 0) {
							strType = new String[jsaBrandList.length()];

							for (int i = 0; i < jsaBrandList.length(); i++) {
								strType[i] = jsaBrandList.getString(i).toString();
							}
						}
					}
				}
			}catch (Exception ex){
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Dispatches on the clicked view's id. Ids with no case, such as the loading overlay's,
		// fall through with no action.
		switch (view.getId()) {
			case R.id.img_Back:
				Exit_Activity();
				break;
			case R.id.et_Transport:

				// Hides the keyboard before the picker opens, so it does not cover the dialog.
				mainDelegate.function.hideKeyboard(AddFavouriteActivity.this);


				MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(AddFavouriteActivity.this);
				dialogBuilder.setTitle("Please select Type");
				dialogBuilder.setItems(strType, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								et_Transport.setText(strType[which].toString());

								// The "nil" match ignores case. It hides and disables the plate
								// field and puts "-" in it, so the plate still holds text. For
								// example, picking "NIL" sets the plate to "-", and picking "Car"
								// afterwards shows the field again and clears that placeholder.
								// Plate text the user typed themselves is kept.
								if(strType[which].toString().toLowerCase().equals("nil")){
									et_Plate.setVisibility(View.GONE);
									et_Plate.setEnabled(false);
									et_Plate.setText("-");
								}else{
									et_Plate.setVisibility(View.VISIBLE);
									et_Plate.setEnabled(true);
									if(et_Plate.getText().toString().equals("-")){
										et_Plate.setText("");
									}
								}
							}
						});
				dialogBuilder.create().show();

				break;
			case R.id.btn_Submit:
				// Fields are checked top to bottom, and the first empty one gets an error while
				// break ends the click. If both nickname and phone are empty, only nickname is
				// flagged on this tap.
				if(et_Nickname.getText().toString().length() == 0){
					et_Nickname.setError("Nickname cannot be empty.");
					break;
				}else if(et_Name.getText().toString().length() == 0){
					et_Name.setError("Name cannot be empty.");
					break;
				}else if(et_IDNumber.getText().toString().length() == 0){
					et_IDNumber.setError("ID number cannot be empty.");
					break;
				}else if(et_Phone.getText().toString().length() == 0){
					et_Phone.setError("Phone cannot be empty.");
					break;
				}else if(et_Transport.getText().toString().length() == 0){
					et_Transport.setError("Transport cannot be empty.");
					break;
				}

				// Nil-ness comes from the transport field's text, ignoring case, so a pre-filled
				// "nil" from the extra also skips the plate check. Email is required and
				// format-checked in both branches.
				boolean isNilTransport = et_Transport.getText().toString().toLowerCase().equals("nil");
				if(!isNilTransport){
					if(et_Plate.getText().toString().length() == 0){
						et_Plate.setError("Plate cannot be empty.");
						break;
					}else if(et_Email.getText().toString().length() == 0){
						et_Email.setError("Email cannot be empty.");
						break;
					}else if(!mainDelegate.function.isValidEmail(et_Email.getText().toString())){
						et_Email.setError("Invalid email address.");
						break;
					}
				}else{
					if(et_Email.getText().toString().length() == 0){
						et_Email.setError("Email cannot be empty.");
						break;
					}else if(!mainDelegate.function.isValidEmail(et_Email.getText().toString())){
						et_Email.setError("Invalid email address.");
						break;
					}
				}

				// With no connection, noConnection is called with 2 and nothing is sent.
				if(mainDelegate.function.isConnect(AddFavouriteActivity.this)){
					// An edit is checked against the Update permission, an add against Create
					boolean hasAccess = mainDelegate.ResidentACLsChecking(AddFavouriteActivity.this,"FAV_VISIT_MGMT",bln_Edit ? "Update" : "Create");
					if(hasAccess) {
						// The overlay stays up until onTaskDone or onError hides it, or until the
						// empty-ID branch below hides it straight away.
						showLoading();

						if (bln_Edit) {
							if (!strID.equals("")) {
								requestUpdateFavourite(strID,
										et_Nickname.getText().toString(),
										et_Name.getText().toString(),
										et_IDNumber.getText().toString(),
										et_Phone.getText().toString(),
										et_Email.getText().toString(),
										et_Transport.getText().toString(),
										et_Plate.getText().toString(),
										et_Tremark.getText().toString());
							} else {
								dismissLoading();
							}
						} else {
							// The add request does not include the transport remark field.
							requestAddFavourite(et_Nickname.getText().toString(),
									et_Name.getText().toString(),
									et_IDNumber.getText().toString(),
									et_Phone.getText().toString(),
									et_Email.getText().toString(),
									et_Transport.getText().toString(),
									et_Plate.getText().toString());
						}
					}else{
						// When access is denied, the form stays as it is and a dialog with the
						// R.string.block text is shown.
						mainDelegate.alertDialog1(AddFavouriteActivity.this,
								"Alert",
								getString(R.string.block),
								"OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
					}

				}else{
					mainDelegate.function.noConnection(AddFavouriteActivity.this,2);
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// The super call already finishes the activity. Exit_Activity then finishes it again and
		// applies the slide-out animation.
		super.onBackPressed();
		Exit_Activity();
	}

	private void Exit_Activity(){
		this.finish();
		// Called right after finish, so the slide-right pair replaces the default exit transition.
		this.overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void requestUpdateFavourite(String favouriteID, String nickname, String name, String id_number,
	                                    String phone, String email, String transport_method, String plate_number, String transport_remark) {

		try {
			// Builds the update body with the session token and "favourite_visitor_id" alongside
			// the form values.
			JSONObject json = new JSONObject();
			json.put("api_token", mainDelegate.TOKEN);
			json.put("favourite_visitor_id",favouriteID);
			json.put("nickname", nickname);
			json.put("name", name);
			json.put("id_number", id_number);
			json.put("phone", phone);
			json.put("email",email);
			json.put("transport_method", transport_method);
			json.put("plate_number", plate_number);
			json.put("transport_remark",transport_remark);

			ZRService ws = new ZRService(true,
					mainDelegate.LINK,
					mainDelegate.function.htAppInfo.get("UPDATE_MY_FAVOURITE_VISITOR").toString(),
					json,
					AddFavouriteActivity.this);
			ws.execute();
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	private void requestAddFavourite(String nickname, String name, String id_number,
	                                    String phone, String email, String transport_method, String plate_number) {

		try {
			// The add body has no ID and no "transport_remark", unlike the update body.
			JSONObject json = new JSONObject();
			json.put("api_token", mainDelegate.TOKEN);
			json.put("nickname", nickname);
			json.put("name", name);
			json.put("id_number", id_number);
			json.put("phone", phone);
			json.put("email",email);
			json.put("transport_method", transport_method);
			json.put("plate_number", plate_number);

			ZRService ws = new ZRService(true,
					mainDelegate.LINK,
					mainDelegate.function.htAppInfo.get("ADD_MY_FAVOURITE_VISITOR").toString(),
					json,
					AddFavouriteActivity.this);
			ws.execute();
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public void onTaskDone(String taskName, String result) {
		// Hides the overlay before any parsing, so it comes down whether the response is handled,
		// ignored or fails.
		dismissLoading();

		try {
			// A result that is not JSON throws into the catch below, which shows the exception
			// text.
			JSONObject jsonResponse = new JSONObject(result.toString());

			// A response with "noprocess" is ignored. A response with neither "error" nor "Data"
			// shows nothing either.
			if(!jsonResponse.has("noprocess")){
				if (jsonResponse.has("error")) {
					MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(AddFavouriteActivity.this);
					dialog.setTitle("Alert");
					dialog.setCancelable(false);
					// Shows the server's "error" value as-is in a dialog that can only be closed
					// with OK.
					dialog.setMessage(jsonResponse.get("error").toString());
					dialog.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
				} else if (jsonResponse.has("Data")) {
					JSONObject jsonObject = new JSONObject(result);
					if(jsonObject.has("AppData")){
						JSONObject jsonData = new JSONObject(jsonObject.getString("AppData"));
						// Any non-empty error_code other than the three handled below falls
						// through to the normal add or update handling.
						if(jsonData.has("error_code")){
							if (jsonData.get("error_code").toString().length() > 0) {
								// Codes 22, 401 and 21 clear the stored CCP_LOGIN and end handling
								// here, so the add or update result is never processed. Logout
								// happens only after the user dismisses the dialog. Without a
								// "message" key, the dialog shows the Session_Expired text.
								if (jsonData.get("error_code").toString().equals("22") || jsonData.get("error_code").toString().equals("401") || jsonData.get("error_code").toString().equals("21")) {
									mainDelegate.function.updateData("CCP_LOGIN", "");

									String strMsg = "";
									if(jsonData.has("message")) {
										// "message" is read as a JSON array, and only its first
										// element is shown.
										JSONArray jsaMsg = new JSONArray(jsonData.get("message").toString());
										if(jsaMsg.length() > 0){
											strMsg = jsaMsg.get(0).toString();
										}
									}
									if(strMsg.equals("")){
										strMsg = getString(R.string.Session_Expired);
									}
									mainDelegate.alertDialog1(AddFavouriteActivity.this,
											"Alert",
											strMsg,
											"OK", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
													mainDelegate.processLogout(null, AddFavouriteActivity.this);
												}
											});
									return;
								}
							}
						}
					}
					// The response is routed by comparing taskName with the endpoint names used
					// when the requests were built.
					if (taskName.equals(mainDelegate.function.htAppInfo.get("ADD_MY_FAVOURITE_VISITOR").toString())) {
						jsonResponse = new JSONObject(result);
						if (jsonResponse.has("AppData")) {
							JSONObject jsonRESULT = new JSONObject(jsonResponse.get("AppData").toString());

							if (jsonRESULT.has("status")) {
								// Only the exact status "success" counts. The shared bln_Fav flag
								// is set, and OK on the dialog closes this screen.
								if (jsonRESULT.get("status").toString().equals("success")) {

									mainDelegate.bln_Fav = true;

									MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(AddFavouriteActivity.this);
									dialog.setTitle("Alert");
									dialog.setCancelable(false);
									dialog.setMessage("Add successfully");
									dialog.setPositiveButton("OK",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
													Exit_Activity();
												}
											}).show();

								} else if (jsonRESULT.has("message")) {
									// A failure shows the first message element, or an empty alert
									// when the array is empty. A non-success status with no
									// "message" key shows nothing.
									JSONArray jsaMsg = new JSONArray(jsonRESULT.get("message").toString());
									if(jsaMsg.length() > 0){
										mainDelegate.alertDialog(AddFavouriteActivity.this,jsaMsg.get(0).toString());
									}else{
										mainDelegate.alertDialog(AddFavouriteActivity.this,"");
									}
								}
							}
						}

					} else if (taskName.equals(mainDelegate.function.htAppInfo.get("UPDATE_MY_FAVOURITE_VISITOR").toString())) {
						jsonResponse = new JSONObject(result);
						if (jsonResponse.has("AppData")) {
							JSONObject jsonRESULT = new JSONObject(jsonResponse.get("AppData").toString());

							if (jsonRESULT.has("status")) {
								if (jsonRESULT.get("status").toString().equals("success")) {

									mainDelegate.bln_Fav = true;

									MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(AddFavouriteActivity.this);
									dialog.setTitle("Alert");
									// The update success text differs from the add text, but the
									// flag and exit on OK work the same way.
									dialog.setMessage("Success.");
									dialog.setCancelable(false);
									dialog.setPositiveButton("OK",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
													Exit_Activity();
												}
											}).show();

								} else if (jsonRESULT.has("message")) {
									JSONArray jsaMsg = new JSONArray(jsonRESULT.get("message").toString());
									if(jsaMsg.length() > 0){
										mainDelegate.alertDialog(AddFavouriteActivity.this,jsaMsg.get(0).toString());
									}else{
										mainDelegate.alertDialog(AddFavouriteActivity.this,"");
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();

			// This second dismissLoading does nothing, because the call at the top of the method
			// already hid the overlay.
			dismissLoading();

			mainDelegate.alertDialog(AddFavouriteActivity.this,ex.toString());
		}
	}

	@Override
	public void onError(String taskName, String result) {
		dismissLoading();

		// Only the exact result "500" selects CONNECTION_ERROR3. Every other result shows
		// CONNECTION_ERROR1.
		if(result.equals("500")){
			mainDelegate.alertDialog(AddFavouriteActivity.this, getString(R.string.CONNECTION_ERROR3));
		}else {
			mainDelegate.alertDialog(AddFavouriteActivity.this, getString(R.string.CONNECTION_ERROR1));
		}
	}

	private void showLoading(){
		// Changes only GONE to VISIBLE, so calling it again is a no-op and an INVISIBLE overlay is
		// left unchanged.
		if(rl_Loading.getVisibility() == View.GONE) {
			rl_Loading.setVisibility(View.VISIBLE);
		}
	}

	private void dismissLoading(){
		// Changes only VISIBLE to GONE, which lets several callback paths call it without side
		// effects.
		if(rl_Loading.getVisibility() == View.VISIBLE) {
			rl_Loading.setVisibility(View.GONE);
		}
	}
}
