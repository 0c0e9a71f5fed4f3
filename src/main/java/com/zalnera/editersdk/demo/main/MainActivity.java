/*
 * Starts the edit flow and the cloud video list from two buttons. Record opens the SDK recorder
 * with RECORED_RESULT_REQUEST_CODE. When that activity returns an Intent holding an EditResult,
 * the merged video's path goes to PlayVideoActivity under "playUrl", together with "needUpload"
 * set to true. A result with no data, or with no EditResult in it, leaves this screen as it is.
 */
package com.zalnera.editersdk.demo.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.zalnera.editersdk.demo.CommonUtils;
import com.zalnera.editersdk.demo.R;
import com.zalnera.editeruisdk.EditResult;
import com.zalnera.editeruisdk.PPVideoEditUISdk;

/**
 * Launcher: "Record" runs the recorder and editor and then plays the merged video; "Videos" opens
 * the cloud video list.
 */
public class MainActivity extends Activity {
    private String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.button_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This request code must match the one tested in onActivityResult, or the edit
                // result is ignored there.
                PPVideoEditUISdk.getInstance().showRecoredActivity(MainActivity.this, CommonUtils.RECORED_RESULT_REQUEST_CODE);
            }
        });
        findViewById(R.id.button_videos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, VideoListActivity.class));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a finished edit carries data: an EditResult with the merged video's path.
        if (requestCode == CommonUtils.RECORED_RESULT_REQUEST_CODE && data != null) {
            // Null when the extra is absent, and that case is skipped below.
            EditResult result = (EditResult) data.getSerializableExtra(EditResult.PARAM_NAME);
            if (result != null) {
                Log.d(TAG, "edit result " + result.getVideo_path());
                Intent intent = new Intent(this, PlayVideoActivity.class);
                // PlayVideoActivity reads these two extras by these exact key strings.
                intent.putExtra("playUrl", result.getVideo_path());
                intent.putExtra("needUpload", true);
                startActivity(intent);
            }
        }
    }
}
