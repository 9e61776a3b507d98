/*
 * Hosts the MySQL screen, with a header holding an enable toggle, a backup button and a config
 * editor button above a list of zip backups. MySqlListRefresher rebuilds the list and fills
 * backups in the same order as the adapter rows, so a context-menu position minus the header count
 * indexes straight into backups. Backups and restores run as FileArchiveTask, and its completion
 * callback triggers a refresh. Deletion refreshes directly, and export queues a Dropbox upload.
 * The adapter and refresher read the shared activity field for its typeface and database
 * controller.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.valvatro.namp.ConfEditorActivity;
import ru.valvatro.namp.MainActivity;
import ru.valvatro.namp.R;
import ru.valvatro.namp.Strings;
import ru.valvatro.namp.dialog.ArchiveCallback;
import ru.valvatro.namp.dialog.FileArchiveTask;
import ru.valvatro.namp.dialog.NoticeListener;
import ru.valvatro.namp.server.MySqlServer;
import ru.valvatro.namp.storage.DropboxUploader;

public final class MySqlFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, NoticeListener, ArchiveCallback{

	MainActivity activity;
	/**
	 * Entries are maps whose key 0 holds the date text and whose key 1 holds the archive File.
	 */
	List backups;
	ListView backupList;
	ToggleButton enableToggle;
	private Button backupButton;
	Button editConfigButton;

	/**
	 * These ids link the menu entries added in onCreateContextMenu to the branches of
	 * onContextItemSelected.
	 */
	private final int restoreId = 0;
	private final int deleteId = 1;
	private final int exportId = 2;
	
	private void refreshList(){
		// runOnUiThread runs the refresher at once when called on the UI thread and posts it
		// otherwise, so callbacks on any thread can request a refresh.
		activity.runOnUiThread(new MySqlListRefresher(this));
	}
	
	@Override
	public void onTaskFinished(int which, boolean result, String dialogTitle, Object... extraData){
		// Every archive task started here, backup or restore, ends here, and the list is rebuilt
		// so that a new archive appears.
		refreshList();
	}
	
	@Override
	public void onNoticeClosed(String tag){ };
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		activity = (MainActivity) getActivity();
		backupList = (ListView) activity.findViewById(R.id.hostManagerList);
		View listHeader = LayoutInflater.from(MainActivity.appContext).inflate(R.layout.backup_manager_list_header, null);
		
		int[] ids = { R.id.tv2, R.id.tv3, R.id.tv4 };
		for(int id : ids){
			((TextView) listHeader.findViewById(id)).setTypeface(activity.typeface);
		}
		enableToggle = (ToggleButton) listHeader.findViewById(R.id.enableMySQL);
		// The listener is attached before setChecked, so restoring the stored state calls
		// onCheckedChanged whenever it changes the toggle, which can start the server.
		enableToggle.setOnCheckedChangeListener(this);
		enableToggle.setChecked(MainActivity.settings.isMySqlEnabled());
		activity.applyTypeface(enableToggle);
		backupButton = (Button) listHeader.findViewById(R.id.backupBtn);
		backupButton.setOnClickListener(this);
		activity.applyTypeface(backupButton);
		editConfigButton = (Button) listHeader.findViewById(R.id.editMySQLConfigBtn);
		editConfigButton.setOnClickListener(this);
		activity.applyTypeface(editConfigButton);
		// The header cannot be selected, and it shifts every backup row down by one list position.
		backupList.addHeaderView(listHeader, null, false);
		refreshList();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
		if(buttonView == enableToggle){
			if(isChecked){
				// The start is skipped when the controller reports the server running, so
				// switching on twice launches nothing new.
				if(!activity.databaseController.isRunning()){
					activity.databaseController.updateAndStart();
				}
			}
			else{
				MySqlServer.killMysqld();
			}
			MainActivity.settings.setMySqlEnabled(isChecked);
		}
	}

	@Override
	public void onClick(View view){
		if(view == backupButton){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ROOT);
			// The name is the local time in yyyy-MM-dd_HH-mm-ss form plus ".zip", so names sort by
			// creation time and collide only within the same second. Locale.ROOT keeps the digits
			// ASCII.
			String backupTime = sdf.format(new Date()) + ".zip";
			// task type 1 packs the data directory into a zip archive
			FileArchiveTask task = new FileArchiveTask(
				this, activity, 1, null,
				new File(MySqlServer.DATA_DIR),
				new File(MySqlServer.MYSQL_ARCHIVE_DIR + "/" + backupTime)
			);
			task.start();
		}
		if(view == editConfigButton){
			ConfEditorActivity.editFile(activity, MySqlServer.getConfigPath());
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item){
		// info.position counts the header, so with one header a long press on list position 1
		// reads backups index 0.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// list positions include the header view
		Map archiveMap = (Map) backups.get(info.position - backupList.getHeaderViewsCount());
		boolean handled = false;
		if(item.getItemId() == restoreId){
			// The data is cleared through the controller before the task unpacks the selected
			// archive into the data directory.
			activity.databaseController.clearData();
			// task type 2 unpacks the archive into the data directory
			FileArchiveTask task = new FileArchiveTask(
				this, activity, 2, null,
				archiveMap.get(1), new File(MySqlServer.DATA_DIR)
			);
			task.start();
			handled = true;
		}
		else if(item.getItemId() == deleteId){
			MySqlServer.deleteFile((File)archiveMap.get(1));
			// Deletion happens inline with no task callback, so the list is rebuilt right away.
			refreshList();
			handled = true;
		}
		else if(item.getItemId() == exportId){
			File archivePath = (File) archiveMap.get(1);
			DropboxUploader du = new DropboxUploader(activity);
			du.enqueueUpload(archivePath.getAbsolutePath(), "/backup/mysql");
			// The archive is queued for the remote /backup/mysql folder, and the pending uploads
			// start at once.
			du.uploadPending();
			handled = true;
		}
		else{
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// activity is set here, before onActivityCreated and the refresher use it.
		setRetainInstance(true);
		activity = (MainActivity) getActivity();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		super.onCreateContextMenu(menu, v, menuInfo);
		// The order values 0 to 2 show restore, delete and upload in that sequence.
		menu.add(0, restoreId, 0, Strings.restoreBackup);
		menu.add(0, deleteId, 1, Strings.deleteBackup);
		menu.add(0, exportId, 2, Strings.uploadBackup);
	}

	@Override
	public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState){
		View view = inf.inflate(R.layout.mysql_fragment, container, false);
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}

}
