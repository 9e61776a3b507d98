/*
 * Renders each row of FtpFragment's user list as one text line built from the UserEntry map, using
 * the row layout and the activity typeface.
 */
package ru.valvatro.namp.screens;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Map;

import ru.valvatro.namp.R;

public final class UserListAdapter extends ArrayAdapter {
    final FtpFragment fragment;

    public UserListAdapter(final FtpFragment fragment,
                           final Context context) {
        // Resource 0 because getView inflates its own row layout.
        super(context, 0);
        this.fragment = fragment;
    }

    @Override
    public final View getView(final int position, final View convertView,
                              final ViewGroup parent) {
        View view = convertView;
        // Recycled rows are reused; a row is inflated only when none is passed in.
        if (convertView == null) {
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.ftp_user_manager_list_item, null);
        }

        final TextView user = (TextView) view.findViewById(R.id.ftpUser);
        final Map m = ((UserEntry) getItem(position)).user;
        // The text is username ( docDir ): user u with directory d shows as "u ( d )".
        user.setText((String) m.get("username") + " ( "
                + (String) m.get("docDir") + " )");
        user.setTypeface(fragment.activity.typeface);
        return view;
    }
}
