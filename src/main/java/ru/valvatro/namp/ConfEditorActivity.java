/*
 * Lets the user edit a text file whose path comes in the launching intent. editFile starts the
 * activity with the path as an extra. onCreate reads the whole file as UTF-8 into an EditText
 * placed under a Save button. onClick writes the text back and closes. A read or write failure is
 * only printed, and a failed read leaves the editor empty.
 */
package ru.valvatro.namp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows a config file as editable text. Save writes the text back to the file; leaving without
 * saving keeps the file as it was.
 */
public final class ConfEditorActivity extends Activity implements View.OnClickListener
{
	public static final String pathExtra = "path";
	String path;
	EditText editor;
	Button saveButton;

	public static void editFile(Activity activity, String path)
	{
		activity.startActivity(new Intent(activity, ConfEditorActivity.class).putExtra(pathExtra, path));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		path = getIntent().getStringExtra(pathExtra);
		setTitle(path);
		saveButton = new Button(this);
		saveButton.setText("Save");
		saveButton.setOnClickListener(this);
		editor = new EditText(this);
		try
		{
			FileInputStream in = new FileInputStream(path);
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			// The file is read in 64 KiB chunks into a growing buffer and decoded only once at the
			// end. This keeps a multi-byte UTF-8 character that spans two chunks intact.
			byte[] buffer = new byte[65536];
			int len;
			while ((len = in.read(buffer)) != -1) text.write(buffer, 0, len);
			in.close();
			editor.setText(text.toString("UTF-8"));
		}
		catch (IOException e) {e.printStackTrace();}
		ScrollView scroll = new ScrollView(this);
		scroll.addView(editor);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(saveButton);
		layout.addView(scroll);
		setContentView(layout);
	}

	@Override
	public void onClick(View view)
	{
		try
		{
			// FileOutputStream truncates the file before writing, so the saved text replaces all
			// of the old contents.
			FileOutputStream out = new FileOutputStream(path);
			out.write(editor.getText().toString().getBytes("UTF-8"));
			out.close();
		}
		catch (IOException e) {e.printStackTrace();}
		// finish runs even when the write failed, so the screen closes either way. Leaving with
		// back never reaches onClick, so the file stays as it was.
		finish();
	}
}
