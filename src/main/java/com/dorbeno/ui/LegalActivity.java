/*
 * Shows two scrollable text views filled from bundled assets: the used-libraries list and the
 * Apache licence text, each read into a string by CsUtils.readStreamText. Any IOException while
 * opening or reading is logged and the activity finishes.
 */
package com.dorbeno.ui;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.dorbeno.csui.logging.LoggingSherlockActivity;
import com.dorbeno.mgmt.LayoutIds;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;

import java.io.IOException;
import java.io.InputStream;

public class LegalActivity extends LoggingSherlockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_legal);

        TextView usedLibsTextView = (TextView) findViewById(ViewIds.used_libraries_text);
        // ScrollingMovementMethod lets the text view scroll its own content when the loaded text
        // is taller than the view.
        usedLibsTextView.setMovementMethod(new ScrollingMovementMethod());

        TextView licenceTextView = (TextView) findViewById(ViewIds.Apache_Licence_text);
        licenceTextView.setMovementMethod(new ScrollingMovementMethod());
        // Both files load in one try block. If the licence file fails after the libraries file
        // loaded, the libraries text is already set, but the activity still finishes.
        try {
            InputStream usedLibsInputStream = getAssets().open("legal/used_libs.txt");
            String usedLibsString = CsUtils.readStreamText(usedLibsInputStream);
            usedLibsTextView.setText(usedLibsString);

            InputStream licenceInputStream = getAssets().open("legal/apache_licence.txt");
            String licenceString = CsUtils.readStreamText(licenceInputStream);
            licenceTextView.setText(licenceString);
        } catch (IOException e) {
            CsLogger.logVerboseWithThrowable("LegalActivity", "error reading text files: ", e);
            finish();
        }

    }

}
