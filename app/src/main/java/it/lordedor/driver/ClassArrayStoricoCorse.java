package it.lordedor.driver;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the ride history list. Rows are display-only and have no click handling.
 */
public class ClassArrayStoricoCorse extends ArrayAdapter<ClassRowItems> {
    /** The context. */
    private static Context context = null;
    /** The rows. */
    private ArrayList<ClassRowItems> rows = null;
    /** The inflater. */
    private LayoutInflater inflater = null;
    
    /**
     * Instantiates a new array storico corse.
     *
     * @param fromContext the context
     * @param textViewResourceId the text view resource id
     * @param objects the objects
     */
    public ClassArrayStoricoCorse(Context fromContext, int textViewResourceId,
            List <ClassRowItems> objects) {
        super(fromContext, textViewResourceId, objects);
        context = fromContext;
        // The list passed in must be an ArrayList, or the cast throws.
        this.rows = (ArrayList<ClassRowItems>) objects;
        inflater = LayoutInflater.from(context);
    }
    
    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getCount()
     */
    @Override
   	public int getCount() {
    	// A null list shows as empty rather than throwing.
    	if (rows != null) {
    		return rows.size();
    	} else {
    		return 0;
    	}
   	}
   	 
   	/* (non-Javadoc)
   	 * @see android.widget.ArrayAdapter#getItem(int)
   	 */
   	public ClassRowItems getItem(int position) {
   		// Not null-guarded. Only called for positions that getCount allows.
   		return rows.get(position);
   	}
   	 
   	/* (non-Javadoc)
   	 * @see android.widget.ArrayAdapter#getItemId(int)
   	 */
   	public long getItemId(int position) {
   		return position;
   	}
   	
   	public class ViewRow {
   		// Define a variabile per ogni valore della riga della listview
   		TextView txtCorsaData;
   		TextView txtCorsaPartenza;
    	TextView txtCorsaDistanza;
    	TextView txtCorsaDurata;
   	}
   	
	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(int position, View listView, ViewGroup parent) {
		try {
			ViewRow viewrow = null;
			// Inflates a new row on every call and ignores the recycled view, so the tag set below
			// is never read here.
			listView= inflater.inflate(R.layout.listrow_storico_corse, null);
			// Imposta le variabili della ViewRow
			viewrow = new ViewRow();
			viewrow.txtCorsaData = (TextView) listView.findViewById(R.id.txtCorsaData);
			viewrow.txtCorsaPartenza = (TextView) listView.findViewById(R.id.txtCorsaPartenza);
	    	viewrow.txtCorsaDistanza = (TextView) listView.findViewById(R.id.txtCorsaDistanza);
	    	viewrow.txtCorsaDurata = (TextView) listView.findViewById(R.id.txtCorsaDurata);
	    	// Set values
	    	viewrow.txtCorsaData.setText(rows.get(position).txtCorsaData);
	    	viewrow.txtCorsaPartenza.setText(rows.get(position).txtCorsaPartenza);
	    	viewrow.txtCorsaDistanza.setText(rows.get(position).txtCorsaDistanza);
	    	viewrow.txtCorsaDurata.setText(rows.get(position).txtCorsaDurata);
	    	// Set ViewRow
	    	listView.setTag(viewrow);
		} catch (Exception e) {
    		ActivityMain.runFunction.logDebug("ClassArrayStoricoCorse", "getView - Exception: "+e.getClass().getName(), e);
		}
		return listView;
	}
}
