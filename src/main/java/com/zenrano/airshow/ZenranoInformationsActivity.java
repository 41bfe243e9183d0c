package com.zenrano.airshow;

import android.app.Activity;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Information page of the app maker, opened from the players' info button: the app's name and
 * version.
 */
@EActivity(R.layout.activity_informations)
public class ZenranoInformationsActivity extends Activity
{
	protected
	@ViewById(R.id.texte_informations)
	TextView texte;
	
	@AfterViews
	protected void init()
    {
		// informations_texte takes two format arguments: the app name first, then the build's
		// version name.
		texte.setText(getString(R.string.informations_texte, getString(R.string.app_name), BuildConfig.VERSION_NAME));
    }
	
	@Click(R.id.bouton_close)
	protected void bouton_close()
	{
		finish();
	}
}
