/*
 * ArrayAdapter that shows each number string of a draw in its own grid cell, setting it on the
 * idBoule text view of the given layout. Count, items and ids come from the numero field, so
 * setList swaps the shown data.
 */
package keno.pack;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ResultatAdapter extends ArrayAdapter<String> 
{

	Context context;
	int resource;
	private ArrayList<String> numero;
	
	public ResultatAdapter(Context _context, int _resource, ArrayList<String> _numero) 
	{
		super(_context, _resource, _numero);
		resource = _resource;
		numero = _numero;
		context = _context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// The context is cast to Activity, so the adapter must be built with an activity, as
		// KENOActivity does.
		LayoutInflater layoutInflater = ((Activity)context).getLayoutInflater();
		// A new cell is inflated on every call; convertView is not used.
		View view = layoutInflater.inflate(resource, parent, false);	
		String numTirage = numero.get(position);
		((TextView)view.findViewById(R.id.idBoule)).setText(numTirage);
		return view;
	}
	
	public ArrayList<String> getList(){ return numero; }
	
	public void setList(ArrayList<String> _numero)
	{
		// Only this field is replaced; getCount and getItem read it, so the grid shows the new
		// list after notifyDataSetChanged.
		this.numero = _numero;
		notifyDataSetChanged();		
	}
	
	@Override
	public int getCount() { return numero.size(); }
	
	@Override
	public String getItem(int position) { return numero.get(position); }
	
	@Override
	public long getItemId(int position) { return position; }
}
