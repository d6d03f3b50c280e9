/*
 * About screen: shows a fixed version label and wires three actions, opening the app's store page,
 * sharing a link to it as plain text, and starting a feedback email. Each link and message is
 * built when clicked, from the running package name and the app_name string.
 */
package com.torvoria.sgbustime;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class InfoFragment extends Fragment
{
    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fm_info, container, false);

        ((TextView) view.findViewById(R.id.v)).setText(" v4 (1.3)");

        view.findViewById(R.id.v1).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The market: URI is tried first; if no activity can handle it,
                // ActivityNotFoundException triggers the web URL instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                }
            }
        });
        view.findViewById(R.id.v2).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent share = new Intent(Intent.ACTION_SEND);
                // The shared text embeds the app name and a web store link built from the package
                // name.
                share.putExtra(Intent.EXTRA_TEXT, "Check out the \"" + getResources().getString(R.string.app_name) + "\" App at: https://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
                share.setType("text/plain");
                startActivity(Intent.createChooser(share, "Share With"));
            }
        });
        view.findViewById(R.id.v3).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // ACTION_SENDTO with mailto data limits the chooser to email apps; only the
                // subject is filled in, and the body is left empty.
                Intent feedback = new Intent(Intent.ACTION_SENDTO);
                feedback.setData(Uri.parse("mailto:feedback@mail.example"));
                feedback.putExtra(Intent.EXTRA_SUBJECT, "Feedback on \"" + getResources().getString(R.string.app_name) + "\" App");
                startActivity(Intent.createChooser(feedback, "Send Feedback"));
            }
        });

        return view;
    }

    public static InfoFragment newInstance()
    {
        return new InfoFragment();
    }
}
