/*
 * Presents a contact form (name, contact number or email, message) with an optional image
 * attachment, and posts it to a submission endpoint through ZRService. Tapping the upload row
 * opens an action sheet that starts the camera, after a permission check, or the gallery picker.
 * onActivityResult places the chosen file in the app's external files area and stores it in
 * uploadPicture or uploadPDF, clearing the other. On submit, the required fields are checked and a
 * loading overlay is shown. Any picture is downsampled and recompressed before upload, and
 * onTaskDone or onError hides the overlay and reports the outcome in a dialog.
 */
package com.galvitia.c2c.Customer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.galvitia.c2c.R;
import com.galvitia.c2c.api.GetPath;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.ActionSheetDialog;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity passes itself to ZRService, so both the upload success and failure callbacks arrive
 * in this class.
 */
public class CustomerServiceActivity extends AppCompatActivity implements View.OnClickListener, ZRService.OnTaskDoneListener {
	private AppDelegate mainDelegate;

	private Button btn_Submit;
	private MaterialEditText et_Name, et_ContactEmail, et_Message;
	private TextView tv_Title, tv_UploadFile, tv_Attachment, tv_AttachmentName;
	private ImageView img_Back;
	private RelativeLayout rl_Loading;
	private LinearLayout ll_UploadFile;

