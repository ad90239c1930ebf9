/*
 * Shows a screen whose only view is a plain text view holding the app_name string, with no layout
 * resource and no state.
 */
package tw.org.miroria.android.Storydrm;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

//封面頁:註冊通過後開啟
public class a00coverpage extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView cover = new TextView(this);
        cover.setText(R.string.app_name);
        setContentView(cover);
    }
}
