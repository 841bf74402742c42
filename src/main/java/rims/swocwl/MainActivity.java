package rims.swocwl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class MainActivity extends Activity {

    private Button btnStartAR;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        btnStartAR = (Button) findViewById(R.id.btnStartAR);
        btnStartAR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMeasureActivity();
                // finish() is also called inside startMeasureActivity.
                finish();
            }
        });
    }

    /**
     * 計測開始処理
     * AR用カメラ画面立ち上げ
     */
    private void startMeasureActivity(){
        // MeasureActivity receives an empty level and an empty color array.
        Intent intent = new Intent(this, MeasureActivity.class);

        String[] color = new String[0];
        intent.putExtra("BANVAL_LEVEL", "");
        intent.putExtra("BANVAL_COLOR", color);

        // Request code 3; this activity finishes right after the launch.
        startActivityForResult(intent, 3);

        finish();
    }
}
