/*
 * Keeps the app's remote configuration as a JSON map saved in the private file configuration.json,
 * along with drawables decoded from image files stored in the same directory. A single shared
 * instance loads that file on first use. storePlist writes new JSON and accepts it only if it has
 * idapplications and a non-empty onglets list; it then deletes images the new config no longer
 * names, downloads missing ones and rebuilds the drawable cache. The tab and stream accessors read
 * from properties, so they expect a successful load first.
 */
package com.zenrano.daakaafm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xmlwise.Plist;

public class AppConfig {
    private Context context;
    /**
     * Stays null when the file is missing or can't be parsed, and again after any failure while
     * loading.
     */
    public Map<String, Object> properties;
    /**
     * Keyed by image file name (the nom field), not by the image's key field.
     */
    public Map<String, Drawable> images;

    private static final String filename="configuration.json";

    private static AppConfig config = null;

    /**
     * Builds the instance once from the application context; later calls ignore their argument.
     */
    public static AppConfig getInstance(Context c) {
        if (config == null) {
            config = new AppConfig(c.getApplicationContext());
        }
        return config;
    }

    private AppConfig(Context c) {
        context = c;
        properties = null;
        images = null;

        try {
            properties = new HashMap<String, Object>();
            FileInputStream fis = context.openFileInput(filename);

            // The whole file is read into one buffer sized by available().
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            fis.close();
            String bufferString = new String(buffer, "UTF-8");

            Type type = new TypeToken<Map<String, Object>>() {
            }.getType();
            properties = new Gson().fromJson(bufferString, type);
            loadResources();
        } catch (Exception e) {
            // A missing file, malformed JSON or a failure in loadResources all leave properties
            // null and images unloaded.
            properties = null;
        }
    }

