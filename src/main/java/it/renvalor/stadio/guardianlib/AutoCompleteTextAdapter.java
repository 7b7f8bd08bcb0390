/*
 * An array adapter whose filter matches items case-insensitively against the typed text, either at
 * the start of the item's toString or at the start of any space-separated word in it. Matching
 * runs over a private copy of the items made in the constructor, and publishResults replaces the
 * adapter's shown items with the matches.
 */
package it.renvalor.stadio.guardianlib;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteTextAdapter<T> extends ArrayAdapter<T> {
  private Filter mFilter = new Filter() {
      @Override
      protected void publishResults(CharSequence constraint, Filter.FilterResults filterResults) {
        AutoCompleteTextAdapter.this.clear();
        if (filterResults != null && filterResults.count > 0) {
          AutoCompleteTextAdapter.this.addAll((List<T>)filterResults.values);
          AutoCompleteTextAdapter.this.notifyDataSetChanged();
        } else {
          // No matches, including an empty item list, leaves the shown items cleared and
          // invalidates the data set.
          AutoCompleteTextAdapter.this.notifyDataSetInvalidated();
        } 
      }
      
      @Override
      protected Filter.FilterResults performFiltering(CharSequence constraint) {
        Filter.FilterResults filterResults = new Filter.FilterResults();
        // Null or empty text matches everything and hands back the full copy.
        if (constraint != null && constraint.length() != 0) {
          String prefix = constraint.toString().toLowerCase();
          int size = AutoCompleteTextAdapter.this.mObjects.size();
          ArrayList<T> arrayList = new ArrayList<>();
          for (int index = 0; index < size; index++) {
            T object = AutoCompleteTextAdapter.this.mObjects.get(index);
            String str = object.toString().toLowerCase();
            if (str.startsWith(prefix)) {
              arrayList.add(object);
              continue;
            } 
            // otherwise match any word of the item that starts with the typed text
            for (String word : str.split(" ")) {
              if (word.startsWith(prefix)) {
                arrayList.add(object);
                break;
              } 
            } 
          } 
          filterResults.values = arrayList;
          filterResults.count = arrayList.size();
        } else {
          filterResults.values = AutoCompleteTextAdapter.this.mObjects;
          filterResults.count = AutoCompleteTextAdapter.this.mObjects.size();
        } 
        return filterResults;
      }
    };
  
  private List<T> mObjects;
  
  public AutoCompleteTextAdapter(Context context, int resource, List<T> objects) {
    super(context, resource, objects);
    // A separate copy: clear() and addAll() in publishResults change only the list the adapter
    // shows, so later filtering still sees every item.
    this.mObjects = new ArrayList<>(objects);
  }
  
  @Override
  public Filter getFilter() {
    return this.mFilter;
  }
}
