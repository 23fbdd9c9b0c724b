/*
 * Developer settings activity that pushes a typed URL to the selected TV and changes the EPG
 * server from a spinner choice. The two listener classes in this package call PushURLToTV from a
 * button click or the keyboard's Go action. onCreate finishes the activity straight after creating
 * it.
 */
package philips.myremote.devp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import philips.myremote.MRApplication;
import philips.myremote.base.BaseActivity;
import philips.myremote.epg.EPGUtils;
import philips.myremote.json.PushURLToTV;
import philips.myremote.services.MRADevice;
import philips.myremote.utils.TLog;

public class DevelopmentSettings extends BaseActivity implements AdapterView.OnItemSelectedListener
{
    private static final String LOG = DevelopmentSettings.class.getSimpleName(); 
    
	public static void startDevelopmentSettings(Activity src) {
    }       

	EditText m_pushUrlText;
	Spinner m_epgSelect;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
    
    final void PushURLToTV() 
    {
        final String url  = m_pushUrlText.getText().toString();
        final MRADevice mrDevice = MRApplication.getEngine().getSelectedDevice();
        // With no selected device nothing is pushed and nothing is reported.
        if (mrDevice != null)
        {
           	final PushURLToTV pushURLToTV = new PushURLToTV(mrDevice, null, url);
	        pushURLToTV.push();
        }
    }

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
	{
		// Callback for clicking on spinner.
		TLog.d(LOG, "onItemSelected");
		String eps = parent.getItemAtPosition(pos).toString();
		// The spinner entry "Default" maps to a fixed server URL. Any other entry's text is used
		// as the server URL itself.
		if ("Default".equals(eps))
		{
			TLog.d(LOG, "Setting URL as Default: https://epg.service.example/myremote");
			EPGUtils.setEPGServer("https://epg.service.example/myremote");
 		}
		else
		{
			TLog.d(LOG, "Setting URL as:  "+ eps);
			EPGUtils.setEPGServer(eps);
		}
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> premote) {
		// Not Used
		
	} 
    
    
}