    public boolean storePlist(String data) {
        boolean result;
        try {
            // The file is overwritten before the content is checked below; the checks only decide
            // whether the in-memory state changes.
            FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            fos.write(data.getBytes());
            fos.close();

            // Update the configuration
            Type type = new TypeToken<Map<String, Object>>() {
            }.getType();
            Map<String, Object> newConfig = new Gson().fromJson(data, type);
            // If idapplications is missing or onglets is not a non-empty list, false is returned
            // and the old properties and images are kept.
            if (newConfig.containsKey("idapplications")
                    &&  newConfig.containsKey("onglets")&&
                    newConfig.get("onglets") instanceof List &&((List) newConfig.get("onglets")).size()>0) {
                Map<String, Object>newImages = addKeyToImages((List) newConfig.get("images"));
                // Remove the old images
                if (properties != null) {
                    // Example: old {a: logo1.png, b: bg.png} and new {a: logo2.png}; logo1.png is
                    // deleted because its name changed, and bg.png because key b is gone.
                    Map<String, Object> oldImages = addKeyToImages((List) properties.get("images"));
                    deleteOldImages(oldImages, newImages);
                }
                properties = newConfig;

                // Download the new images
                List<String> fileList = Arrays.asList(context.fileList());
                for (Map.Entry<String, Object> entry : newImages.entrySet()) {
                    Map<String, String> image = (Map<String, String>) entry.getValue();
                    String name = image.get("nom");
                    String url = image.get("url");
                    if (!fileList.contains(name)){
                        storeImage(name, url);
                    }
                }
                loadResources();
                result  = true;
            } else {
                result = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any exception the date_derniere_maj_phone entry is removed from the
            // radiokingpreferences preferences and false is returned; if the failure came after
            // the assignment above, properties already holds the new config.
            SharedPreferences settings = context.getSharedPreferences("radiokingpreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.remove("date_derniere_maj_phone");
            editor.commit();
            result = false;
        }
        return result;
    }

    /**
     * Indexes an images list by each element's key field; elements that are not maps are skipped,
     * and a repeated key keeps the last element.
     */
    private Map<String, Object> addKeyToImages(List images) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (Object image : images) {
            if (image instanceof Map) {
                ((Map) map).put(((Map) image).get("key"), image);
            }
        }
        return map;
    }

    private boolean deleteImage(String name){
        File f = context.getFileStreamPath(name);
        if (!f.exists()) return false;
        return f.delete();
    }

    /**
     * Downloads the url, decodes it as a bitmap and stores it again as PNG under name; returns
     * false on any exception, and writes no file when decoding gives null.
     */
    private boolean storeImage(String name, String url){
        boolean result = false;
        try {
            InputStream is = (InputStream) new URL(url).getContent();
            Bitmap image = BitmapFactory.decodeStream(is);
            is.close();
            if (image == null) return false;
            FileOutputStream fos = context.openFileOutput(name, Context.MODE_PRIVATE);
            image.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            result = true;
        } catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    private void loadResources() {
        // The cache is rebuilt from scratch using only names listed in properties, so a listed
        // file that is missing or can't be decoded is simply left out.
        images = new HashMap<String, Drawable>();
        List<String> fileList = Arrays.asList(context.fileList());
        Map<String, Object> newImages = addKeyToImages((List) properties.get("images"));
        for (Map.Entry<String, Object> entry : newImages.entrySet()) {
            String name =  ((Map<String, String>) entry.getValue()).get("nom");
            if (fileList.contains(name)){
                try{
                    File filePath = context.getFileStreamPath(name);
                    FileInputStream fi = new FileInputStream(filePath);
                    Bitmap bitmapImage = BitmapFactory.decodeStream(fi);
                    if (bitmapImage != null)
                        images.put(name, new BitmapDrawable(context.getResources(), bitmapImage));
                    fi.close();
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * An old file is kept only when the new config has the same key with the same nom; every other
     * old image file is deleted.
     */
    private void deleteOldImages(Map<String, Object> oldImages, Map<String, Object> newImages) {
        for (Map.Entry<String, Object> entry : oldImages.entrySet()) {
            String cle = entry.getKey();
            String name = ((Map<String, String>) entry.getValue()).get("nom");
            Map<String, String> newImage = (Map<String, String>) newImages.get(cle);
            if (newImage != null) {
                String newName = newImage.get("nom");
                if (newName.equals(name)) continue;
            }
            deleteImage(name);
        }
    }

    public MenuItem getFirstOnglet() {
        return getOnglet(0);
    }

    /**
     * Builds a MenuItem for the tab at position. Every field except the nested flux list goes into
     * the configuration as String.valueOf, so a JSON number 3, which Gson parses as a double,
     * arrives as "3.0".
     */
    public MenuItem getOnglet(int position) {
        List<Map<String, Object>> ongletsConf = (List<Map<String, Object>>) config.properties.get("onglets");
        Map<String, Object> onglet = ongletsConf.get(position);
        Map<String, String> configuration = new HashMap<String, String>();
        String titre = (String) onglet.get("titre");
        String icon = (String) onglet.get("icon");
        String type = (String) onglet.get("type");
        for (Map.Entry<String, Object> entry : onglet.entrySet()) {
            String cle = entry.getKey();
            if (!cle.equals("flux")) {
                String valeur = String.valueOf(entry.getValue());
                configuration.put(cle, valeur);
            }
        }
        return new MenuItem(position, titre, icon, type, configuration);
    }

    /**
     * The streams (flux) of the first tab; the current one is the index id_flux in the preferences
     * flux_info.
     */
    public List<Map<String, String>> getFlux() {
        List<Map<String, Object>> ongletsConf = (List<Map<String, Object>>) properties.get("onglets");
        return (List<Map<String, String>>) ongletsConf.get(0).get("flux");
    }

    public Map<String, String> getFluxCourant() {
        // The index comes from id_flux in flux_info and defaults to 0; an index past the end of
        // the first tab's flux list throws IndexOutOfBoundsException.
        int id_flux = context.getSharedPreferences("flux_info", Context.MODE_PRIVATE).getInt("id_flux", 0);
        return getFlux().get(id_flux);
    }

    /**
     * Reads the app's id (idapplications) from its assets/application.plist.
     */
    public static String readIdApplications(Context context) throws Exception {
        AssetManager assetManager = context.getAssets();
        InputStream is = assetManager.open("application.plist");
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String content = "";
        String line;
        // Lines are joined without separators before parsing; the result is null if the plist has
        // no idapplications entry.
        while ((line = reader.readLine()) != null)
            content += line;
        is.close();
        Map<String, Object> configApplication = Plist.fromXml(content);
        return (String) configApplication.get("idapplications");
    }

}
