/*
 * Shows a checklist of items stored in the LIST table, one category at a time, and lets the user
 * switch the category or add a new item to any category. fillData rebuilds the shared products
 * list for a zero-based category index. The BagAdapter holds that same list, so every reload must
 * be followed by notifyDataSetChanged. Both the category picker and the add dialog follow the same
 * sequence: set pos, call fillData, notify the adapter, then update the header label. onCreate
 * opens the database before the first fillData call, because the query depends on it.
 */
package com.sellevan.pregnancy.more;

import com.sellevan.pregnancy.other.ToolbarHelper;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sellevan.pregnancy.DB;
import com.sellevan.pregnancy.R;
import com.sellevan.pregnancy.products.ProductBag;

import java.util.ArrayList;

public class HospitalBag extends AppCompatActivity {

	public SQLiteDatabase db;
	public DB database;
	public ListView lvMain;
	public Toolbar toolbar;
	/**
	 * Shared with BagAdapter, so it is cleared and refilled in place and must never be replaced
	 * with a new list.
	 */
	public ArrayList<ProductBag> products = new ArrayList<ProductBag>();


	public BagAdapter bagAdapter;

	/**
	 * Category labels in the order of their stored KAT values, so index i corresponds to KAT i+1.
	 */
	public String[] kats;
	
	/**
	 * pos is the category currently on screen, and pos2 is the category chosen inside the add
	 * dialog.
	 */
	public int pos = 0;
	public int pos2 = 0;

	public ArrayList<Integer> arr_ch = new ArrayList<Integer>();

	/**
	 * Selects rows with KAT = pos+1 (for example, pos 2 queries "KAT=3"), ordered by SEL and then
	 * NAME. Unchecked rows (0) therefore come first and checked rows (1) last, each group sorted
	 * alphabetically. Columns are read by position: 0 is the id, 1 the name, 2 SEL, and the fourth
	 * column goes to ProductBag as an int.
	 */
	public void fillData(int pos) {
		products.clear();
		Cursor cursor = db.query("LIST", null, "KAT=" + (pos + 1), null, null, null, "SEL, NAME");

		int j = 0;
		if (cursor.moveToFirst()) {

			do {

				arr_ch.add(j, cursor.getInt(2));

				Boolean sel;
				// Only SEL 1 counts as checked; any other value is shown as unchecked.
				if (cursor.getInt(2) == 1)
					sel = true;
				else
					sel = false;

				products.add(new ProductBag(cursor.getInt(0), cursor.getString(1), sel, cursor.getInt(3)));

				j++;

			} while (cursor.moveToNext());
		}
		cursor.close();

		// The empty-state text is shown only when the chosen category has no rows.
		if (products.size() > 0) {

			((TextView) findViewById(R.id.nodata)).setVisibility(View.GONE);

		} else {

			((TextView) findViewById(R.id.nodata)).setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bag);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		ToolbarHelper.setupToolbar(this, toolbar, true, false, R.drawable.ic_arrow_back_white_24dp);
		toolbar.setTitle(getString(R.string.bag));

		kats = new String[]{getString(R.string.kat1),
				getString(R.string.kat2),
				getString(R.string.kat3),
				getString(R.string.kat4)
		};

		((TextView) findViewById(R.id.t_ll)).setText(kats[0]);

		((LinearLayout) findViewById(R.id.ll)).getBackground().setColorFilter(ContextCompat.getColor(this, R.color.md_grey_400), PorterDuff.Mode.MULTIPLY);
		((LinearLayout) findViewById(R.id.ll)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {


				AlertDialog.Builder builder = new AlertDialog.Builder(HospitalBag.this);

				builder.setItems(kats, new DialogInterface.OnClickListener() {

					public void onClick(final DialogInterface dialog, final int which) {

						((TextView) findViewById(R.id.t_ll)).setText(kats[which]);
						// pos must be set before fillData, because the add dialog and the header
						// both read it.
						pos = which;
						fillData(pos);
						bagAdapter.notifyDataSetChanged();
						((TextView) findViewById(R.id.t_ll)).setText(kats[pos]);
					}
				});
				builder.setTitle(getString(R.string.sel_cat));
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});

		// The database must be open before fillData(0) runs its query.
		database = new DB(this);
		db = database.getWritableDatabase();

		// The first category is loaded before the adapter is built, so the list is already filled
		// when it is attached.
		fillData(0);

		bagAdapter = new BagAdapter(this, products, this);
		lvMain = (ListView) findViewById(R.id.lvApp4);
		lvMain.setAdapter(bagAdapter);

		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				final View root = LayoutInflater.from(HospitalBag.this).inflate(R.layout.add_bag, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(HospitalBag.this);

				builder.setView(root);

				final EditText edn = (EditText) root.findViewById(R.id.name);

				// Reset on every opening of the dialog so the stored category matches the kats[0]
				// label shown in it.
				pos2 = 0;
				((TextView) root.findViewById(R.id.title)).setText(kats[0]);

				((LinearLayout) root.findViewById(R.id.ll_sel)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						AlertDialog.Builder builder = new AlertDialog.Builder(HospitalBag.this);

						// pos2 is preselected; tapping an entry closes the chooser immediately and
						// updates only the dialog's label, not the main screen.
						builder.setSingleChoiceItems(kats, pos2, new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int which) {
								dialog.dismiss();
								pos2 = which;
								((TextView) root.findViewById(R.id.title)).setText(kats[pos2]);

							}
						});
						builder.setTitle(getString(R.string.sel_cat));
						builder.show();

					}
				});

				builder.setTitle(getResources().getString(R.string.add));
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// Blank or whitespace-only names are ignored without any message, but a
						// valid name is stored untrimmed.
						if (edn.getText().toString().trim().length() > 0) {

							ContentValues cv = new ContentValues();
							cv.put("NAME", edn.getText().toString());
							// New items always start unchecked, in category pos2+1.
							cv.put("SEL", 0);
							cv.put("KAT", pos2 + 1);

							db.insert("LIST", null, cv);

							// Switches the main list to the category that received the item so the
							// new row is visible.
							pos = pos2;
							fillData(pos);
							bagAdapter.notifyDataSetChanged();
							((TextView) findViewById(R.id.t_ll)).setText(kats[pos]);
						}
					}
				});

				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
				
					}
				});

				builder.show();

			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The back arrow closes the screen; the method returns true for every item, handled or
			// not.
			case android.R.id.home:
				finish();
				break;
		}
		return true;
	}
}
