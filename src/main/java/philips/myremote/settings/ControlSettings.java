/*
 * Settings screen fragment where the user picks a control accessibility option from a spinner, and
 * the chosen index is stored. After the layout is inflated, onActivityCreated loads the option
 * labels from a resource array, attaches the listener and adapter, and then restores the stored
 * index as the selection. Each later selection writes the spinner position back to preferences.
 * The stored value is therefore a position in that array, not its text.
 */
package philips.myremote.settings;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import philips.myremote.MRAPreferences;
import philips.myremote.base.BaseFragment;
import philips.myremote.utils.TLog;
import philips.oneremote.R;

public class ControlSettings extends BaseFragment implements View.OnClickListener {

	private final static String LOG = ControlSettings.class.getSimpleName();

	Spinner m_accessibilitySpinner ;
	/**
	 * Option labels in resource order; a list index equals the spinner position that gets saved.
	 */
	private List<String> m_accessibilityType = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TLog.i(LOG, "Controls settings started");
		return inflater.inflate(R.layout.settings_control, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		m_accessibilitySpinner = (Spinner) findViewById(R.id.accessibility_spinner);

		String [] m_accessibility =getResources().getStringArray(R.array.accessibility_array);
		m_accessibilityType = Arrays.asList(m_accessibility);

		m_accessibilitySpinner.setOnItemSelectedListener(accessibilityChanged);
		CustomSpinnerAdapter spinnerAdapter = new CustomSpinnerAdapter(getActivity(),m_accessibilityType);
		m_accessibilitySpinner.setAdapter(spinnerAdapter);

		// The preference holds an index, so reordering or shortening the resource array changes
		// which option a saved index points to.
		int accessibility_index = MRAPreferences.getControlAccessibility();
		m_accessibilitySpinner.setSelection(accessibility_index);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

		}
	}

	private final AdapterView.OnItemSelectedListener accessibilityChanged = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int Pos,
				long id) {
            // The saved position is read from the spinner itself rather than from the callback's
            // Pos argument.
            int position = m_accessibilitySpinner.getSelectedItemPosition();
			TLog.i(LOG, "Selected accessibility is:" + position);
			MRAPreferences.setControlAccessibility(position);

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	/**
	 * The closed spinner uses the platform's simple item layout, while each drop-down row is built
	 * as a checked list item with black text.
	 */
	public class CustomSpinnerAdapter extends ArrayAdapter<String> {

		public CustomSpinnerAdapter(Context context,List<String> qualitytypemode) {
			super(context, android.R.layout.simple_spinner_item, qualitytypemode);
		}

		@Override
		public View getDropDownView(int position, View convertView,
                ViewGroup parent) {

			// Each drop-down row is inflated fresh and its label is looked up again in the
			// resource array by position, so that array must match the list given to the
			// constructor.
			View view = View.inflate(getContext(),android.R.layout.simple_list_item_checked, null);
			TextView text = (TextView) view.findViewById(android.R.id.text1);
            String[] m_accessibilityType = getResources().getStringArray(R.array.accessibility_array);
			text.setText(m_accessibilityType[position]);
			text.setTextColor(Color.BLACK);
			return view;
		}
	}
}
