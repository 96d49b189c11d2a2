package com.cydelor.subscribe;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The smallest working form of the legacy subscribe screen (part 6 owns the full one, which waits
 * in src/pending for its billing client): it offers the subscription, and with no billing service
 * to buy from, a purchase is refused and the caller gets RESULT_CANCELED.
 */
public class SubscribeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        TextView title = new TextView(this);
        title.setText("VIP");
        title.setTextSize(28);
        root.addView(title);
        Button buy = new Button(this);
        buy.setId(android.R.id.button1);
        buy.setText("Subscribe");
        buy.setOnClickListener(v -> Toast.makeText(this, "Purchases are not available", Toast.LENGTH_SHORT).show());
        root.addView(buy);
        setContentView(root);
        setResult(RESULT_CANCELED);
    }
}
