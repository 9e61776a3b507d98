/*
 * Runs the nginx screen, with a header holding an enable toggle, an add-host button, a config
 * editor button and a root warning above a list of virtual hosts built by NginxListRefresher. Host
 * maps are found by list position minus the header count, because the refresher fills hostMaps and
 * the adapter in the same order. Adding and editing go through FormDialogFragment, which reports
 * back through onConfirm, and MainActivity then writes the host. A backup zips a host's document
 * root with FileArchiveTask, and the finished task triggers a Dropbox upload of the zip.
 */
package ru.valvatro.namp.screens;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.valvatro.namp.AppPaths;
import ru.valvatro.namp.ConfEditorActivity;
import ru.valvatro.namp.MainActivity;
import ru.valvatro.namp.R;
import ru.valvatro.namp.Strings;
import ru.valvatro.namp.dialog.ArchiveCallback;
import ru.valvatro.namp.dialog.DialogCallback;
import ru.valvatro.namp.dialog.FileArchiveTask;
import ru.valvatro.namp.dialog.FormDialogFragment;
import ru.valvatro.namp.dialog.NoticeDialog;
import ru.valvatro.namp.dialog.NoticeListener;
import ru.valvatro.namp.server.NetworkInterfaces;
import ru.valvatro.namp.storage.DeviceIds;
import ru.valvatro.namp.storage.DropboxUploader;

public final class NginxFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, DialogCallback, NoticeListener, ArchiveCallback{

	/**
	 * These menu ids are matched in onContextItemSelected, while onCreateContextMenu sets the
	 * display order separately.
	 */
	private final int editId = 0;
	private final int deleteId = 1;
	private final int openConfigId = 2;
	private final int backupId = 3;
	/**
	 * The tags tell onConfirm which dialog a confirmation came from.
	 */
	private final String addDialogTag = "add_host_dialog";
	private final String editDialogTag = "edit_host_dialog";

	ListView hostList;
	List hosts;
	/**
	 * Each map has the keys hostFile, hostFilePath, hostName, port and docRoot, set by
	 * NginxListRefresher.
	 */
	List hostMaps;
	MainActivity activity;
	private Button addButton;
	private ToggleButton enableToggle;
	private Button editConfigButton;
	/**
	 * The refresher shows this only while a privileged port is in use and root access is
	 * available.
	 */
	TextView rootWarning;
	
	@Override
	public void onConfirm(String tag, List editTexts, Object... extraData){
		if(tag.equals(addDialogTag)){
			// Indexes 0 to 2 follow the id list passed to showAddDialog: hostname, port and
			// document root.
			EditText hostnameView = (EditText) editTexts.get(0);
			EditText portView = (EditText) editTexts.get(1);
			EditText docRootView = (EditText) editTexts.get(2);
			MainActivity owner = (MainActivity) getActivity();
			// The values go to addHost as entered text, and an untouched field arrives as an empty
			// string.
			owner.addHost(hostnameView.getText().toString(), portView.getText().toString(), docRootView.getText().toString());
		}
		if(tag.equals(editDialogTag)){
			EditText hostnameView = (EditText) editTexts.get(0);
			EditText portView = (EditText) editTexts.get(1);
			EditText docRootView = (EditText) editTexts.get(2);
			// For the edit form, extraData[1] must be an Object[]; its first element is passed as
			// the first argument of updateHost.
			Object[] extra = (Object[]) extraData[1];
			MainActivity owner = (MainActivity) getActivity();
			owner.updateHost((String)extra[0], hostnameView.getText().toString(), portView.getText().toString(), docRootView.getText().toString());
		}
	}
	
	@Override public void onCancel(String tag){ };
	@Override public void onTaskFinished(int taskIdentifier, boolean result, String dialogTitle, Object... extraData){
		// Index 1 of extraData is read as the archive File. Backups are the only tasks started
		// from this fragment, so each finished task uploads its zip to /backup/nginx.
		File zippedHost = (File) extraData[1];
		DropboxUploader du = new DropboxUploader(activity);
		du.enqueueUpload(zippedHost.getAbsolutePath(), "/backup/nginx");
		du.uploadPending();
	}
	
	@Override
	public void onNoticeClosed(String tag){ };
	
	public void refreshHosts(){
		// As in the MySQL screen, the refresher runs immediately on the UI thread and is posted
		// from any other thread.
		activity.runOnUiThread(new NginxListRefresher(this));
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// The activity is new after a rotation.
		activity = (MainActivity) getActivity();
		hostList = (ListView) getActivity().findViewById(R.id.hostManagerList);
		View listHeader = LayoutInflater.from(MainActivity.appContext).inflate(R.layout.host_manager_list_header, null);
		int[] ids = { R.id.tv2, R.id.tv3, R.id.tv4, R.id.usingRootTextView};
		for(int id : ids){
			((TextView) listHeader.findViewById(id)).setTypeface(activity.typeface);
		}
		enableToggle = (ToggleButton) listHeader.findViewById(R.id.enableNginx);
		enableToggle.setOnCheckedChangeListener(this);
		// The listener is attached first, so restoring a stored true can reach onCheckedChanged
		// and start nginx through the controller.
		enableToggle.setChecked(MainActivity.settings.isNginxEnabled());
		activity.applyTypeface(enableToggle);
		addButton = (Button) listHeader.findViewById(R.id.addHostBtn);
		addButton.setOnClickListener(this);
		activity.applyTypeface(addButton);
		editConfigButton = (Button) listHeader.findViewById(R.id.editNginxConfigBtn);
		editConfigButton.setOnClickListener(this);
		activity.applyTypeface(editConfigButton);
		rootWarning = (TextView) listHeader.findViewById(R.id.usingRootTextView);
		// The header cannot be selected, and it moves every host row down one list position.
		hostList.addHeaderView(listHeader, null, false);
		refreshHosts();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
		if(buttonView == enableToggle){
			if(isChecked){
				// reloadIfEnabled is called only when nginx is not reported running, and switching
				// off kills the process directly.
				if(!activity.nginxController.isRunning()){
					activity.nginxController.reloadIfEnabled();
				}
			}
			else{
				NetworkInterfaces.killNginxProcess();
			}
			// The setting is saved after the start or kill call, in both directions.
			MainActivity.settings.setNginxEnabled(isChecked);
		}
	}

