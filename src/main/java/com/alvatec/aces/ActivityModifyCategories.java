/*
 * Lets the user choose which shooter categories the current match uses and edit their names and
 * abbreviations. onCreate builds a working list from the match's categories, all checked, and adds
 * unchecked entries for history categories not already present. It sorts that list by name and
 * adds one row per entry under a header row. Row i+1 of listLayout stays matched to entry i of
 * workingWith, and the back key relies on that order to read each row's checkbox and text back
 * into the list. Back then updates the history, writes both history stores and gives the match
 * only the checked entries.
 */
package com.alvatec.aces;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ActivityModifyCategories extends Activity {

    LinearLayout listLayout;
    /**
     * Entries taken from currentMatch.categories are the match's own objects. Edits to them, such
     * as setting checked in onCreate, therefore reach the match before back replaces its list.
     */
    ArrayList<shooterCategory> workingWith;
    /**
     * onCreate replaces this with the history list for the match type, so it refers to the shared
     * MatchMGR list rather than to a separate copy.
     */
    ArrayList<shooterCategory> history = new ArrayList<>();

    @Override
    public void onResume() {
        super.onResume();
        onConfigurationChanged(getResources().getConfiguration());
        MatchMGR.getDeviceCode(getApplicationContext(), (TextView) findViewById(R.id.deviceSyncCode), (TextView) findViewById(R.id.deviceSSID));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modifycats);
        ((MatchMGR) getApplication()).checkIfBootedFromMemory();
        listLayout = (LinearLayout) findViewById(R.id.list);
        findViewById(R.id.textmoreinfo).setVisibility(View.VISIBLE);

        // A copy of the match's list, so history rows added below stay out of
        // currentMatch.categories unless back saves them checked.
        workingWith = new ArrayList<>(MatchMGR.currentMatch.categories);
        for (int i = 0; i < workingWith.size(); i++) {
            workingWith.get(i).checked = true;
        }

        ((TextView) findViewById(R.id.textTitle)).setText("Modify Categories");
        ((TextView) findViewById(R.id.textmoreinfo)).setText("Selecting a checkbox allows that division to be used for the entire match.");

        // Time_Plus uses its own history. Every other match type, not only Time_Plus_Points, falls
        // back to the Time Plus Points history.
        if (MatchMGR.currentMatch.matchtype == Match.matchType.Time_Plus) {
            history = MatchMGR.timePlusCategoryHistory;
        } else {
            history = MatchMGR.timePlusPointsCategoryHistory;
        }
        // add unchecked copies of historical categories not used in this match
        for (int i = 0; i < history.size(); i++) {
            // Membership uses shooterCategory's equals, so a history entry counts as used when it
            // equals one of the match's categories.
            if (!workingWith.contains(history.get(i))) {
                shooterCategory temp = new shooterCategory(history.get(i));
                temp.checked = false;
                workingWith.add(temp);
            }
        }
        Log.d("Aces", "sort");
        // Rows are inflated after this sort, so each row's position follows name order, ignoring
        // case.
        Collections.sort(workingWith, new CatCompare());
        Log.d("Aces", "working with size: " + workingWith.size());

        listLayout.addView(getLayoutInflater().inflate(R.layout.edit_cats_header, null));
        for (int i = 0; i < workingWith.size(); i++) {
            LinearLayout temp = (LinearLayout) getLayoutInflater().inflate(R.layout.edit_cats_item, null);
            final EditText name = (EditText) temp.findViewById(R.id.edit_divisions_name);
            final CheckBox enabled = (CheckBox) temp.findViewById(R.id.edit_divisions_active);
            final EditText abbr = (EditText) temp.findViewById(R.id.edit_divisions_abbr);
            // a division in use by a shooter cannot be unchecked
            enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.d("Aces", "" + isChecked);
                    if (!isChecked) {

                        // A row is checked again if any shooter's category matches the row's name
                        // as currently typed, ignoring case. Renaming a row therefore changes
                        // which shooters block it.
                        for (int i = 0; i < MatchMGR.currentMatch.allShooters().size(); i++) {
                            if (MatchMGR.currentMatch.allShooters().get(i).category.equalsIgnoreCase(name.getText().toString())) {
                                enabled.setChecked(true);
                                Toast.makeText(getApplicationContext(), "One or more shooters is currently using that division.", Toast.LENGTH_SHORT).show();
                                break;
                            }
                        }
                    }
                }
            });
            name.setText(workingWith.get(i).name);
            enabled.setChecked(workingWith.get(i).checked);
            abbr.setText(workingWith.get(i).abbreviation);

            // The watcher needs a final copy of the loop index so that each typed character
            // updates this row's own entry.
            final int index = i;
            abbr.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    workingWith.get(index).abbreviation = abbr.getText().toString();
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            listLayout.addView(temp);
        }

        // The header row is child 0 of listLayout, and its first child is the select-all box.
        // Toggling it sets every row's box, which also runs each row's shooter check, so rows in
        // use stay checked when all are deselected.
        CheckBox allSelection = (CheckBox) ((LinearLayout) listLayout.getChildAt(0)).getChildAt(0);
        allSelection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for (int i = 0; i < workingWith.size(); i++) {
                    CheckBox rowCheck = (CheckBox) ((LinearLayout) listLayout.getChildAt(i + 1)).getChildAt(0);
                    rowCheck.setChecked(isChecked);

                }

            }
        });

        // Time Plus and Time Plus Points matches allow adding a new category
        if (MatchMGR.currentMatch.matchtype == Match.matchType.Time_Plus || MatchMGR.currentMatch.matchtype == Match.matchType.Time_Plus_Points) {

            LinearLayout wrapper = new LinearLayout(this);
            wrapper.setPadding(10, 10, 10, 10);

            Button footer = new Button(this);
            footer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Appending the entry here while the row goes in just before the footer keeps
                    // row i+1 matched to entry i.
                    workingWith.add(new shooterCategory());
                    // this category is new, so its name may be edited
                    LinearLayout temp = (LinearLayout) getLayoutInflater().inflate(R.layout.edit_cats_item, null);
                    EditText name = (EditText) temp.getChildAt(1);
                    name.setEnabled(true);

                    // insert it above the footer
                    listLayout.addView(temp, listLayout.getChildCount() - 1);
                }
            });
            footer.setText("Add New Category");
            wrapper.addView(footer);
            wrapper.setGravity(Gravity.CENTER);
            listLayout.addView(wrapper);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // copy the edited rows back into the categories
            for (int i = 0; i < workingWith.size(); i++) {
                // Child 0 is the header, so entry i is read from child i+1. Within each row, the
                // checkbox, name and abbreviation are children 0, 1 and 2.
                LinearLayout temp = (LinearLayout) listLayout.getChildAt(i + 1);
                workingWith.get(i).checked = ((CheckBox) temp.getChildAt(0)).isChecked();
                workingWith.get(i).name = ((EditText) temp.getChildAt(1)).getText().toString();
                // An empty abbreviation field makes the entry generate its own abbreviation
                // instead of saving an empty one.
                if (!((EditText) temp.getChildAt(2)).getText().toString().equals("")) {
                    workingWith.get(i).abbreviation = ((EditText) temp.getChildAt(2)).getText().toString();
                } else {
                    workingWith.get(i).generateAbbreviation();
                }
            }

            // This receives the full edited list, unchecked entries included, together with the
            // history list chosen in onCreate.
            ArrayUtils.copyEntireFromDivisionArrayList(workingWith, history);

            // Both history stores are written whatever the match type.
            MatchMGR.writeTimePlusCategoryHistoryAtomic();
            MatchMGR.writeTimePlusPointsCategoryHistoryAtomic();
            // Only checked rows become the match's categories, replacing its list.
            MatchMGR.currentMatch.categories = ArrayUtils.copyCheckedFromDivisionArrayList(workingWith);
            MatchMGR.currentMatch.writeMatchDefAtomic();
        }
        return super.onKeyDown(keyCode, event);
    }

    public class CatCompare
            implements
            Comparator<shooterCategory> {
        public CatCompare() {
        }

        @Override
        public int compare(shooterCategory object1, shooterCategory object2) {
            // Names are compared ignoring case, so Open and open sort as equal.
            return object1.name.compareToIgnoreCase(object2.name);
        }
    }

}
