package com.melmelor.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bms.bmspix.R;
import com.melmelor.toupview.BuildInfo;

public class AboutFragment extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass result is discarded. The fragment inflates its own layout.
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.layout.lyt_about, container, false);

        TextView view = root.findViewById(R.id.copyRight);
        view.setText("Version: V" + getResources().getString(R.string.str_app_version) + "_" + BuildInfo.buildDate + getResources().getString(R.string.str_app_copyright));

        return root;
    }
}
