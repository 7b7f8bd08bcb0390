/*
 * Lets the user pick a target id and returns it to the calling activity as a RESULT_OK extra. It
 * instead returns RESULT_NEED_REFRESH when a reload is requested by pull-to-refresh or by the
 * refresh menu item. onCreate builds an array of Target rows from the application's target pool,
 * limited to the allowed ids when the pool has any. It sorts the rows with recently used ids first
 * and feeds them both to a RecyclerView adapter and to an autocomplete search field. Every
 * accepted pick, whether a row tap, a dropdown choice or a typed id, goes through
 * updateLastUsedTargets, which keeps a short most-recent-first list in shared preferences that the
 * next onCreate uses for ordering and marking.
 */
package it.renvalor.stadio.ghs.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.renvalor.stadio.ghs.Constants;
import it.renvalor.stadio.ghs.GuardianApplication;
import it.renvalor.stadio.ghs.R;
import it.renvalor.stadio.ghs.data.VMReader;
import it.renvalor.stadio.ghs.data.VMTarget;
import it.renvalor.stadio.ghs.data.VMTargetPool;
import it.renvalor.stadio.guardianlib.StringUtils;
import it.renvalor.stadio.guardianlib.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VMTargetSelector extends AppCompatActivity {
	private SharedPreferences mSharedPreferences;
	private SwipeRefreshLayout mSwipeRefreshLayout;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vm_gate_selector);

		GuardianApplication app=(GuardianApplication)getApplication();
		VMTargetPool targetPool=app.getVMTargetPool();
		app.getVMTargetRequestCache();

		AutoCompleteTextView txtSearch=findViewById(R.id.text_search_target);
		RecyclerView lstTargets=findViewById(R.id.list_target);
		final TargetAdapter lstTargetsAdapter=new TargetAdapter();

		mSharedPreferences=PreferenceManager.getDefaultSharedPreferences(VMTargetSelector.this);
		mSwipeRefreshLayout=findViewById(R.id.swipe_list_target);
		if (targetPool.hasAllowedTargets()) {
			// Preload list with allowed target ids
			List<Integer> targetIds=targetPool.allowedTargets();
			// An allowed id with no entry in the pool still gets a row built from the id alone,
			// with a null description, so its text is just the bare number.
			lstTargetsAdapter.mTargets=new Target[targetIds.size()];
			for (int i=0, n=targetIds.size(); i<n; i++) {
				VMTarget target=targetPool.get(targetIds.get(i));
				if (target == null) {
					lstTargetsAdapter.mTargets[i]=new Target(targetIds.get(i));
				} else {
					lstTargetsAdapter.mTargets[i]=new Target(target);
				}
			}
		} else {
			// Preload list with all available ids
			lstTargetsAdapter.mTargets=new Target[targetPool.size()];
			for (int i=0, n=targetPool.size(); i<n; i++) {
				VMTarget target=targetPool.getAtIndex(i);
				lstTargetsAdapter.mTargets[i]=new Target(target);
			}
		}

		// Must be assigned before the adapter creates its view holders, since each holder copies
		// this listener once in onCreateViewHolder and onClick calls it directly.
		lstTargetsAdapter.mOnTargetClickListener=(targetId) -> {                   // Add click listener
			setResult(Activity.RESULT_OK, new Intent().putExtra(Constants.EXTRA_VM_TARGET_ID, targetId));
			updateLastUsedTargets(targetId);
			finish();
		};

		lstTargets.setLayoutManager(new LinearLayoutManager(this));
		lstTargets.setAdapter(lstTargetsAdapter);

		// The preference holds ids joined with ";" by updateLastUsedTargets, most recent first.
		final int[] lastUsedIds=Utility.extractInts(mSharedPreferences.getString("pref_vm_last_used_target_ids", ""));
		// Marked here, not in the comparator, as a single target is never compared
		for (Target target : lstTargetsAdapter.mTargets) {
			target.mPreferred=Utility.indexOf(lastUsedIds, target.mId) >= 0;
		}
		// Last used targets come first, in usage order; the others follow ordered by id
		Arrays.sort(lstTargetsAdapter.mTargets, (o1, o2) -> {
			// The sort key is the id's position in the last-used list (0 to 4), or the id plus
			// 10000 for the rest, so recent ids sort ahead of the others. Example: last used 42
			// then 7, with targets 3, 7 and 42, give keys 10003, 1 and 0, and the order 42, 7, 3.
			int pid1=Utility.indexOf(lastUsedIds, o1.mId);
			int pid2=Utility.indexOf(lastUsedIds, o2.mId);
			if (pid1 < 0) {
				pid1=o1.mId + 10000;
			}
			if (pid2 < 0) {
				pid2=o2.mId + 10000;
			}
			return pid1 - pid2;
		});

		// This is a fixed-size view over the sorted array, and the filter always searches this
		// full list. The autocomplete adapter gets its own ArrayList copy because its clear() and
		// addAll() in publishResults would throw on a fixed-size list.
		final List<Target> targets=Arrays.asList(lstTargetsAdapter.mTargets);
		ArrayAdapter<Target> autocompleteAdapter=new ArrayAdapter<Target>(this,
																		  android.R.layout.simple_list_item_1,
																		  new ArrayList<>(targets)) {

			private Filter mFilter=new Filter() {
				@Override protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results=new FilterResults();
					// Matches by prefix on the decimal id only, not on the "[id] descr" text shown
					// in the dropdown: typing "12" keeps ids 12, 120 and 1234 but not 312.
					if (constraint != null && constraint.length() != 0) {
						constraint=constraint.toString().toLowerCase();
						final int n=targets.size();
						final ArrayList<Target> matches=new ArrayList<>();
						for (int i=0; i < n; i++) {
							Target target=targets.get(i);
							String idText=Integer.toString(target.mId);
							if (idText.startsWith(constraint.toString())) {
								matches.add(target);
							} else {
								String[] words=idText.split(" ");
								for (String word : words) {
									if (word.startsWith(constraint.toString())) {
										matches.add(target);
										break;
									}
								}
							}
						}
						results.values=matches;
						results.count=matches.size();
					} else {
						// A null or empty constraint shows every target again.
						results.values=targets;
						results.count=targets.size();
					}
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override protected void publishResults(CharSequence constraint, FilterResults results) {
					clear();
					// With no match, the adapter is left empty and its views are invalidated.
					if (results != null && results.count > 0) {
						List<Target> resList=(List<Target>)results.values;
						addAll(resList);
						notifyDataSetChanged();
					} else notifyDataSetInvalidated();
				}
			};

			@Override public android.widget.Filter getFilter() {
				return mFilter;
			}
		};

		txtSearch.setAdapter(autocompleteAdapter);
		txtSearch.setOnEditorActionListener((v, id, event) -> {
			if (id == EditorInfo.IME_ACTION_DONE) {
				// Text that is not a number parses to -1 and is ignored. When the pool has no
				// allowed list, a typed id is accepted even if it is not in the pool at all;
				// otherwise it is accepted only if allowed.
				int targetId=Utility.parseInt(txtSearch.getText().toString(), -1);
				if (targetId >= 0 && (!targetPool.hasAllowedTargets() || targetPool.isTargetAllowed(targetId))) {
					setResult(Activity.RESULT_OK, new Intent().putExtra(Constants.EXTRA_VM_TARGET_ID, targetId));
					updateLastUsedTargets(targetId);
					finish();
				}
				// DONE is consumed even when the id is rejected, so the activity stays open with
				// the typed text unchanged.
				return true;
			}

			return false;
		});

		txtSearch.setOnItemClickListener((parent, view, position, id) -> {
			int targetId=((Target)parent.getItemAtPosition(position)).mId;
			// Uses the same acceptance rule as the typed-id path.
			if (targetPool.isTargetAllowed(targetId) || !targetPool.hasAllowedTargets()) {
				setResult(Activity.RESULT_OK, new Intent().putExtra(Constants.EXTRA_VM_TARGET_ID, targetId));
				updateLastUsedTargets(targetId);
				finish();
			}
		});

		mSwipeRefreshLayout.setOnRefreshListener(() -> {
			// Stops the spinner before finishing, since the actual reload is left to the caller.
			mSwipeRefreshLayout.setRefreshing(false);
			setResult(Constants.RESULT_NEED_REFRESH);			// Ask the caller to reload the target list
			finish();
		});

	}

	/**
	 * {@inheritDoc}
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_target_selector, menu);
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id=item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_refresh) {
			setResult(Constants.RESULT_NEED_REFRESH);			// Ask the caller to reload the target list
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Moves targetId to the front of the stored most-recent-first list, adding it if absent and
	 * keeping at most five ids. Index 0 means it is already first, so nothing moves. Example:
	 * stored 1;2;3;4;5 and a pick of 8 give 8;1;2;3;4, while picking 3 from 1;2;3 gives 3;1;2.
	 */
	private void updateLastUsedTargets(int targetId) {
		List<Integer> targetIds=Utility.extractInts(mSharedPreferences.getString("pref_vm_last_used_target_ids", ""), null);
		int index=targetIds.indexOf(targetId);
		if (index > 0) {
			targetIds.remove(index);
			targetIds.add(0, targetId);
		} else if (index < 0) {
			targetIds.add(0, targetId);
		}

		if (targetIds.size() > 5) {
			// subList is a view of the first five entries, which join only reads, so any sixth id
			// is dropped when the list is saved.
			targetIds=targetIds.subList(0, 5);
		}

		mSharedPreferences
						.edit()
						.putString("pref_vm_last_used_target_ids", StringUtils.join(";", targetIds))
						.apply();
	}

	private interface OnTargetClickListener {
		void onTargetClick(int targetId);                    // Callback invoked when target are clicked
	}

	/**
	 * Adapter mapping a {@link Target} to {@link RecyclerView} items
	 */
	private static class TargetAdapter extends RecyclerView.Adapter<TargetAdapter.ViewHolder> {
		/**
		 * Must be filled before the RecyclerView lays out, as getItemCount reads its length
		 * directly.
		 */
		Target[] mTargets;
		OnTargetClickListener mOnTargetClickListener;

		static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			TextView 			mTxtTargetId, mTxtTargetDescr;
			ImageView 			mImgTargetStatus, mImgTargetType;
			/**
			 * Id of the row currently bound, refreshed on each bind so that a recycled holder
			 * reports the right target when clicked.
			 */
			int  				mTargetId;
			OnTargetClickListener mOnTargetClickListener;

			ViewHolder(View itemView) {
				super(itemView);
				itemView.setOnClickListener(this);

				mTxtTargetId=itemView.findViewById(R.id.text_target_id);
				mTxtTargetDescr=itemView.findViewById(R.id.text_target_descr);
				mImgTargetStatus=itemView.findViewById(R.id.img_target_status);
				mImgTargetType=itemView.findViewById(R.id.img_target_type);
			}

			void bind(Target target) {
				mTargetId=target.mId;
				mTxtTargetId.setText(String.format("%s", target.mId));
				mTxtTargetDescr.setText(target.mDescr);
				if (target.mPreferred) {
					mImgTargetStatus.setVisibility(View.VISIBLE);
				} else {
					mImgTargetStatus.setVisibility(View.GONE);
				}
				// Icon by reader type
				switch(target.mType) {
				case VMReader.ReaderType.GUFO:
					mImgTargetType.setImageResource(R.drawable.ic_saxgufo);
					break;
				case VMReader.ReaderType.GUARDIAN:
					mImgTargetType.setImageResource(R.drawable.ic_sguardian);
					break;
				case VMReader.ReaderType.PDA:
					mImgTargetType.setImageResource(R.drawable.ic_spda);
					break;
				default:
					mImgTargetType.setImageDrawable(null);
					break;
				}
			}

			@Override public void onClick(View v) {
				mOnTargetClickListener.onTargetClick(mTargetId);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override public TargetAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view=LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vm_target_selector, parent, false);
			ViewHolder holder=new TargetAdapter.ViewHolder(view);
			holder.mOnTargetClickListener=mOnTargetClickListener;
			return holder;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override public void onBindViewHolder(TargetAdapter.ViewHolder holder, int position) {
			holder.bind(mTargets[position]);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override public int getItemCount() {
			return mTargets.length;
		}
	}

	/**
	 * Row model; mPreferred is set in onCreate for ids found in the last-used list, and bind uses
	 * it to show the status image.
	 */
	private static class Target {
		int				mId;
		String			mDescr;
		int				mType;
		boolean			mPreferred;

		Target(int id) {
			mId=id;
		}

		Target(VMTarget target) {
			mId=target.getId();
			mDescr=target.getDescr();
			mType=target.getReaderType();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override public String toString() {
			// With no description, as for ids missing from the pool, the dropdown shows just the
			// number; otherwise it shows "[id] descr".
			if (StringUtils.isNullOrEmpty(mDescr))
				return Integer.toString(mId);
			else
				return String.format("[%s] %s", mId, mDescr);
		}
	}
}
