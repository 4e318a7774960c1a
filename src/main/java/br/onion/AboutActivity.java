package br.onion;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import br.onion.util.FlurryUtils;
import br.onion.util.OnionUtil;

import java.util.Calendar;

public class AboutActivity extends Activity {

    final static String TAG = "ChangePasswordActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlurryUtils.about();
        setContentView(R.layout.activity_about);
        TextView versao = (TextView) findViewById(R.id.appVersion);
        versao.setText(getString(R.string.app_version) + " " + OnionUtil.getAppVersionName(this));

        TextView year = (TextView) findViewById(R.id.appYear);

        String copyright = "© 2014 " + getString(R.string.app_onion);
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);

        // In 2014 the line reads "© 2014" and the app name; any other year makes it a range, so
        // 2016 gives "© 2014 - 2016" and the app name.
        if (currentYear != 2014)
            copyright = "© 2014 - " + String.valueOf(currentYear) + " " + getString(R.string.app_onion);

        year.setText(copyright);
    }
}