	/**
	 * Read from the "id_no" extra in init and sent as the "username" field; stays "" when the
	 * extra is absent or unreadable.
	 */
	private String strIDNo = "";
	/**
	 * FILE_PATH and strName hold the folder and file name of the latest camera shot; onClick's
	 * local strName is a separate variable and does not touch this field.
	 */
	private String FILE_PATH = "", strName = "";
	private Uri imageUri = null;
	/**
	 * Either "CAMERA", "GALLERY" or ""; request_SubmitContact rotates the picture only when it is
	 * "CAMERA".
	 */
	private String strAction = "";
	/**
	 * onActivityResult sets at most one of these at a time, because each branch that sets one
	 * nulls the other.
	 */
	public File uploadPicture, uploadPDF;
	public String str_UploadPictureName = "", str_UploadPDFName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer);

		// The cast requires the application class to be AppDelegate, which supplies the typefaces,
		// dialogs, storage and network helpers used throughout.
		mainDelegate = (AppDelegate) getApplication();
		init();
	}

	private void init(){
		ll_UploadFile = findViewById(R.id.ll_UploadFile);
		ll_UploadFile.setOnClickListener(this);

		rl_Loading = findViewById(R.id.rl_Loading);
		// The overlay's clicks fall to onClick's default case and do nothing, but registering a
		// listener makes it clickable, so taps on it do not reach the form underneath.
		rl_Loading.setOnClickListener(this);

		et_Name = findViewById(R.id.et_Name);
		et_Name.setTypeface(mainDelegate.getRegular());

		et_ContactEmail = findViewById(R.id.et_ContactEmail);
		et_ContactEmail.setTypeface(mainDelegate.getRegular());

		et_Message = findViewById(R.id.et_Message);
		et_Message.setTypeface(mainDelegate.getRegular());

		tv_Title = findViewById(R.id.tv_Title);
		tv_Title.setTypeface(mainDelegate.getRegular());

		tv_UploadFile = findViewById(R.id.tv_UploadFile);
		tv_UploadFile.setTypeface(mainDelegate.getRegular());

		tv_Attachment = findViewById(R.id.tv_Attachment);
		tv_Attachment.setTypeface(mainDelegate.getRegular());

		tv_AttachmentName = findViewById(R.id.tv_AttachmentName);
		tv_AttachmentName.setTypeface(mainDelegate.getRegular());

		img_Back = findViewById(R.id.img_Back);
		img_Back.setOnClickListener(this);

		btn_Submit = findViewById(R.id.btn_Submit);
		btn_Submit.setOnClickListener(this);
		btn_Submit.setTypeface(mainDelegate.getSemibold());

		// A missing "id_no" value would make toString throw; the catch prints the error and
		// strIDNo keeps its "" default.
		try{
			Intent intent = getIntent();
			if (intent != null && intent.getExtras() != null){
				if (intent.getExtras().containsKey("id_no")){
					strIDNo = intent.getExtras().getString("id_no").toString();
				}
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public void onClick(View A_v) {
		switch (A_v.getId()) {
			case R.id.img_Back:
				Exit_Activity();
				break;

			case R.id.btn_Submit:
				mainDelegate.function.hideKeyboard(this);

				String strName = et_Name.getText().toString().trim();
				String strContactNo = et_ContactEmail.getText().toString().trim();

				// Values are trimmed first, so whitespace-only input counts as empty; the name is
				// checked before the contact field, so only one alert appears per tap.
				if (strName.length() == 0) {
					mainDelegate.alertDialog1(this, "Alert", "The name field is required." , "OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					return;
				} else if (strContactNo.length() == 0) {
					mainDelegate.alertDialog1(this, "Alert", "The contact no./ email address field is required.", "OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					return;
				}

				if (mainDelegate.function.isConnect(this)) {
					// The overlay stays up until onTaskDone, onError or a failure inside
					// request_SubmitContact hides it.
					showLoading();
					request_SubmitContact(strName, strContactNo, et_Message.getText().toString().trim());
				} else {
					mainDelegate.function.noConnection(this, 2);
				}
				break;

			case R.id.ll_UploadFile:
				try{
					String [] arr_Attachment = {"Take new photo", "Select From Gallery"}; // The PDF option (position 2) is not offered.
					final ActionSheetDialog dialog = new ActionSheetDialog(this, arr_Attachment, null);
					dialog.cancelText("Cancel");
					dialog.isTitleShow(false).show();
					dialog.setOnOperItemClickL(new OnOperItemClickL() {
						@Override
						public void onOperItemClick(AdapterView parent, View view, int position, long id) {
							dialog.dismiss();

							// Positions match request codes: position 0 starts the camera (request
							// 0), 1 the gallery picker (request 1), 2 the PDF picker (request 2).
							switch (position){
								case 0:
									// When the permission is not yet granted, this tap only asks
									// for it and does not open the camera.
									if (!getCameraPermission(CustomerServiceActivity.this)) {
										request_CameraPermission(CustomerServiceActivity.this, 1);
									} else {
										startCamera();
									}
									break;

								case 1:
									Intent intent = new Intent(Intent.ACTION_PICK,
											MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
									intent.setType("image/*");
									startActivityForResult(intent, 1);
									break;

								case 2:
									Intent intent2 = new Intent();
									intent2.setType("application/pdf");
									intent2.setAction(Intent.ACTION_GET_CONTENT);
									startActivityForResult(intent2, 2);
									break;
							}
						}
					});
				}catch (Exception e){
					e.printStackTrace();
				}
				break;

			default:
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key takes the same path as the back arrow, so it also gets the
		// slide-out animation.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			Exit_Activity();
			return true;
		}
		return false;
	}

	private void Exit_Activity(){
		finish();
		// Called right after finish so the exit uses the slide-right animations rather than the
		// default transition.
		overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
	}

	/**
	 * A null context returns false, the same as a denied permission.
	 */
	public boolean getCameraPermission(Context context){
		if (context != null){
			if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}

	public void request_CameraPermission(Activity activity, int resultCode){
		if (activity != null){
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, resultCode);
		}
	}

	private void startCamera(){
		try{
			// If the external pictures folder is unavailable, the resulting exception is caught
			// below and the camera is not started.
			String folderPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
			File folder = new File(folderPath);
			folder.mkdirs();
			FILE_PATH = folder.getAbsolutePath();

			//Set Filename as Date Time
			String strDateTime = mainDelegate.function.getCurrentDate("yyyyMMdd_HHmm");

			// The name has minute precision, so two shots taken within the same minute get the
			// same file name.
			strName = strDateTime + ".jpg";

			// Saved through the delegate so onActivityResult can restore them when FILE_PATH is
			// found empty.
			mainDelegate.function.updateData("TMP_FILEPATH", FILE_PATH);
			mainDelegate.function.updateData("TMP_NAME", strName);

			File folder2 = new File(FILE_PATH, strName);
			// A FileProvider URI lets the camera app write straight into this app's private
			// pictures folder.
			imageUri = FileProvider.getUriForFile(CustomerServiceActivity.this,"com.galvitia.skyworld.provider", folder2);

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

			// The intent is sent only when some activity can handle it; otherwise the tap has no
			// visible effect.
			if (intent.resolveActivity(getPackageManager()) != null) {
				startActivityForResult(intent, 0); // Camera
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * For content URIs it reads DISPLAY_NAME; otherwise, or if that is null, it falls back to the
	 * URI path and keeps the text after its last '/', so "/a/b/IMG_1.jpg" gives "IMG_1.jpg". It
	 * returns null when both sources are null.
	 */
	public String getFileName(Uri uri) {
		String result = null;
		if (uri.getScheme().equals("content")) {
			Cursor cursor = getContentResolver().query(uri, null, null, null, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		if (result == null) {
			result = uri.getPath();
		}
		if (result != null) {
			int cut = result.lastIndexOf('/');
			if (cut != -1) {
				result = result.substring(cut + 1);
			}
		}
		return result;
	}

	/**
	 * Canonicalising folder/name and comparing its parent with the folder means that a name such
	 * as "../x" or "sub/x" returns false; a null name or an IOException also returns false.
	 */
	private boolean isInFolder(File folder, String name) {
		if (name == null) {
			return false;
		}
		try {
			File parent = new File(folder, name).getCanonicalFile().getParentFile();
			return parent != null && parent.equals(folder.getCanonicalFile());
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The camera branch below is reached whether or not the result carries an Intent, since the
		// photo goes to the URI passed in EXTRA_OUTPUT. Gallery and PDF results are handled only
		// when data is present.
		if (data != null && requestCode != 0){
			// The superclass handler runs only for gallery and PDF results, not for the camera
			// branch.
			super.onActivityResult(requestCode, resultCode, data);
			if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
				if (data.getData() != null) {
					Uri uri = data.getData();
					strAction = "GALLERY";

					String selectedImagePath = GetPath.getPath(this, uri);
					String imageName = getFileName(uri);


					File src = new File(selectedImagePath);
					// The attachment changes only when the source file exists and its name stays
					// directly inside the pictures folder; otherwise the previous attachment is
					// kept.
					if (src.exists() && isInFolder(getExternalFilesDir(Environment.DIRECTORY_PICTURES), imageName)){
						String folderPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
						File folder = new File(folderPath);
						File dst = new File(folder, imageName);

						// A file already present under that name is used as it is and is not
						// overwritten.
						if (!dst.exists()){
							// If filename does not exist, then copy the new image to external files automatically.
							FileInputStream in = null;
							OutputStream out = null;
							try {
								in = new FileInputStream(src);
								out = new FileOutputStream(dst);

								// Copy the bits from instream to outstream
								byte[] buf = new byte[1024];
								int len;
								// read returns -1 at end of stream, which ends the loop; the loop
								// copies in 1024-byte chunks.
								while ((len = in.read(buf)) > 0) {
									out.write(buf, 0, len);
								}
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} finally {
								try {
									if (in != null) {
										in.close();
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
								try {
									if (out != null) {
										out.close();
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}

						// Selecting a picture clears any PDF, so only one attachment is ever held.
						uploadPicture = dst;
						str_UploadPictureName = imageName;
						tv_AttachmentName.setText(str_UploadPictureName);

						uploadPDF = null;
						str_UploadPDFName = null;
					}
				}
			} else if (requestCode == 2 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
				if (data.getData() != null) {
					Uri uri = data.getData();
					strAction = "";

					String path = GetPath.getPath(this, uri);
					String fileName = getFileName(uri);

					File src = new File(path);

					// PDFs go to the root of the app's external files folder, not the pictures
					// subfolder used for images.
					if (src.exists() && isInFolder(getExternalFilesDir(null), fileName)){
						String folderPath = getExternalFilesDir(null).getAbsolutePath();
						File folder = new File(folderPath);
						File dst = new File(folder, fileName);

						if (!dst.exists()){
							// If filename does not exist, then copy the new file to external files automatically.
							FileInputStream in = null;
							OutputStream out = null;
							try {
								in = new FileInputStream(src);
								out = new FileOutputStream(dst);

								// Copy the bits from instream to outstream
								byte[] buf = new byte[1024];
								int len;
								while ((len = in.read(buf)) > 0) {
									out.write(buf, 0, len);
								}
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} finally {
								try {
									if (in != null) {
										in.close();
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
								try {
									if (out != null) {
										out.close();
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}

						uploadPDF = dst;
						str_UploadPDFName = fileName;
						tv_AttachmentName.setText(str_UploadPDFName);

						uploadPicture = null;
						str_UploadPictureName = null;
					}
				}
			}
		}else {
			if (requestCode == 0 && resultCode == Activity.RESULT_OK) { // Camera
				try{
					strAction = "CAMERA";
					// A new instance of this activity starts with FILE_PATH as "", so the folder
					// and name are reloaded from the values startCamera saved.
					if (FILE_PATH.equals("")){
						FILE_PATH = mainDelegate.function.getData("TMP_FILEPATH");
						strName = mainDelegate.function.getData("TMP_NAME");
					}

					// This is the same folder startCamera used for FILE_PATH, so file2 is the path
					// that was passed to the camera as EXTRA_OUTPUT.
					String folderPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
					File folder = new File(folderPath);
					File file2 = new File(folder, strName);

					// If the camera did not write the file, the current attachment is left
					// unchanged.
					if(file2.exists()){
						uploadPicture = file2;
						str_UploadPictureName = strName;

						tv_AttachmentName.setText(str_UploadPictureName);

						uploadPDF = null;
						str_UploadPDFName = null;
					}
				}catch (Exception ex){
					ex.printStackTrace();
				}
			}
		}
	}

	private void showLoading(){
		if (rl_Loading.getVisibility() == View.GONE){
			rl_Loading.setVisibility(View.VISIBLE);
		}
	}

	private void dismissLoading(){
		if (rl_Loading.getVisibility() == View.VISIBLE){
			rl_Loading.setVisibility(View.GONE);
		}
	}

	/**
	 * The first decode reads only the image bounds, so calculateInSampleSize can choose a
	 * downsampling factor before the full bitmap is loaded. The bitmap is then re-encoded as JPEG
	 * at quality 100, 95, 90 and so on while the output is 2,048,000 bytes or more. If the quality
	 * reaches 0, it is set to 1 and the loop stops. The result is written to, and returned as, the
	 * cache directory path joined directly to fileName.
	 */
	private String resizeAndCompressImageBeforeSend(Context context, String filePath,String fileName) {
		final int MAX_IMAGE_SIZE = 2000 * 1024;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Bitmap bmpPic = BitmapFactory.decodeFile(filePath + "/" + fileName, options);
		int compressQuality = 100;
		int streamLength;

		options.inSampleSize = calculateInSampleSize(options,800,800);
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888; //Setting these preferences
		// If this decode returns null, the compress call below throws outside the try, and
		// request_SubmitContact's catch reports the error.
		bmpPic = BitmapFactory.decodeFile(filePath + "/" + fileName, options);
		do {
			ByteArrayOutputStream bmpStream = new ByteArrayOutputStream();
			bmpPic.compress(Bitmap.CompressFormat.JPEG, compressQuality, bmpStream);
			byte[] bmpPicByteArray = bmpStream.toByteArray();
			streamLength = bmpPicByteArray.length;
			if (streamLength >= MAX_IMAGE_SIZE) {
				compressQuality -= 5;
			}
			if(compressQuality<=0)
			{
				compressQuality = 1;
				break;
			}
		} while (streamLength >= MAX_IMAGE_SIZE);

		try {
			if (compressQuality <= 0){
				compressQuality = 1;
			}
			//Write the bitmap with compression into a cache
			FileOutputStream bmpFile = new FileOutputStream(context.getCacheDir() + fileName);
			bmpPic.compress(Bitmap.CompressFormat.JPEG, compressQuality, bmpFile);
			bmpFile.flush();
			bmpFile.close();
		}catch (Exception e){
			e.printStackTrace();
		}

		return context.getCacheDir() + fileName;
	}

	/**
	 * Worked example for 4000x3000 with an 800x800 target: the ratios are round(3.75)=4 and
	 * round(5)=5, and the smaller one, 4, is kept. 12,000,000/16 = 750,000 is within the 1,280,000
	 * cap, so the result is 4. For 4000x600, the ratios are 1 and 5, so 1 is chosen; 2,400,000
	 * exceeds the cap, so the loop raises it to 2.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth){
			// Calculate ratios of height and width to requested height and width.
			final int heightRatio = Math.round((float) height / (float)reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			// Choose the smallest ratio as inSampleSize value.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		// Images with an unusual aspect ratio may still have too many pixels,
		// so keep increasing the sample size until the total fits.
		final float totalPixels = width*height;

		// Anything more than 2x the requested pixels we'll sample down further
		final float totalReqPixelsCap = reqWidth * reqHeight * 2;

		while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap){
			inSampleSize++;
		}
		return inSampleSize;
	}

	/**
	 * Builds the JSON body with name, contact_no, message and username. A picture that exists and
	 * has a non-empty name is downsampled, decoded and sent as the "attachment" part; every other
	 * case posts the JSON alone.
	 */
	private void request_SubmitContact(String strName, String strContactNo, String strMessage){
		try{
			JSONObject jsonData = new JSONObject();
			jsonData.put("name", strName);
			jsonData.put("contact_no", strContactNo);
			jsonData.put("message", strMessage);
			jsonData.put("username", strIDNo);

			if (uploadPicture != null && uploadPicture.exists()){ // If not null, then upload the file.
				if (str_UploadPictureName != null && !str_UploadPictureName.equals("")){
					String folderPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
					File folder = new File(folderPath);

					String resizeFilePath = resizeAndCompressImageBeforeSend(CustomerServiceActivity.this, folder.getAbsolutePath(), str_UploadPictureName);

					Bitmap file0 = BitmapFactory.decodeFile(resizeFilePath);

					// Camera shots are rotated using the original capture file, which is still at
					// FILE_PATH under the field strName.
					if (strAction.equals("CAMERA")){
						File file2 = new File(FILE_PATH, this.strName);
						file0 = mainDelegate.rotateImage(file0, file2.getAbsolutePath());
					}
					new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("CONTACT_SUBMISSION").toString(), jsonData, file0, "attachment", 50000, this).execute();
				}else{
					new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("CONTACT_SUBMISSION").toString(), jsonData, this).execute();
				}
			}else{
				new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("CONTACT_SUBMISSION").toString(), jsonData, this).execute();
			}
		}catch (Exception e){
			// Any failure while preparing or starting the request hides the overlay and shows the
			// exception message.
			dismissLoading();
			mainDelegate.alertDialog(this, e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void onError(String service, String error) {
		dismissLoading();
		// The error is compared as the string "500"; every other value shows the generic
		// connection message.
		if (error.equals("500")) {
			mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR3));
		}else{
			mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR1));
		}
	}

	@Override
	public void onTaskDone(String service, String result) {
		dismissLoading();

		// Only responses for the contact submission service are handled; any other service result
		// just hides the overlay.
		if (service.equals(mainDelegate.function.htAppInfo.get("CONTACT_SUBMISSION").toString())){
			try{
				JSONObject jsonData = new JSONObject(result);
				if (jsonData.has("AppData")){
					// AppData is read back as a string and parsed again, so it must itself be a
					// JSON object.
					JSONObject appData = new JSONObject(jsonData.get("AppData").toString());
					if (appData.has("status")){
						// On "success" the OK button both closes the dialog and leaves the
						// activity; any other status shows the first entry of the "message" array,
						// or an empty alert when that array is empty.
						if (appData.get("status").toString().equals("success")){
							mainDelegate.alertDialog1(this, "Alert", "Thank you for your submission.", "OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									Exit_Activity();
								}
							});
						}else if (appData.has("message")){
							JSONArray arrMessage = new JSONArray(appData.get("message").toString());
							if (arrMessage.length() > 0){
								mainDelegate.alertDialog(this, arrMessage.get(0).toString());
							}else{
								mainDelegate.alertDialog(this, "");
							}
						}
					}
				}
			}catch (JSONException e) {
				// Malformed JSON is only printed, so the user sees no dialog, although the overlay
				// is already hidden.
				e.printStackTrace();
			}
		}
	}
}
