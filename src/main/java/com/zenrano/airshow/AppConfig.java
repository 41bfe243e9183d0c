/*
 * Singleton holding the app configuration parsed from the private JSON file and the images it
 * lists, decoded as drawables keyed by file name. getInstance builds it once; the constructor
 * reads and parses the file, then loadResources decodes each listed image whose file exists.
 * storePlist checks new JSON, overwrites the file, deletes images whose key vanished or whose
 * "nom" changed, downloads missing ones and reloads the drawables. getFirstOnglet turns the first
 * "onglets" entry into a MenuItem.
 */
package com.zenrano.airshow;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AppConfig {

	private Context context;

	/**
	 * Parsed configuration, or null when the file is missing or cannot be read.
	 */
	public Map<String, Object> properties;
	/**
	 * Decoded images keyed by their "nom" value, rebuilt by each loadResources call.
	 */
	public Map<String, Drawable> images;
	private final static String filename = "configuration.json";
	private static AppConfig config;

	public static AppConfig getInstance(Context context) {
		if (config == null) {
			// The application context is kept, so the singleton does not hold the calling
			// activity.
			config = new AppConfig(context.getApplicationContext());
		}
		return config;
	}

	private AppConfig(Context context) {
		this.context = context;
		this.properties = null;
		this.images = null;

		try {
			this.properties = new HashMap<String, Object>();
			
			FileInputStream fis = context.openFileInput(filename);
			// The whole file is read into one buffer sized from available().
			int size = fis.available();
			byte[] buffer = new byte[size];
			fis.read(buffer);
			fis.close();
			String json = new String(buffer, "UTF-8");
			Type stringObjectMap = new TypeToken<Map<String, Object>>(){}.getType();
			this.properties = new Gson().fromJson(json, stringObjectMap);

			loadResources();
		} catch (Exception e) {
			// Any failure here leaves properties null, so storePlist skips the old-image cleanup
			// on its next call.
			this.properties = null;
		}
	}

	public boolean storePlist(String content) {
		try {
			// Retrieve new data
			Type stringObjectMap = new TypeToken<Map<String, Object>>(){}.getType();
			Map<String, Object> newData = new Gson().fromJson(content, stringObjectMap);

			// New data is accepted only with "idapplications" and an "onglets" list holding at
			// least one entry; any other shape returns false before anything is written.
			if(newData.containsKey("idapplications")
					&& newData.containsKey("onglets")){
				if (!(newData.get("onglets") instanceof List<?>) || ((List) newData.get("onglets")).size() == 0) {
					//Pas d'onglets configurés
					return false;
				}
			} else {
				return false;
			}

			// Store JSON
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			fos.write(content.getBytes());
			fos.close();

			// Save Images
			Map<String, Object> newImages = addKeyToImages((List)newData.get("images"));
			if (this.properties != null) {
				Map<String, Object> oldImages = addKeyToImages((List)properties.get("images"));
				deleteOldImages(oldImages, newImages);
			}
			this.properties = newData;
			List<String> filesName = Arrays.asList(context.fileList());

			for (Entry<String, Object> image : newImages.entrySet()) {
				Map imageData = (Map)image.getValue();
				String fileName = (String)imageData.get("nom");
				String url = (String)imageData.get("url");
				String iName = fileName + ".png";
				
				// An image is fetched only when the app's file list holds no entry named by its
				// "nom" plus ".png".
				if (!filesName.contains(iName)) {
					storeImage(fileName, url);
				}
			}

			loadResources();
		} catch (Exception ex) {
			ex.printStackTrace();

			//Suppression des datas / Obligation de sync
			SharedPreferences prefs = context.getSharedPreferences("radiokingpreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("date_derniere_maj_phone");
			editor.commit();
			return false;
		}

		return true;
	}

	/**
	 * Indexes image entries by their "key" value; entries that are not maps are skipped, a
	 * repeated key keeps the last entry, and a null list gives an empty map.
	 */
	private Map<String, Object> addKeyToImages(List list) {
		Map<String, Object> imagesMap = new HashMap<String, Object>();
		if (list == null) {
			return imagesMap;
		}

		Iterator iterator = list.iterator();
		while(iterator.hasNext()) {
			Object element = iterator.next();
			if (element instanceof Map) {
				Map elementMap = (Map)element;
				String key = (String)elementMap.get("key");
				imagesMap.put(key, element);
			}
		}
		return imagesMap;
	}

	/**
	 * Returns false when the file is absent, otherwise the result of the delete.
	 */
	private boolean deleteImage(String imageName) {
		File fileToDelete = context.getFileStreamPath(imageName);
		if(!fileToDelete.exists()) {
			return false;
		}
		else {
			return fileToDelete.delete();
		}
	}

	/**
	 * Downloads with OkHttp up to API 22 and with URL.getContent above it; both decode a bitmap
	 * and re-encode it as PNG under fileName. Any exception is logged and returns false.
	 */
	private boolean storeImage(String fileName, String url) {
		try {
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1){
				InputStream iStream = null;

				Bitmap image = null;

				Request request = new Request.Builder()
						.url(new URL(url))
						.build();

				Call clientCall = new OkHttpClient().newCall(request);

				Response response = clientCall.execute();
				iStream = response.body().byteStream();

				image = BitmapFactory.decodeStream(iStream);
				response.close();
				FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				image.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();}

			else { InputStream iStream = null;

				iStream = (InputStream) new URL(url).getContent();

				Bitmap image = null;
				image = BitmapFactory.decodeStream(iStream);
				iStream.close();
				FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				image.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
			}
		} 
		catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		
		return true;
	}

	/**
	 * Files that are absent are skipped, and a file that fails to decode is logged without
	 * stopping the loop.
	 */
	private void loadResources() {
		this.images = new HashMap<String, Drawable>();
		List<String> filesName = Arrays.asList(context.fileList());
		Map<String, Object> configImages = addKeyToImages((List)properties.get("images"));

		for(Entry<String, Object> image : configImages.entrySet()) {
			String fileName = (String)((Map)image.getValue()).get("nom");
			if(filesName.contains(fileName)) {
				try {
					File file = context.getFileStreamPath(fileName);
					FileInputStream fis = new FileInputStream(file);
					Bitmap bmp = BitmapFactory.decodeStream(fis);
					this.images.put(fileName, new BitmapDrawable(context.getResources(), bmp));
					fis.close();
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Example: if old key "logo" named "a" now names "b", "a" is deleted; if "logo" is gone from
	 * the new list, "a" is deleted too; an unchanged name is kept.
	 */
	private void deleteOldImages(Map<String, Object> oldImagesMap, Map<String, Object> newImagesMap) {
		for(Entry<String, Object> oldImage : oldImagesMap.entrySet()) {
			String key = oldImage.getKey();
			String oldImageName = (String)((Map)oldImage.getValue()).get("nom");
			Map newImageMap = (Map)newImagesMap.get(key);

			if (newImageMap != null) {
				String newImageName = (String)newImageMap.get("nom");
				if (!newImageName.equals(oldImageName)) {
					deleteImage(oldImageName);
				}
			}
			else {
				deleteImage(oldImageName);
			}
		}
	}

	/**
	 * Takes the first tab only; every entry except "flux" is copied as a string into the map, and
	 * the MenuItem gets id 0.
	 */
	public MenuItem getFirstOnglet(){

		Map<String, Object> tab = ((List<Map<String,Object>>) config.properties.get("onglets")).get(0);

		final Map<String, String> url = new HashMap<String, String>();
		String text = (String) tab.get("titre");
		String img = (String) tab.get("icon");
		String type = (String) tab.get("type");
		for (Map.Entry entry : tab.entrySet()) {
            final String key = (String)entry.getKey();
            if(!key.equals("flux")){
                url.put(key, String.valueOf(entry.getValue()));}}
        return new MenuItem(0, text, img, type, url);
    }

}
