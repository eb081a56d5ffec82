/*
 * Loads the driver's profile and fills the profile screen with it, as an AsyncTask that is also
 * the ClassAsyncTaskListener for its own HTTP request. onPreExecute shows the profile view and
 * wires its buttons. Only when PREFS holds no "json_profilo" does it open a progress dialog with a
 * timeout. doInBackground either parses that cached JSON (doHttpRequest false) or obtains a
 * driverGetData reply (doHttpRequest true). onTaskComplete checks the reply's header code, caches
 * it, sets the avatar and text fields and closes the dialog. All working state lives in static
 * fields, so every instance shares it.
 */
package it.lordedor.driver;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassProfilo extends AsyncTask<String, String, String> implements ClassAsyncTaskListener{
/**
 * Activity used for strings, views, system services and for posting work back to the UI thread.
 */
final Activity context;
/**
 * Log tag, assigned in onPreExecute; static, so the last started instance sets it for all.
 */
private static String TAG;
private static String JSON;
/**
 * Header "code" parsed in onTaskComplete: 1 fills the screen, -3 triggers onSessionExpired, any
 * other value shows an error dialog.
 */
private static Integer CODE = 0;
/**
 * Set true by the timeout runnable so a late result is ignored; reset to false only when a dialog
 * and timeout are scheduled.
 */
private static boolean isTimeout; 
/**
 * Last reply, whether cached or received; set to null whenever cancellation is seen.
 */
private static JSONObject jsonHttpProfilo;
/**
 * Header and content maps decoded by getServerResponse; onTaskComplete reads "code", "code_error"
 * and the profile keys from it.
 */
private static ClassJsonDecode JSON_MAP;
/**
 * Records which path delivers the result: false means the cached JSON already decoded in
 * doInBackground, true means a reply that onTaskComplete must decode.
 */
private static boolean doHttpRequest;
/**
 * Dialog, handler and runnable exist only on the uncached path; onTaskComplete checks handler and
 * runnable for null before removing the callback.
 */
private static ProgressDialog progressDialogProfilo;
private static Handler handlerDialog;
private static Runnable runnableDialog;
private static ImageButton ibAVATAR;
private static Button btnCHANGE;
/**
 * Avatar file name from the reply and the folder it is read from; the folder is empty when no
 * avatar is shown.
 */
private static String avatarFileName;
private static String avatarFilePath;

    /**
     * Only stores the activity; all screen setup happens in onPreExecute, so each execution needs
     * a new instance.
     */
    public ClassProfilo(Activity context){
        this.context = context;
    }
    
    @Override
    protected void onPreExecute(){
    TAG = this.context.getString(R.string.app_name) + " - ClassProfilo";
    ActivityMain.runFunction.logDebug(TAG, "onPreExecute - START - openDialog", null);
    try{
    String json_profilo = "";
    // The cached profile is read here only to decide whether a dialog is needed; doInBackground
    // reads it again.
    if(ActivityMain.PREFS.contains("json_profilo")==true){
        json_profilo = ActivityMain.PREFS.getString("json_profilo", "");
    }
    // A cached profile loads without a network round trip, so no dialog or timeout is set up.
    if(json_profilo.length()==0){
        // PROGRESS DIALOG
        progressDialogProfilo = ActivityMain.runFunction.showProgressDialog("", this.context.getString(R.string.profile_screen_loading));
        // HANDLER CALLBACK
        isTimeout = false;
        // Fires if no result arrives in time: it cancels the task held in
        // ActivityMain.classProfilo, closes the dialog, reports a server error and empties the
        // cache so the next opening asks the server again.
        runnableDialog = new Runnable() {
          @Override
          public void run(){
            isTimeout = true;
            ActivityMain.classProfilo.cancel(true);
            ActivityMain.runFunction.closeProgressDialog(TAG, "onPreExecute", progressDialogProfilo);
            ActivityMain.runFunction.showMessageCenter(context.getString(R.string.server_error_1), true);
            ActivityMain.runFunction.logDebug(TAG, "onPreExecute - TIMEOUT - runnableDialog RUN", null);
            ActivityMain.PREFS.edit().putString("json_profilo", "").commit();
          }
        };
        handlerDialog = new Handler();
        // postDelayed takes milliseconds, so timerTimeout is in seconds; for example 30 gives
        // 30000 ms.
        handlerDialog.postDelayed(runnableDialog, (ActivityMain.timerTimeout*1000));
        ActivityMain.runFunction.logDebug(TAG, "onPreExecute - runnableDialog SCHEDULED", null);
    }
    // SHOW VIEW
    if(ActivityMain.currentView!="viewProfilo"){
        // indexOfChild returns -1 when the view is not yet attached, so the profile view is added
        // at most once.
        if(ActivityMain.mainLayout.indexOfChild(ActivityMain.viewProfilo) == -1){
            ActivityMain.mainLayout.addView(ActivityMain.viewProfilo);
        }
        // Shows the profile view and hides every other child of mainLayout, so only one screen is
        // visible.
        for(int i = 0; i < ActivityMain.mainLayout.getChildCount(); i++){
            if(ActivityMain.mainLayout.getChildAt(i) == ActivityMain.viewProfilo){
                ActivityMain.mainLayout.getChildAt(i).setVisibility(View.VISIBLE);
            }else{
                ActivityMain.mainLayout.getChildAt(i).setVisibility(View.GONE);
            }
        }
        ActivityMain.currentView = "viewProfilo";
        ActivityMain.runFunction.drawBottomButtons(3, true, 255);
    }
    ActivityMain.layout = (RelativeLayout) this.context.findViewById(R.id.layoutProfile);
    // The cast requires the activity to implement View.OnTouchListener; otherwise the exception is
    // caught below and the rest of the setup is skipped.
    ActivityMain.layout.setOnTouchListener((View.OnTouchListener) this.context);
    ActivityMain.imm = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
    // Hides any open soft keyboard left from a previous screen.
    ActivityMain.imm.hideSoftInputFromWindow(ActivityMain.layout.getWindowToken(), 0);
    ibAVATAR = (ImageButton) ActivityMain.viewProfilo.findViewById(R.id.ibProfileAvatar);
    ibAVATAR.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
      // A short tap on the avatar shows the app name and version.
      ActivityMain.runFunction.showMessageCenter(context.getString(R.string.app_name) + " Ver. " + ActivityMain.appVersion, true);
      }
    });
    ibAVATAR.setOnLongClickListener(new View.OnLongClickListener(){
      @Override
      public boolean onLongClick(View v){
        // Only when LOG_TXT is on does a long press collect log files and hand them to sendMail.
        if(ActivityMain.LOG_TXT==true){
            List<String> fileList = new ArrayList<String>();
            // A File for "." inside Downloads, so listFiles lists the Downloads folder itself.
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), ".");
            File[] list = dir.listFiles();
            // listFiles() returns null when the folder cannot be read
            if(list != null){
                for(File file : list){
                    // The match is against "lordedor_" followed by the current date as yyyyMMdd, so
                    // only today's log files are attached.
                    if(file.getPath().contains("lordedor_" + new SimpleDateFormat("yyyyMMdd").format(new Date()))){
                        fileList.add(file.getPath());
                    }
                }
            }
            // The array may be empty when no log from today exists; sendMail is still called, with
            // no attachments.
            String[] FILES_LOG = fileList.toArray(new String[fileList.size()]);                   
            ActivityMain.runFunction.sendMail(context, "LordeDor - Log file", "", "Seleziona Gmail od altro programma di posta elettronica", new String[]{"logs@mail.example"}, new String[]{""}, new String[]{""}, FILES_LOG);
            }
            // Returning false reports the long press as not consumed.
            return false;
            }
        });
        // LEFT BUTTON
        String label_left = this.context.getString(R.string.form_button_logout);
        ActivityMain.btnLEFT.setVisibility(View.VISIBLE);
        ActivityMain.btnLEFT.setText(label_left);
        ActivityMain.btnLEFT.setTextOn(label_left);
        ActivityMain.btnLEFT.setTextOff(label_left);
        ActivityMain.btnLEFT.setBackgroundResource(R.drawable.button_black); 
        ActivityMain.btnLEFT.setEnabled(true);
        ActivityMain.btnLEFT.setClickable(true);
        ActivityMain.btnLEFT.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v){
            // Logout runs as its own ClassLogout task with the reason "logout".
            ClassLogout classLogout = new ClassLogout(context);
            classLogout.logoutReason = "logout";
            classLogout.execute("");
            }
          });
        // RIGHT BUTTON
        String label_right = this.context.getString(R.string.form_button_edit);
        ActivityMain.btnRIGHT.setVisibility(View.VISIBLE);
        ActivityMain.btnRIGHT.setText(label_right);
        ActivityMain.btnRIGHT.setTextOn(label_right);
        ActivityMain.btnRIGHT.setTextOff(label_right);
        ActivityMain.btnRIGHT.setBackgroundResource(R.drawable.button_green); 
        ActivityMain.btnRIGHT.setEnabled(true);
        ActivityMain.btnRIGHT.setClickable(true);
        ActivityMain.btnRIGHT.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v){
            // A new ClassProfiloEdit is created on each tap because an AsyncTask can be executed
            // only once; the reference is kept in ActivityMain.
            ActivityMain.classProfiloEdit = new ClassProfiloEdit(context);
            ActivityMain.classProfiloEdit.execute("");
            }
          });
        //BUTTON CHANGE PASSWORD
        btnCHANGE = (Button)ActivityMain.viewProfilo.findViewById(R.id.btnProfilePasswordChange);
        btnCHANGE.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v){
            // Same pattern as the edit button: a fresh task per tap, stored in ActivityMain.
            ActivityMain.classProfiloPasswordChange = new ClassProfiloPasswordChange(context);
            ActivityMain.classProfiloPasswordChange.execute("");
            }
          });
        }catch(NullPointerException np){ ActivityMain.runFunction.logDebug(TAG, "onPreExecute - NullPointerException - " + np.getClass().getName(), np);
        }catch(Exception e){ ActivityMain.runFunction.logDebug(TAG, "onPreExecute - Exception - " + e.getClass().getName(), e); }
    ActivityMain.runFunction.logDebug(TAG, "onPreExecute - END", null);
    super.onPreExecute();
    }
    
    @Override
    protected void onProgressUpdate(String... values){
    ActivityMain.runFunction.logDebug(TAG, "onProgressUpdate", null);
    super.onProgressUpdate(values);
    }
    
    @Override
    protected void onCancelled(){
    // A cancelled task leaves no reply behind for other code that reads these static fields.
    jsonHttpProfilo = null;
    ActivityMain.runFunction.logDebug(TAG, "onCancelled - jsonHttpProfilo=null", null);
    super.onCancelled();
    }
    
    @Override
    protected String doInBackground(String... data){
    ActivityMain.runFunction.logDebug(TAG, "doInBackground - START", null);
    try{
      // Cancellation is checked before the cache read, before the request and at the end; each
      // check clears the reply and stops.
      if(isCancelled()){
        jsonHttpProfilo = null;
        ActivityMain.runFunction.logDebug(TAG, "doInBackground - isCancelled (1)", null);
        return null;
        }
      // Chooses the source: a non-empty cached string is parsed locally, and a missing or empty
      // one requires a request.
      if(ActivityMain.PREFS.contains("json_profilo")==true){
      String json_profilo = ActivityMain.PREFS.getString("json_profilo", "");
        if(json_profilo.length()>0){
          try{
          ActivityMain.runFunction.logDebug(TAG, "doInBackground - GET json_profilo from PREFS - " + json_profilo, null);
          // JSON_MAP is decoded here for the cached path, which is why onTaskComplete skips
          // decoding when doHttpRequest is false.
          jsonHttpProfilo = new JSONObject(json_profilo);
          JSON_MAP = ActivityMain.runFunction.getServerResponse(TAG, "doInBackground", jsonHttpProfilo); 
          doHttpRequest = false;
          }catch(JSONException e){ ActivityMain.runFunction.logDebug(TAG, "doInBackground json_profilo - JSONException: " + e.getClass().getName(), e); }
        }else{
          doHttpRequest = true;
          ActivityMain.runFunction.logDebug(TAG, "doInBackground - GET json_profilo from SERVER...", null);
          }
        }else{
          doHttpRequest = true;
          ActivityMain.runFunction.logDebug(TAG, "doInBackground - GET json_profilo from SERVER...", null);
        }
      if(doHttpRequest==true){
        if(isCancelled()){
          jsonHttpProfilo = null;
          ActivityMain.runFunction.logDebug(TAG, "doInBackground - isCancelled (2)", null);
          return null;
          }
        // Builds the request body by substituting the session token into the resource template.
        JSON = this.context.getString(R.string.json_driverGetData);
        JSON = JSON.replace("@SESSION", ActivityMain.SESSION);
        if(ActivityMain.FAKE_SERVER==false){
            ActivityMain.runFunction.logDebug(TAG, "doInBackground - doRequest - START", null); 
            // The reply is cleared before the request, so a stale value cannot be mistaken for the
            // new one.
            jsonHttpProfilo = null;
            // This task is passed as the listener, so the server reply is handled in
            // onTaskComplete rather than through this method's return value.
            ClassHttpClient httpclient = new ClassHttpClient(this.context, this, false);
            httpclient.execute(ActivityMain.URL, JSON,"");
            ActivityMain.runFunction.logDebug(TAG, "doInBackground - doRequest - END", null);
        }else{
            ActivityMain.runFunction.logDebug(TAG, "FAKE doInBackground - JSON OUT = " + JSON, null);
            // With ActivityMain.FAKE_SERVER set, a fixed reply in the same header/content shape is
            // built in code instead of calling the server.
            String jsonStringProfilo = "{\"header\":{\"code\":1,\"session\":\"@SESSION\",\"type\":\"driverGetData\"},"
            +"\"content\":{\"id\":\"107\",\"id_comune\":\"58091\",\"telefono\":\"39000111222\",\"e_mail\":\"driver@mail.example\",\"lat\":\"43.88674229676397\",\"lng\":\"12.94862323639853\",\"nome\":\"mario\",\"date_of_birth\":\"25\\/03\\/1970\",\"numero_licenza\":\"-99\",\"cognome\":\"rossi\",\"sesso\":\"Maschio\",\"active\":\"1\",\"avatar\":\"no_avatar.png\",\"targa\":\"dd555ee\",\"modello\":\"go\",\"colore\":\"Bianco\",\"numero_posti\":\"4\",\"station_wagon\":\"1\",\"aria_condizionata\":\"0\",\"wifi\":\"1\",\"trasporto_animali\":\"1\",\"trasporto_disabili\":\"0\",\"telefono_visibile\":\"1\",\"marca\":\"Porscha\",\"id_smartphone_platform\":\"1\",\"lingue_parlate\":[\"it\",\"en\",\"fr\",\"de\"],\"tipologia_pagamento\":[\"cash\",\"bancomat\",\"visa\"]}}";
            jsonStringProfilo = jsonStringProfilo.replace("@SESSION", ActivityMain.SESSION);
            jsonHttpProfilo = new JSONObject(jsonStringProfilo);
            ActivityMain.runFunction.logDebug(TAG, "FAKE doInBackground - JSON IN = " + jsonHttpProfilo.toString(), null);
            // onTaskComplete touches views, so it is posted to the UI thread instead of being
            // called from this background thread.
            context.runOnUiThread(new Runnable() {public void run(){ onTaskComplete(jsonHttpProfilo); } });
        }
      }
      if(isCancelled()){
        jsonHttpProfilo = null;
        ActivityMain.runFunction.logDebug(TAG, "doInBackground - isCancelled (3)", null);
        return null;
        }
      }catch(NullPointerException np){ ActivityMain.runFunction.logDebug(TAG, "doInBackground - NullPointerException - " + np.getClass().getName(), np);
      }catch(Exception e){ ActivityMain.runFunction.logDebug(TAG, "doInBackground - Exception - " + e.getClass().getName(), e); }
    ActivityMain.runFunction.logDebug(TAG, "doInBackground - END", null);
    // The return value is always null; results travel through the static fields and
    // onTaskComplete.
    return null;
    }
    
    @Override
    protected void onPostExecute(String result){
    ActivityMain.runFunction.logDebug(TAG, "onPostExecute - START", null);
    super.onPostExecute("");
    // Only the cached path is completed here; the HTTP path completes through the listener
    // callback and the fixed-reply path through runOnUiThread, so each path calls onTaskComplete
    // once.
    if(doHttpRequest==false){
      ActivityMain.runFunction.logDebug(TAG, "onPostExecute - doHttpRequest=false - Calling onTaskComplete...", null);
      onTaskComplete(jsonHttpProfilo);
      }
    ActivityMain.runFunction.logDebug(TAG, "onPostExecute - END", null);
    }
     
    @Override
    public void onTaskComplete(JSONObject json_result){
    ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - START", null);
    try{
      // After a timeout the runnable has already closed the dialog and shown the error, so any
      // late result is dropped.
      if(isTimeout==true){
        ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - runnableDialog TIMEOUT", null);
      }else{
          jsonHttpProfilo = json_result;
          // A null reply cancels the pending timeout, closes the dialog and shows the generic
          // server error.
          if(jsonHttpProfilo==null){
            // CANCEL PROGRESSDIALOG
            ActivityMain.runFunction.logDebug(TAG, "onPostExecute - runnableDialog CANCEL (jsonHttpProfilo == null)", null);
            if(handlerDialog!=null && runnableDialog!=null){handlerDialog.removeCallbacks(runnableDialog);}
            ActivityMain.runFunction.closeProgressDialog(TAG, "onTaskComplete", progressDialogProfilo);
            ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - ERROR: jsonHttpProfilo=NULL", null);
            ActivityMain.runFunction.showMessageCenter(context.getString(R.string.server_error_1), true);
          } else {
            // Decoding is needed only for replies from the server or the fixed reply; the cached
            // path already decoded in doInBackground.
            if(doHttpRequest==true){
              jsonHttpProfilo = json_result;
              ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - JSON IN = " + jsonHttpProfilo.toString(), null);
              JSON_MAP = ActivityMain.runFunction.getServerResponse(TAG, "onTaskComplete", jsonHttpProfilo);
              }
            // parseInt throws on a missing or non-numeric code; the catch at the end then logs it.
            CODE = Integer.parseInt(JSON_MAP.mapHEADER.get("code"));
            if(CODE==1){
              // OK
              ActivityMain.PREFS.edit().putString("json_profilo", jsonHttpProfilo.toString()).commit();
              // The content must hold more than one entry and include "numero_licenza" before any
              // field is filled.
              if(JSON_MAP.mapCONTENT.size() > 1 && JSON_MAP.mapCONTENT.get("numero_licenza") != null){
                // Yes/No labels for the "1"/other flags below, upper-cased once and reused.
                String YES = this.context.getString(R.string.app_label_yes).toUpperCase();
                String NO = this.context.getString(R.string.app_label_no).toUpperCase();
                // DRIVER AVATAR
                avatarFileName = JSON_MAP.mapCONTENT.get("avatar").toString();
                if(avatarFileName != null){
                    // An empty name or "no_avatar.png", compared ignoring case, shows the built-in
                    // placeholder image.
                    if(avatarFileName.length() == 0 || avatarFileName.equalsIgnoreCase("no_avatar.png")){ // NO AVATAR
                        avatarFilePath = "";
                        ibAVATAR.setImageResource(R.drawable.no_avatar);
                    }else{
                        avatarFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
                        final File avatar_file = new File(avatarFilePath,avatarFileName);
                        // Canonical-path check keeps the avatar inside Downloads; a name such as
                        // "../a.png" resolves outside it and falls back to the placeholder.
                        if(!isInsideFolder(new File(avatarFilePath), avatar_file)){
                            ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - avatar name outside folder " + avatarFileName, null);
                            avatarFilePath = "";
                            ibAVATAR.setImageResource(R.drawable.no_avatar);
                        }else if(avatar_file.exists()){
                            ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - loading avatar " + avatarFileName, null);
                            // A file already on disk is decoded at once, with 640 by 640 passed as
                            // the requested size, and its name and folder are stored in PREFS.
                            Bitmap avatar = ActivityMain.runFunction.decodeSampledBitmapFromResource(avatarFilePath + "/" + avatarFileName, 640, 640);
                            ibAVATAR.setImageBitmap(avatar);
                            ibAVATAR.invalidate();
                            ActivityMain.PREFS.edit().putString("avatar", avatarFileName).commit();
                            ActivityMain.PREFS.edit().putString("avatar_path", avatarFilePath).commit();
                        }else{
                            // A missing file is downloaded on a separate thread because network
                            // access cannot run on the UI thread; the view update is posted back
                            // afterwards.
                            Thread thread = new Thread(new Runnable(){
                                @Override
                                public void run(){
                                    try{
                                        // The image is requested from the server base URL with the
                                        // file name appended as the "img" query value.
                                        URL avatar_url = new URL(ActivityMain.URL + "/image/?img=" + avatarFileName);
                                        ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - downloading avatar from " + avatar_url.toString(), null);
                                        InputStream input_url = avatar_url.openStream();    
                                        ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - writing avatar to " + avatarFilePath + "/" + avatarFileName, null);
                                        OutputStream output_url = new FileOutputStream(avatar_file);
                                        byte[] buffer = new byte[1024];
                                        int bytesRead = 0;
                                        // read returns -1 at end of stream; a 2500-byte image is
                                        // copied as 1024, 1024 and 452 bytes.
                                        while((bytesRead = input_url.read(buffer, 0, buffer.length)) >= 0){
                                            output_url.write(buffer, 0, bytesRead);
                                            }
                                        input_url.close();
                                        output_url.close();
                                        // The bitmap is decoded only after both streams are
                                        // closed, so the file on disk is complete.
                                        context.runOnUiThread(new Runnable(){
                                            @Override
                                            public void run(){
                                                Bitmap avatar = ActivityMain.runFunction.decodeSampledBitmapFromResource(avatarFilePath + "/" + avatarFileName, 640, 640);
                                                ibAVATAR.setImageBitmap(avatar);
                                                ibAVATAR.invalidate();
                                                ActivityMain.PREFS.edit().putString("avatar", avatarFileName).commit();
                                                ActivityMain.PREFS.edit().putString("avatar_path", avatarFilePath).commit();
                                            }
                                        });
                                    }catch(IOException e){
                                        ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - IOException - " + e.getClass().getName(), e);
                                        // A partly written file would count as downloaded on the next run.
                                        avatar_file.delete();
                                    }
                                }
                            });
                            thread.start();
                        }
                    }
                }
                // DRIVER NAME
                TextView txtName = (TextView) ActivityMain.viewProfilo.findViewById(R.id.txtProfileName);
                // String concatenation turns a missing name or surname into the text "null".
                txtName.setText(JSON_MAP.mapCONTENT.get("nome") + " " + JSON_MAP.mapCONTENT.get("cognome"));
                // DRIVER LICENSE
                TextView txtLicense = (TextView) ActivityMain.viewProfilo.findViewById(R.id.txtProfileLicense);
                txtLicense.setText(JSON_MAP.mapCONTENT.get("numero_licenza"));
                // DRIVER MAIL
                TextView txtMail = (TextView) ActivityMain.viewProfilo.findViewById(R.id.txtProfileMail);
                txtMail.setText(JSON_MAP.mapCONTENT.get("e_mail"));
                // DRIVER PHONE
                TextView txtPhone = (TextView) ActivityMain.viewProfilo.findViewById(R.id.txtProfilePhone);
                txtPhone.setText(JSON_MAP.mapCONTENT.get("telefono"));
                // DRIVER BIRT-DATE
                TextView txtBirthDate = (TextView) ActivityMain.viewProfilo.findViewById(R.id.txtProfileBirthDate);
                txtBirthDate.setText(JSON_MAP.mapCONTENT.get("date_of_birth"));
                // TAXI PLATE
                TextView txtTaxiPlate = (TextView) ActivityMain.viewProfilo.findViewById(R.id.txtProfileTaxiPlate);
                txtTaxiPlate.setText(JSON_MAP.mapCONTENT.get("targa"));
                // PHONE VISIBLE
                TextView txtPhoneVisible = (TextView) ActivityMain.viewProfilo.findViewById(R.id.txtProfilePhoneVisible);
                // These flag fields call contentEquals on the value, so a missing key throws
                // NullPointerException; the catch logs it and the fields after it are left unset.
                txtPhoneVisible.setText(JSON_MAP.mapCONTENT.get("telefono_visibile").contentEquals("1")?YES:NO);
                // TAXI WAGON
                TextView txtTaxiWagon = (TextView) ActivityMain.viewProfilo.findViewById(R.id.txtProfileTaxiWagon);
                txtTaxiWagon.setText(JSON_MAP.mapCONTENT.get("station_wagon").contentEquals("1")?YES:NO);
                // TAXI DISABLE
                TextView txtTaxiDisable = (TextView) ActivityMain.viewProfilo.findViewById(R.id.txtProfileTaxiDisable);
                txtTaxiDisable.setText(JSON_MAP.mapCONTENT.get("trasporto_disabili").contentEquals("1")?YES:NO);
                // TAXI ANIMALS
                TextView txtTaxiAnimals = (TextView) ActivityMain.viewProfilo.findViewById(R.id.txtProfileTaxiAnimals);
                txtTaxiAnimals.setText(JSON_MAP.mapCONTENT.get("trasporto_animali").contentEquals("1")?YES:NO);
                // TAXI AIR
                TextView txtTaxiAir = (TextView) ActivityMain.viewProfilo.findViewById(R.id.txtProfileTaxiAir);
                txtTaxiAir.setText(JSON_MAP.mapCONTENT.get("aria_condizionata").contentEquals("1")?YES:NO);
                // TAXI WIFI
                TextView txtTaxiWifi = (TextView) ActivityMain.viewProfilo.findViewById(R.id.txtProfileTaxiWifi);
                txtTaxiWifi.setText(JSON_MAP.mapCONTENT.get("wifi").contentEquals("1")?YES:NO);
                // TAXI ECOLOGICAL
                TextView txtTaxiEcological = (TextView) ActivityMain.viewProfilo.findViewById(R.id.txtProfileTaxiEcological);
                // A reply without "ecologico" shows NO.
                txtTaxiEcological.setText("1".equals(JSON_MAP.mapCONTENT.get("ecologico"))?YES:NO);
                // DRIVER GENDER
                TextView txtGender = (TextView) ActivityMain.viewProfilo.findViewById(R.id.txtProfileGender);
                txtGender.setText(JSON_MAP.mapCONTENT.get("sesso"));
                // NUMBER OF SEATS
                TextView txtTaxiSeats = (TextView) ActivityMain.viewProfilo.findViewById(R.id.txtProfileTaxiSeats);
                txtTaxiSeats.setText(JSON_MAP.mapCONTENT.get("numero_posti"));
                // TAXI MAKE
                TextView txtTaxiMake = (TextView) ActivityMain.viewProfilo.findViewById(R.id.txtProfileTaxiMake);
                txtTaxiMake.setText(JSON_MAP.mapCONTENT.get("marca"));
                // TAXI MODEL
                TextView txtTaxiModel = (TextView) ActivityMain.viewProfilo.findViewById(R.id.txtProfileTaxiModel);
                txtTaxiModel.setText(JSON_MAP.mapCONTENT.get("modello"));
                // LANGUAGES LIST 
                String listValue = "";
                TextView txtLanguages = (TextView) ActivityMain.viewProfilo.findViewById(R.id.txtProfileLanguages);
                // The list value is turned into its string form, and only the number of entries is
                // shown, not the entries.
                listValue = JSON_MAP.mapCONTENT.get("lingue_parlate").toString();
                if(listValue != null){
                    // The count is the number of comma-separated pieces; for example, a string
                    // with three commas gives 4, and an empty list "[]" gives 0.
                    String[] items = listValue.equals("[]") ? new String[0] : listValue.split(",");
                    // getQuantityString picks the plural form that matches the count, for example
                    // "4 " followed by the form for four.
                    txtLanguages.setText(String.valueOf(items.length) + " " + this.context.getResources().getQuantityString(R.plurals.selected_values, items.length));
                }
                // PAYMENTS LIST 
                TextView txtTaxiPayments = (TextView) ActivityMain.viewProfilo.findViewById(R.id.txtProfileTaxiPayments);
                listValue = JSON_MAP.mapCONTENT.get("tipologia_pagamento").toString();
                if(listValue != null){
                    // Same counting rule as the languages list, applied to the payment types.
                    String[] items = listValue.equals("[]") ? new String[0] : listValue.split(",");
                    txtTaxiPayments.setText(String.valueOf(items.length) + " " + this.context.getResources().getQuantityString(R.plurals.selected_values, items.length));
                }
              }else{ ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - JSON_MAP.mapCONTENT is NULL!", null); }
              }else{
                // -3 hands control to onSessionExpired; no error dialog is shown for it.
                if(CODE==-3){
                  // SESSION EXPIRED
                  ActivityMain.runFunction.onSessionExpired();
                } else{
                  ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - JSON ERROR " + CODE.toString() +" - " + JSON_MAP.mapHEADER.get("code_error"), null);
                  // Any other code shows an error dialog with the code and the server's
                  // "code_error", for example "2 - " followed by that text.
                  ActivityMain.runFunction.showDialog(this.context.getString(R.string.form_error_text), CODE.toString() +" - " + JSON_MAP.mapHEADER.get("code_error"), "OK", "");
                }
              }
              // CLOSE PROGRESSDIALOG
              ActivityMain.runFunction.logDebug(TAG, "onPostExecute - runnableDialog CANCEL", null);
              // Both success and error codes cancel the pending timeout and close the dialog here.
              if(handlerDialog!=null && runnableDialog!=null){handlerDialog.removeCallbacks(runnableDialog);}
              ActivityMain.runFunction.closeProgressDialog(TAG, "onTaskComplete", progressDialogProfilo);
          }
        }
    }catch(NullPointerException np){ ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - NullPointerException - " + np.getClass().getName(), np);
    }catch(Exception e){ ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - Exception - " + e.getClass().getName(), e); }
    ActivityMain.runFunction.logDebug(TAG, "onTaskComplete - END", null);
    }

    /**
     * Both paths are made canonical, which resolves ".." and symbolic links, then compared by
     * prefix. The separator is appended so that a sibling such as "/sdcard/Download2/x" does not
     * match "/sdcard/Download". If the paths cannot be resolved, an IOException is thrown and the
     * method returns false.
     */
    private static boolean isInsideFolder(File base, File file){
        try{
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        }catch(IOException e){
            return false;
        }
    }

}
