/*
 * Fills a header from the stored CURRENT_PROPERTY JSON array, using only its first entry. The
 * property logo and property image are each downloaded into their own image view. The header
 * container is shown when either has a non-empty value and hidden when nothing is stored.
 */
package com.galvitia.c2c;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.galvitia.c2c.utils.AppDelegate;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity_sw extends AppCompatActivity {

    private AppDelegate mainDelegate;
    /**
     * img_Galvitia holds the property image and img_Galvitia2 the property logo.
     */
    private ImageView img_Galvitia,img_Galvitia2;
    private RelativeLayout rl_Image;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_sw);
        mainDelegate = (AppDelegate) getApplication();
        mainDelegate.activity = this;

        init();
    }

    private void init(){
        rl_Image = (RelativeLayout) findViewById(R.id.rl_Image);
        img_Galvitia = (ImageView) findViewById(R.id.img_Galvitia);
        img_Galvitia2 = (ImageView) findViewById(R.id.img_Galvitia2);

        processHeader();
    }

    private void processHeader(){
        String strCurrent = mainDelegate.function.getData("CURRENT_PROPERTY");
        // An empty stored value hides the whole header.
        if(!strCurrent.equals("")){
            try {
                JSONArray arrData = new JSONArray(strCurrent);
                if(arrData.length()>0){
                    // Only the first property in the array is used; an empty array leaves the
                    // header as laid out.
                    JSONObject objData = new JSONObject(arrData.getJSONObject(0).toString());
                    boolean blnView = false;
                    // A missing or empty logo falls back to galvitia_logo. The fallback alone does
                    // not make rl_Image visible.
                    if(objData.has("property_logo")){
                        if(objData.get("property_logo").toString().length() > 0) {
                            blnView = true;
                            mainDelegate.function.download_Image(this, objData.get("property_logo").toString(),img_Galvitia2,0);

                        }else{
                            mainDelegate.function.setImage(this,img_Galvitia2, R.drawable.galvitia_logo);
                        }
                    }else{
                        mainDelegate.function.setImage(this,img_Galvitia2, R.drawable.galvitia_logo);
                    }
                    // The image view is hidden when property_image is missing or empty.
                    if(objData.has("property_image")){
                        if(objData.get("property_image").toString().length() > 0) {
                            blnView = true;
                            img_Galvitia.setVisibility(View.VISIBLE);
                            mainDelegate.function.download_Image(this, objData.get("property_image").toString(),img_Galvitia,0);
                        }else{
                            img_Galvitia.setVisibility(View.GONE);
                        }
                    }else{
                        img_Galvitia.setVisibility(View.GONE);
                    }
                    // For example, logo "" and image "a.png" set blnView through the image alone.
                    // With neither set, the container keeps its layout visibility.
                    if(blnView){
                        rl_Image.setVisibility(View.VISIBLE);
                    }
                }
            }catch (Exception e) {
                // Parse failures are only printed, and the header stays as laid out.
                e.printStackTrace();
            }
        }else{
            rl_Image.setVisibility(View.GONE);
        }
    }
}
