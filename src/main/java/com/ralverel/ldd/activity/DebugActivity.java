package com.ralverel.ldd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralverel.ldd.R;

/**
 * Shows the crash report that CrashHandler hands over in the REPORT extra.
 */
public class DebugActivity extends AppCompatActivity {
    public static final String REPORT = "report";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        ((TextView) findViewById(R.id.report)).setText(getIntent().getStringExtra(REPORT));
        findViewById(R.id.toggle).setOnClickListener(new DebugClickListener(this, 0));
        findViewById(R.id.navigate).setOnClickListener(new DebugClickListener(this, 1));
    }

    /** Switches the text between the whole report and its first line. */
    public static void onToggleClick(DebugActivity activity, View view) {
        TextView text = activity.findViewById(R.id.report);
        String report = String.valueOf(activity.getIntent().getStringExtra(REPORT));
        text.setText(report.contentEquals(text.getText()) ? report.split("\n", 2)[0] : report);
    }

    /** Starts the main screen in a fresh task and closes the report. */
    public static void onNavigateClick(DebugActivity activity, View view) {
        activity.startActivity(new Intent(activity, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        activity.finish();
    }
}
