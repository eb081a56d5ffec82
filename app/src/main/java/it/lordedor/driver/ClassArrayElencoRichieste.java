/*
 * Feeds the list of open ride requests: each row shows id, passengers, address, time and distance,
 * and a tap on its button claims that request. Rows are inflated once and reused through a ViewRow
 * holder stored in the view's tag. The click handler copies the chosen request from
 * ActivityMain.jsarRICHIESTE at the same position, so that array and the rows list must share
 * order and length. It then locks the list, marks the driver busy and starts a ClassAcceptCall
 * with "1", while ActivityMain.isAcceptCall stops a second claim until it is reset.
 */
package it.lordedor.driver;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassArrayElencoRichieste extends ArrayAdapter<ClassRowItems> {
    /** The context. */
    private static Context context = null;
    /** The rows. */
    private ArrayList<ClassRowItems> rows = null;
    /** The inflater. */
    private LayoutInflater inflater = null;
    
    /**
     * Instantiates a new array elenco richieste.
     *
     * @param fromContext the context
     * @param textViewResourceId the text view resource id
     * @param objects the objects
     */
    public ClassArrayElencoRichieste(Context fromContext, int textViewResourceId,
            List <ClassRowItems> objects) {
        super(fromContext, textViewResourceId, objects);
        context = fromContext;
        // The cast requires the caller to pass an ArrayList; the adapter then reads from this same
        // list, not a copy.
        this.rows = (ArrayList<ClassRowItems>) objects;
        inflater = LayoutInflater.from(context);
    }
    
    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getCount()
     */
    @Override
   	public int getCount() {
   		return rows.size();
   	}
   	 
   	/* (non-Javadoc)
   	 * @see android.widget.ArrayAdapter#getItem(int)
   	 */
   	public ClassRowItems getItem(int position) {
   		return rows.get(position);
   	}
   	 
   	/* (non-Javadoc)
   	 * @see android.widget.ArrayAdapter#getItemId(int)
   	 */
   	public long getItemId(int position) {
   		// The row id is just the position, so ids are not stable when the list changes.
   		return position;
   	}
   	
   	/**
   	 * Holds the row's text views so that reused rows skip the findViewById lookups.
   	 */
   	public class ViewRow {
   		// Define a variabile per ogni valore della riga della listview
        TextView txtCorsaID;
        TextView txtCorsaPasseggeri;
        TextView txtCorsaIndirizzo;
        TextView txtCorsaTempo;
        TextView txtCorsaDistanza;
   	}
   	
	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(final int position, View listView, ViewGroup parent) {
		try {
			ViewRow viewrow = null;
			// A new row is inflated only when the list offers no recycled view; otherwise the
			// holder comes from the tag set below.
			if (listView == null) {
				listView= inflater.inflate(R.layout.listrow_elenco_richieste, null);
				// Imposta le variabili della ViewRow
				viewrow = new ViewRow();
				viewrow.txtCorsaID = (TextView) listView.findViewById(R.id.txtCorsaID);
				viewrow.txtCorsaPasseggeri = (TextView) listView.findViewById(R.id.txtCorsaPasseggeri);
				viewrow.txtCorsaIndirizzo = (TextView) listView.findViewById(R.id.txtCorsaIndirizzo);
				viewrow.txtCorsaTempo = (TextView) listView.findViewById(R.id.txtCorsaTempo);
				viewrow.txtCorsaDistanza = (TextView) listView.findViewById(R.id.txtCorsaDistanza);
				// Set ViewRow
				listView.setTag(viewrow);
			} else {
				// Get ViewRow
				viewrow = (ViewRow) listView.getTag();
			}
			// Set values
			viewrow.txtCorsaID.setText(rows.get(position).txtCorsaID);
			viewrow.txtCorsaPasseggeri.setText(rows.get(position).txtCorsaPasseggeri);
			viewrow.txtCorsaIndirizzo.setText(rows.get(position).txtCorsaIndirizzo);
			viewrow.txtCorsaTempo.setText(rows.get(position).txtCorsaTempo);
			viewrow.txtCorsaDistanza.setText(rows.get(position).txtCorsaDistanza);
			// Set event onClick
	        ImageView ivButton = (ImageView) listView.findViewById(R.id.ivCorsaButton);
	        // The listener is set again on every call so that a reused row captures the current
	        // position rather than the one it was first built for.
	        ivButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	             public void onClick(View v) {
	            	// The isAcceptCall flag ignores further taps until it is reset, for example by
	            	// ClassAcceptCall when it is cancelled.
	            	if (ActivityMain.isAcceptCall == false) {
	            		ActivityMain.isAcceptCall = true;
			             try {
			            	 ActivityMain.notificationManager.cancel(0);
			            	 // This assumes that the button's grandparent in the row layout is the
			            	 // ListView; the stored list is disabled here and re-enabled on
			            	 // cancellation.
			            	 ActivityMain.lvRichieste = (ListView) v.getParent().getParent();
			            	 ActivityMain.lvRichieste.setEnabled(false);
			             	ActivityMain.TAXI_STATUS = "BUSY";
			            	// The row position indexes jsarRICHIESTE directly; the parsed id and
			            	// pickup address feed the request and the success dialog in
			            	// ClassAcceptCall.
			            	ActivityMain.JSON_CORSA = ActivityMain.jsarRICHIESTE.get(position).toString();
			            	ActivityMain.PREFS.edit().putString("json_corsa", ActivityMain.JSON_CORSA).commit();
			 	    		ActivityMain.jsonCLIENTE = new JSONObject(ActivityMain.JSON_CORSA);
			 	    		ActivityMain.ID_CORSA = Integer.parseInt(ActivityMain.jsonCLIENTE.getString("id"));
			 	    		ActivityMain.INDIRIZZO_CORSA = ActivityMain.jsonCLIENTE.getString("partenza_indirizzo");
			 	    		ActivityMain.runFunction.logDebug(ActivityMain.TAG, "ivCorsaButton.onClick - TAXI STATUS = "+ActivityMain.TAXI_STATUS, null);
			             } catch (JSONException e) {
			     			ActivityMain.runFunction.logDebug(ActivityMain.TAG, "ivCorsaButton.onClick - JSONException: "+e.getClass().getName(), e);
			             }
			        	 
			        	 ActivityMain.handlerCloseMappa();
			        	 // Accetta corsa
			        	 ActivityMain.classAcceptCall = new ClassAcceptCall((Activity) context);
			        	 // "1" selects the accept request in ClassAcceptCall.doInBackground.
			        	 ActivityMain.classAcceptCall.execute(new String[] { "1" });
		            }
	             }
	        });
		} catch (Exception e) {
    		ActivityMain.runFunction.logDebug("LordeDor - ClassArrayElencoRichieste", "getView - Exception: "+e.getClass().getName(), e);
		}
		// If an exception occurs, the view is still returned, which may be null or only partly
		// filled.
		return listView;
	}
}