	@Override
	public void onClick(View view){
		if(view == addButton){
			FormDialogFragment addDialog = new FormDialogFragment();
			List ids = new ArrayList();
			// The order matters because onConfirm reads the fields by these indexes.
			ids.add(R.id.hostManagerEditTextHostname); ids.add(R.id.hostManagerEditTextPort); ids.add(R.id.hostManagerEditTextDocRoot);
			addDialog.showAddDialog(
				getFragmentManager(), R.layout.host_manager_dialog, this, 
				addDialogTag, Strings.addHostTitle, Strings.addHostConfirm, Strings.addHostCancel, ids
			);
		}
		if(view == editConfigButton){
			ConfEditorActivity.editFile(activity, NetworkInterfaces.getActiveConfPath());
		}
	}	
	
	@Override
	public boolean onContextItemSelected(MenuItem item){
		Map hostMap = null;
		// With one header view, a long press on list position 3 reads hostMaps index 2.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// list positions include the header view
		hostMap = (Map) hostMaps.get(
			info.position - hostList.getHeaderViewsCount());
		boolean result = false;
		if(item.getItemId() == deleteId){
			// The steps run in order: delete the host file, regenerate the config, schedule a
			// hosts update, then rebuild the list from the remaining files.
			NetworkInterfaces.deleteFile((File) hostMap.get("hostFile"));
			NetworkInterfaces.regenerateConfig();
			activity.nginxController.scheduleHostsUpdate();
			refreshHosts();
			result = true;
		}
		else if(item.getItemId() == editId){
			FormDialogFragment editDialog = new FormDialogFragment();
			List ids = new ArrayList();
			ids.add(R.id.hostManagerEditTextHostname); ids.add(R.id.hostManagerEditTextPort); ids.add(R.id.hostManagerEditTextDocRoot);
			List texts = new ArrayList();
			// The prefill texts follow the same field order as the ids, and the host file path is
			// handed to the dialog as its extra argument.
			texts.add(hostMap.get("hostName")); texts.add(hostMap.get("port")); texts.add(hostMap.get("docRoot"));
			editDialog.showEditDialog(
				getFragmentManager(), R.layout.host_manager_dialog, this, editDialogTag, 
				Strings.editHostTitle, Strings.editHostConfirm, Strings.editHostCancel, ids, texts, (String) hostMap.get("hostFilePath")
			);
			result = true;
		}
		else if(item.getItemId() == openConfigId){
			ConfEditorActivity.editFile(activity, (String) hostMap.get("hostFilePath"));
			result = true;
		}
		else if(item.getItemId() == backupId){
			// Backups are refused with a notice unless the device is verified, and the menu item
			// still counts as handled.
			if(!DeviceIds.isVerified(activity)){
				NoticeDialog notice = new NoticeDialog();
				notice.showNotice(this, activity.getSupportFragmentManager(), Strings.backupDeniedTitle, Strings.backupDeniedMessage, "default");
			}
			else{
				String hostRoot = (String) hostMap.get("docRoot");
				String hostName = (String) hostMap.get("hostName");
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ROOT);
				// For a host named demo, the file is demo_ followed by the yyyy-MM-dd_HH-mm-ss
				// time and .zip, stored under AppPaths.backupDir.
				String backupTime = hostName + "_" + sdf.format(new Date()) + ".zip";
				// task type 1 packs the document root into a zip archive
				new FileArchiveTask(this, activity, 1, null, new File(hostRoot), new File(AppPaths.backupDir + "/" + backupTime)).start();
			}
			result = true;
		}
		else{
			// Other ids fall through to the base Fragment handling.
			result = super.onContextItemSelected(item);
		}
		return result;
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		activity = (MainActivity) getActivity();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		super.onCreateContextMenu(menu, v, menuInfo);
		// The order values show edit, open config, delete and backup in that sequence, unlike the
		// id numbering.
		menu.add(0, editId, 0, Strings.editHost);
		menu.add(0, openConfigId, 1, Strings.editHostConfig);
		menu.add(0, deleteId, 2, Strings.deleteHost);
		menu.add(0, backupId, 3, Strings.backupHost);
	}
	
	@Override
	public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState){
		View view = inf.inflate(R.layout.nginx_fragment, container, false);
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}
}
