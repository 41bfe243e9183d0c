/*
 * Shows a single image loaded from the URL passed in the "imagelink" extra, with pochette_defaut
 * drawn as the placeholder. The close button finishes the activity.
 */
package com.zenrano.airshow;

import android.app.Activity;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_photo)
public class PhotoActivity extends Activity
{
	protected
    @Extra
    String imagelink;	
	
	protected
	@ViewById(R.id.photo_image)
	ImageView image;
	
	@AfterViews
	protected void init()
    {
		// The placeholder stays in place until the download finishes, and it remains if the load
		// fails.
		UrlImageViewHelper.setUrlDrawable(image, imagelink, R.drawable.pochette_defaut);
    }
	
	@Click(R.id.bouton_close)
	protected void bouton_close()
	{
		finish();
	}
}
