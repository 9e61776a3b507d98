/*
 * Runs the PHP screen, which has an enable toggle for the FastCGI server and buttons that open the
 * PHP ini file and the msmtp config in the config editor. It has no list: onCreateView styles the
 * static labels, and onActivityCreated finds the toggle and buttons through the activity and wires
 * them.
 */
package ru.valvatro.namp.screens;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import ru.valvatro.namp.ConfEditorActivity;
import ru.valvatro.namp.MainActivity;
import ru.valvatro.namp.R;
import ru.valvatro.namp.Strings;
import ru.valvatro.namp.server.PhpCgiServer;

public final class PhpFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private ToggleButton enablePhpToggle;
	private Button editPhpButton;
	private Button editMsmtpButton;
	private MainActivity activity;

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		activity = (MainActivity) getActivity();
		// The views are found through the activity, which by this point contains this fragment's
		// inflated layout.
		enablePhpToggle = (ToggleButton) activity.findViewById(R.id.enablePHPFastCGI);
		enablePhpToggle.setOnCheckedChangeListener(this);
		// The listener is attached first, so restoring a stored true can reach onCheckedChanged
		// and launch PHP through phpController when it is not running.
		enablePhpToggle.setChecked(MainActivity.settings.isPhpFastCgiEnabled());
		activity.applyTypeface(enablePhpToggle);
		editPhpButton = (Button) activity.findViewById(R.id.editPHPConfigBtn);
		editPhpButton.setOnClickListener(this);
		activity.applyTypeface(editPhpButton);
		editMsmtpButton = (Button) activity.findViewById(R.id.editMSMTPConfigBtn);
		editMsmtpButton.setOnClickListener(this);
		activity.applyTypeface(editMsmtpButton);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
		if(buttonView == enablePhpToggle){
			if(isChecked){
				// The start goes through phpController and is skipped when it reports running.
				if(!activity.phpController.isRunning()){
					activity.phpController.launch();
				}
			}
			else{
				// A notice is posted before the process is killed, and the setting is saved after
				// either branch.
				activity.postNotice(Strings.phpStopping);
				PhpCgiServer.killPhpCgi();
			}
			MainActivity.settings.setPhpFastCgiEnabled(isChecked);
		}
	}

	@Override
	public void onClick(View view){
		if(view == editPhpButton){
			ConfEditorActivity.editFile(activity, PhpCgiServer.getIniPath());
		}
		if(view == editMsmtpButton){
			ConfEditorActivity.editFile(activity, PhpCgiServer.msmtprcPath);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		// onCreateView reads activity.typeface, and onCreate runs before it, so the field is set
		// in time.
		activity = (MainActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState){
		View view = inf.inflate(R.layout.php_fragment, container, false);
		int[] ids = { R.id.tv2, R.id.tv3, R.id.tv4 };
		for(int id : ids){
			((TextView) view.findViewById(id)).setTypeface(activity.typeface);
		}
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}

}
