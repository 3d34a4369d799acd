/*
 * Shows the details of one contact entry passed in through Intent extras and lets the user reach
 * it by phone or email. onCreate stores the activity in the shared AppDelegate and calls init,
 * which binds the views, applies the delegate's fonts and fills each field from the extras, hiding
 * rows whose value is empty. Phone and mobile values may hold several numbers joined by ":-:";
 * they are shown one per line and, on tap, either offered in an action sheet or confirmed in a
 * dialog before the dialer opens. The strTel, strHP, strEmail and strImage fields carry the extras
 * from init to the click handlers. A full-screen zoom overlay for the contact picture opens from
 * the thumbnail and closes with its X button or the back key.
 */
package com.galvitia.c2c.Content;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.galvitia.c2c.R;
import com.galvitia.c2c.api.TouchImageView;
import com.galvitia.c2c.utils.AppDelegate;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.ActionSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * A single onClick serves every tappable view and dispatches on the view id.
 */
public class PhonebookActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Application object cast to AppDelegate; it supplies the fonts, the image loader, the Split
     * helper, event logging and the shared bln_dunkill flag.
     */
    private AppDelegate mainDelegate;
    private RelativeLayout rl_Top;
    private ImageView img_Back;


    private RelativeLayout rl_Image;
    private ImageView img_User;
    private TextView tv_Title;
    private TextView tv_Name;
    private TextView tv_Tel;
    private TextView tv_Tel_Label;
    private TextView tv_HP;
    private TextView tv_HP_Label;
    private TextView tv_Email;
    private TextView tv_Address;
    private TextView tv_Category;
    private TextView tv_Remarks;
    /**
     * Raw extras kept for the click handlers; they start as empty strings so they hold a value
     * before init assigns them.
     */
    private String strTel = "";
    private String strHP = "";
    private String strEmail = "";
    private String strAdress = "";
    private TextView tv_cName;
    private TextView tv_cContact;
    private TextView tv_cCategory;
    private TextView tv_cRemarks;

    /**
     * Image source from the IMAGE extra; it stays empty when there is none, and onClick then
     * refuses to open the zoom overlay.
     */
    private String strImage = "";

    /**
     * Pannable large copy of the picture inside the rl_Image overlay, loaded from the same source
     * as img_User.
     */
    private TouchImageView img_Zoom;
    private ImageView img_X;

    private LinearLayout ll_noInternet;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before init, because every findViewById there would otherwise
        // find nothing.
        setContentView(R.layout.phonebook_activity);
        // The delegate's activity field is pointed at this screen as it is created.
        mainDelegate = (AppDelegate) getApplication();
        mainDelegate.activity = PhonebookActivity.this;
        init();
    }

    protected void onResume()
    {
        super.onResume();

        ll_noInternet = (LinearLayout)findViewById(R.id.ll_noInternet);

        // Click handlers raise bln_dunkill just before handing off to an email or dialer app; the
        // first resume afterwards lowers it again.
        if(mainDelegate.bln_dunkill)
        {
            mainDelegate.bln_dunkill = false;
        }

        // Runs on every resume, so returning from the dialer or mail app logs the event again.
        mainDelegate.sendFirebaseLogEvent("Useful Contacts", "Useful Contacts Details");
    }

    private void init()
    {
        rl_Top = (RelativeLayout)findViewById(R.id.rl_Top);
        rl_Top.setOnClickListener(this);
        img_Back = (ImageView)findViewById(R.id.img_Back);

        // For any APP value other than "COMMUDESK" the back arrow is replaced with the
        // dark_back_btn2x drawable.
        if(!mainDelegate.APP.equals("COMMUDESK"))
        {
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
        }


        rl_Image = (RelativeLayout) findViewById(R.id.rl_Image);
        rl_Image.setOnClickListener(this);

        Intent intent = getIntent();
        img_User = (ImageView)findViewById(R.id.img_User);
        img_User.setOnClickListener(this);
        tv_Title = (TextView) findViewById(R.id.tv_Title);
        tv_Name = (TextView) findViewById(R.id.tv_Name);
        tv_Tel = (TextView) findViewById(R.id.tv_Tel);
        tv_Tel_Label = (TextView) findViewById(R.id.tv_Tel_Label);
        tv_HP_Label = (TextView) findViewById(R.id.tv_HP_Label);
        tv_HP = (TextView) findViewById(R.id.tv_HP);
        tv_Email = (TextView) findViewById(R.id.tv_Email);
        tv_Address = (TextView) findViewById(R.id.tv_Address);
        tv_Category = (TextView) findViewById(R.id.tv_Category);
        tv_Remarks = (TextView) findViewById(R.id.tv_Remarks);
        tv_cName = (TextView) findViewById(R.id.tv_cName);
        tv_cContact = (TextView) findViewById(R.id.tv_cContact);
        tv_cCategory = (TextView) findViewById(R.id.tv_cCategory);
        tv_cRemarks = (TextView) findViewById(R.id.tv_cRemarks);
        img_Zoom = (TouchImageView)findViewById(R.id.img_Zoom);
        img_X = (ImageView)findViewById(R.id.img_X);
        img_X.setOnClickListener(this);

        // Name and contact lines use the semibold face; category, remarks and the caption labels
        // use the regular face.
        tv_Title.setTypeface(mainDelegate.getSemibold());
        tv_Name.setTypeface(mainDelegate.getSemibold());
        tv_Tel.setTypeface(mainDelegate.getSemibold());
        tv_Tel_Label.setTypeface(mainDelegate.getSemibold());
        tv_HP.setTypeface(mainDelegate.getSemibold());
        tv_HP_Label.setTypeface(mainDelegate.getSemibold());
        tv_Email.setTypeface(mainDelegate.getSemibold());
        tv_Address.setTypeface(mainDelegate.getSemibold());
        tv_Category.setTypeface(mainDelegate.getRegular());
        tv_Remarks.setTypeface(mainDelegate.getRegular());
        tv_cName.setTypeface(mainDelegate.getRegular());
        tv_cContact.setTypeface(mainDelegate.getRegular());
        tv_cCategory.setTypeface(mainDelegate.getRegular());
        tv_cRemarks.setTypeface(mainDelegate.getRegular());

        // Only these three text views start calls or mail; the others stay passive.
        tv_Tel.setOnClickListener(this);
        tv_HP.setOnClickListener(this);
        tv_Email.setOnClickListener(this);

        try
        {
            // The extras below are expected to be non-null; a null one throws inside this try, and
            // the catch then leaves the remaining fields unfilled.
            if(intent != null)
            {
                if(intent.getStringExtra("IMAGE").toString().length() > 0)
                {
                    // The thumbnail is shown only when an image source is present, and visibility
                    // is changed only when it differs from the target.
                    if(img_User.getVisibility() == View.GONE)
                    {
                        img_User.setVisibility(View.VISIBLE);
                    }

                    strImage = intent.getStringExtra("IMAGE").toString();
                    // The same source is loaded into both views so the zoom overlay already holds
                    // the picture before the thumbnail is tapped.
                    mainDelegate.function.download_Image(PhonebookActivity.this, strImage, img_User, 0);
                    mainDelegate.function.download_Image(PhonebookActivity.this, strImage, img_Zoom, 0);
                }

                else
                {
                    if(img_User.getVisibility() == View.VISIBLE)
                    {
                        img_User.setVisibility(View.GONE);
                    }
                }

                tv_Name.setText(intent.getStringExtra("NAME"));

                strTel = intent.getStringExtra("TEL");

                // An empty value hides both the caption and the value, so the row takes no space.
                if (strTel.equals(""))
                {
                    tv_Tel_Label.setVisibility(View.GONE);
                    tv_Tel.setVisibility(View.GONE);
                }

                else
                {
                    // Several numbers are joined with ":-:"; show one per line
                    if(strTel.contains(":-:"))
                    {
                        // Splits on the ":-:" separator; the null and length check guards the loop
                        // below.
                        String[] allowerTel = mainDelegate.function.Split(strTel, ":-:");

                        if (allowerTel != null && allowerTel.length > 0)
                        {
                            String strTel_Str = "";

                            for (int i = 0; i < allowerTel.length; i++)
                            {
                                // Every entry but the last gets a trailing <br>; for "A:-:B" the
                                // result is "<font…>A</font><br><font…>B</font>", shown as two
                                // coloured lines.
                                if(i==allowerTel.length-1)
                                {
                                    strTel_Str += "<font color=\"#039ae5\">" + allowerTel[i] + "</font>";
                                }

                                else
                                {
                                    strTel_Str += "<font color=\"#039ae5\">" + allowerTel[i] + "</font><br>";
                                }
                            }

                            // fromHtml turns the markup into styled text, so the view's plain text
                            // holds only the numbers and line breaks.
                            tv_Tel.setText(Html.fromHtml(strTel_Str));
                        }
                    }

                    else
                    {
                        tv_Tel.setText(Html.fromHtml("<font color=\"#039ae5\">" + strTel + "</font>"));
                    }
                }

                // The mobile number follows exactly the same rules as the telephone number above.
                strHP = intent.getStringExtra("HP");

                if(strHP.equals(""))
                {
                    tv_HP_Label.setVisibility(View.GONE);
                    tv_HP.setVisibility(View.GONE);
                }

                else
                {
                    if(strHP.contains(":-:"))
                    {
                        String[] allowerMobile = mainDelegate.function.Split(strHP, ":-:");

                        if (allowerMobile != null && allowerMobile.length > 0)
                        {
                            String strHP_Str = "";

                            for (int i = 0; i < allowerMobile.length; i++)
                            {
                                if(i==allowerMobile.length-1)
                                {
                                    strHP_Str += "<font color=\"#039ae5\">" + allowerMobile[i] + "</font>";
                                }

                                else
                                {
                                    strHP_Str += "<font color=\"#039ae5\">" + allowerMobile[i] + "</font><br>";
                                }
                            }

                            tv_HP.setText(Html.fromHtml(strHP_Str));
                        }
                    }

                    else
                    {
                        tv_HP.setText(Html.fromHtml("<font color=\"#039ae5\">" + strHP + "</font>"));
                    }
                }

                strEmail = intent.getStringExtra("EMAIL");

                if (strEmail.equals(""))
                {
                    tv_Email.setVisibility(View.GONE);
                }

                else
                {
                    // The view text carries the "Email : " caption, which is why the click handler
                    // sends to strEmail instead of reading the view.
                    tv_Email.setText(Html.fromHtml("Email : <font color=\"#039ae5\">" + strEmail + "</font>"));
                }

                strAdress = intent.getStringExtra("ADDRESS");

                if (strAdress.equals(""))
                {
                    tv_Address.setVisibility(View.GONE);
                }

                else
                {
                    // The address is set as plain text, with no HTML styling.
                    tv_Address.setText("Address : " + intent.getStringExtra("ADDRESS"));
                }

                tv_Category.setText(intent.getStringExtra("CATEGORY"));
                tv_Remarks.setText(intent.getStringExtra("REMARKS"));

                // Must run after setText, since Linkify scans the current text and turns
                // recognised web addresses, email addresses and phone numbers into tappable links.
                Linkify.addLinks(tv_Remarks, Linkify.ALL);
            }
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void onClick(View view)
    {
        // Each case matches one registered view; ids with no case fall through and do nothing.
        switch(view.getId())
        {
            case R.id.rl_Top:
                // Tapping the top bar leaves the screen with the same slide animation as the back
                // key.
                Exit_Activity();
                break;

            case R.id.tv_Email:
                // Set before leaving for another app so onResume can tell a return has happened.
                mainDelegate.bln_dunkill = true;

                // A hidden email view receives no taps, but the text length is still checked
                // before building the intent.
                if (tv_Email.getText().toString().length() > 0)
                {
                    try
                    {
                        // ACTION_SEND with text/plain and an EXTRA_EMAIL array pre-fills the
                        // recipient, and the chooser lets the user pick which app handles it.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{strEmail});
                        startActivity(Intent.createChooser(intent, "Send Email"));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                break;

            case R.id.tv_Tel:
                mainDelegate.bln_dunkill = true;

                // Joined numbers go to the action sheet so the user picks one; a single number
                // gets a confirm dialog instead.
                if(strTel.contains(":-:"))
                {
                    callList(strTel);
                }

                else
                {
                    try
                    {
                        if (tv_Tel.getText().toString().length() > 0)
                        {
                            // Strips everything except digits, '+' and '|'; for example "+65
                            // 6123-4567" becomes "+6561234567".
                            final String strNumber = tv_Tel.getText().toString().replaceAll("[^0-9|\\+]","");

                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(PhonebookActivity.this);
                            builder.setTitle("");
                            // Not cancelable, so back or an outside touch does not close it; only
                            // Call or Cancel does.
                            builder.setCancelable(false);
                            builder.setMessage(strNumber);
                            builder.setPositiveButton("Call", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    try
                                    {
                                        // The dialog is dismissed before the dialer starts, so it
                                        // is not left showing on return.
                                        dialog.dismiss();

                                        try
                                        {
                                            Uri number = Uri.parse("tel:" + strNumber);
                                            // ACTION_DIAL opens the dialer with the number filled
                                            // in; the user still presses call there, so no call
                                            // permission is needed.
                                            Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
                                            startActivity(callIntent);
                                        }

                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }

                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            // A null listener makes Cancel only close the dialog.
                            builder.setNegativeButton("Cancel", null);
                            builder.show();
                        }
                    }

                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                break;

            case R.id.tv_HP:
                // The mobile number uses the same flow as the telephone number, reading strHP and
                // tv_HP.
                mainDelegate.bln_dunkill = true;

                if(strHP.contains(":-:"))
                {
                    callList(strHP);
                }

                else
                {
                    try
                    {
                        if (tv_HP.getText().toString().length() > 0)
                        {
                            final String strNumber = tv_HP.getText().toString().replaceAll("[^0-9|\\+]","");

                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(PhonebookActivity.this);
                            builder.setTitle("");
                            builder.setCancelable(false);
                            builder.setMessage(strNumber);
                            builder.setPositiveButton("Call", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    try
                                    {
                                        dialog.dismiss();

                                        try
                                        {
                                            Uri number = Uri.parse("tel:" + strNumber);
                                            Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
                                            startActivity(callIntent);
                                        }

                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }

                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            builder.setNegativeButton("Cancel", null);
                            builder.show();
                        }
                    }

                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                break;

            case R.id.img_User:
            case R.id.img_Zoom:
                // The overlay opens only when an image source was given, so an empty picture is
                // never zoomed.
                if(rl_Image != null)
                {
                    if(strImage.length() > 0)
                    {
                        if(rl_Image.getVisibility() == View.GONE)
                        {
                            rl_Image.setVisibility(View.VISIBLE);
                        }
                    }
                }
                break;

            case R.id.img_X:
                if(rl_Image != null)
                {
                    // X closes the overlay and returns to the detail view; the back key reuses
                    // this path.
                    if(rl_Image.getVisibility() == View.VISIBLE)
                    {
                        rl_Image.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the key-down of Back is handled; the matching key-up and all other keys return
        // false.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN))
        {
            // Back first closes an open zoom overlay and only leaves the screen when no overlay is
            // showing.
            if(rl_Image.getVisibility() == View.VISIBLE)
            {
                // callOnClick runs the img_X case in onClick, so closing by back and by X behave
                // the same.
                img_X.callOnClick();
            }

            else
            {
                Exit_Activity();
            }

            // Returning true consumes the event so the default back handling does not also finish
            // the activity.
            return true;
        }

        return false;
    }

    private void Exit_Activity()
    {
        // overridePendingTransition is called right after finish so the exit uses the slide-right
        // animations instead of the default.
        finish();
        overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
    }

    /**
     * Shows each ":-:"-separated number in an action sheet and opens the dialer for the one
     * picked; null or empty input shows nothing.
     */
    private void callList(String numberList)
    {
        try
        {
            if(numberList != null)
            {
                if (numberList.length() > 0)
                {
                    // The split entries are copied into arrayNumber, which the item listener reads
                    // by position.
                    String[] allowerTel = mainDelegate.function.Split(numberList, ":-:");
                    String [] arrayNumber = new String[allowerTel.length];

                    if (allowerTel != null && allowerTel.length > 0)
                    {
                        for (int i = 0; i < allowerTel.length; i++)
                        {
                            arrayNumber[i] = allowerTel[i];
                        }

                        // Sheet items are the raw entries, including spaces and dashes; digits are
                        // extracted only after a pick.
                        final ActionSheetDialog dialog = new ActionSheetDialog(PhonebookActivity.this, arrayNumber, null);
                        dialog.cancelText("Cancel");
                        // The title is hidden and only the Cancel button is shown under the list;
                        // the listener is attached right after show, before any tap can be
                        // handled.
                        dialog.isTitleShow(false).show();
                        dialog.setOnOperItemClickL(new OnOperItemClickL()
                        {
                            @Override
                            public void onOperItemClick(AdapterView<?> parent, View view, int position, long id)
                            {
                                dialog.dismiss();

                                try
                                {
                                    // The tapped position matches the index in arrayNumber because
                                    // items keep the split order; non-digit characters are removed
                                    // just like in the single-number dialog.
                                    String numberOnly = arrayNumber[position].toString().replaceAll("[^0-9|\\+]","");
                                    Uri number = Uri.parse("tel:" + numberOnly);
                                    Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
                                    startActivity(callIntent);
                                }

                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        });


                    }
                }
            }
        }

        catch (Exception e)
        {
            // Any failure while building or showing the sheet is printed and the screen stays as
            // it was.
            e.printStackTrace();
        }
    }
}
