/*
 * Shows a dedication form in a dialog anchored at the top of the screen and posts the name and
 * message to the radio site. The header's compose button and the on-screen button both open the
 * same form. Its send button checks the trimmed message, disables itself and hands off to
 * envoyerDedicace, which runs the request on a background thread. envoye then gets the outcome on
 * the UI thread: it re-enables the button and either closes the dialog with a success toast or
 * leaves it open with an error toast. showToast is a static helper for the styled toasts that the
 * recording screen also calls.
 */
package com.zenrano.airshow;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.json.JSONObject;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Tab of type "dedicaces": a form (header envelope button, or the button on the screen) to write a
 * dedication and send it to the radio site's API (urlSiteRadio + "/api/dedicaces/add").
 */
@EActivity(R.layout.activity_dedicaces)
public class DedicacesActivity extends BaseOtherActivity {

	@Extra
	protected int idonglet;
	@Extra
	protected String headerColor, headerTextColor, titre;

	@SystemService
	protected LayoutInflater layoutInflaterService;

	@Override
	protected void init() {
		super.initHeader(headerColor, headerTextColor, titre, false);
		currentItem = idonglet;

		addComposeButton();
		// The header button and btn_ecrire both open the same form.
		findViewById(R.id.btn_compose).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDedicaceForm();
			}
		});
	}

	@Click
	protected void btn_ecrire() {
		showDedicaceForm();
	}

	protected void showDedicaceForm() {
		// Inflated with no parent and attached through setContentView, so each call builds a fresh
		// form whose fields start empty.
		View form = layoutInflaterService.inflate(R.layout.dialog_dedicace, null);
		final EditText nom = (EditText) form.findViewById(R.id.nomDedi);
		final EditText message = (EditText) form.findViewById(R.id.messageDedi);
		final Button envoyer = (Button) form.findViewById(R.id.envoyerDedi);

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(form);

		envoyer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String texte = message.getText().toString().trim();
				// An empty message is refused here and nothing is sent.
				if (texte.length() == 0) {
					showToast(DedicacesActivity.this, true, R.string.dedicace_empty_title, R.string.dedicace_empty);
					return;
				}
				// The name is trimmed but may be empty, and it is sent as it is.
				final String auteur = nom.getText().toString().trim();
				// Stays disabled until envoye runs, so a second tap cannot post the same
				// dedication twice while a request is pending.
				envoyer.setEnabled(false);
				// The dialog and the button are passed along so that the UI-thread callback can
				// close or re-enable them.
				envoyerDedicace(auteur, texte, dialog, envoyer);
			}
		});

		form.findViewById(R.id.cancelDedi).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// As the poll dialog: the form's own white layout is the only frame, at the top.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setGravity(Gravity.TOP);
		dialog.show();
	}

	/** Posts the form fields "nom" and "message" off the main thread; the site answers {"code":"success"}. */
	@Background
	protected void envoyerDedicace(String nom, String message, Dialog dialog, Button envoyer) {
		boolean ok;
		try {
			// Read at each send; if urlSiteRadio is absent, the URL starts with "null",
			// Request.Builder.url throws, and the catch turns that into a failure.
			String urlSite = (String) AppConfig.getInstance(this).properties.get("urlSiteRadio");
			Request request = new Request.Builder()
					.url(urlSite + "/api/dedicaces/add" + "/apikey/YOUR_API_KEY")
					.post(new FormBody.Builder().add("nom", nom).add("message", message).build())
					.build();
			// try-with-resources closes the response and its body whatever the outcome.
			try (Response response = Webservices.getUnsafeOkHttpClient().newCall(request).execute()) {
				// Success needs both an HTTP 2xx and a JSON body whose code is "success"; a 200
				// with {"code":"error"} gives false, and a non-JSON body throws JSONException into
				// the catch.
				ok = response.isSuccessful() && new JSONObject(response.body().string()).optString("code").equals("success");
			}
		} catch (Exception e) {
			// Network and parsing errors are reported the same way as a refused send.
			ok = false;
		}
		envoye(ok, dialog, envoyer);
	}

	@UiThread
	protected void envoye(boolean ok, Dialog dialog, Button envoyer) {
		// Re-enabled on both outcomes; on failure the dialog stays open with the typed text, ready
		// for another try.
		envoyer.setEnabled(true);
		if (ok) {
			dialog.dismiss();
			showToast(this, false, R.string.dedicace_sent_title, R.string.dedicace_sent);
		} else {
			showToast(this, true, R.string.tabs_send_error, R.string.try_later);
		}
	}

	/** The players' custom toast (custom_toast, or custom_toast_error for a failure); ShoutoutActivity uses it too. */
	static void showToast(Activity activity, boolean erreur, int titreToast, int contenuToast) {
		// The error flag picks between the two toast layouts, and both must contain titreToast and
		// contenuToast.
		View layout = activity.getLayoutInflater().inflate(erreur ? R.layout.custom_toast_error : R.layout.custom_toast,
				(ViewGroup) activity.findViewById(R.id.toast_layout_root));
		((TextView) layout.findViewById(R.id.titreToast)).setText(titreToast);
		((TextView) layout.findViewById(R.id.contenuToast)).setText(contenuToast);

		Toast toast = new Toast(activity.getApplicationContext());
		// Spans the full width at the bottom of the screen.
		toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
}
