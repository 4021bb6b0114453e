/*
 * Shows a customer's name and code exactly as passed in the intent extras, with no lookup of its
 * own; the toolbar's back arrow closes the screen.
 */
package my.com.jallevo.salesapplite;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * The customer's card: name and code, as handed over by customer_page.
 */
public class customer_card extends AppCompatActivity {

    String this_customer_id = "";
    String this_customer_name = "";
    String this_customer_code = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_card);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("Customer Card");
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        mToolbar.setTitleTextColor(Color.WHITE);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Without extras all three fields stay empty strings; the id is read but only the name and
        // code are shown.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this_customer_id = extras.getString("id");
            this_customer_code = extras.getString("code");
            this_customer_name = extras.getString("name");
        }

        // The layout must define textView_name and textView_code, or findViewById returns null and
        // setText below throws.
        TextView tv_name = findViewById(R.id.textView_name);
        TextView tv_code = findViewById(R.id.textView_code);
        tv_name.setText(this_customer_name);
        tv_code.setText(this_customer_code);
    }

}
