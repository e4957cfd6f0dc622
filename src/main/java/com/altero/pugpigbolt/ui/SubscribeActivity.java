/*
 * Builds a purchase button at runtime for each product id the auth object lists, labelled with the
 * product's localised name, or the bare id, and its store price. A purchase that returns true
 * closes the screen; any other result shows the status line. When there are no products or the
 * store is disabled, the option list is hidden and a "none" message is shown.
 */
package com.altero.pugpigbolt.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.List;

/**
 * Store subscription purchase: one button per subscription on offer, with its price.
 */
public class SubscribeActivity extends BaseActivity {

    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);
        ((TextView) findViewById(R.id.subscribe_title)).setText(StringUtils.getLocalisableString(R.string.subscribe_title));
        status = findViewById(R.id.subscribe_status);
        Button cancel = findViewById(R.id.subscribe_cancel);
        cancel.setText(StringUtils.getLocalisableString(R.string.subscribe_cancel));
        cancel.setOnClickListener(v -> finish());

        Auth auth = App.getAuth();
        LinearLayout options = findViewById(R.id.subscribe_options);
        List<String> productIds = auth.storeSubscriptionProductIds();
        for (String productId : productIds) {
            // Looks up a string named store_product_ plus the id. For example, id monthly looks up
            // store_product_monthly, and an empty result falls back to the id itself.
            String title = StringUtils.getNamedLocalisableString("store_product_" + productId);
            Button button = new Button(this);
            button.setText(StringUtils.getLocalisableString(R.string.subscribe_option, TextUtils.isEmpty(title) ? productId : title, auth.storePrice(productId)));
            button.setOnClickListener(v -> {
                if (auth.storePurchaseProduct(this, productId)) {
                    finish();
                } else {
                    showStatus(R.string.subscribe_unpaid);
                }
            });
            options.addView(button);
        }
        // The buttons are already added before this check, so a disabled store hides them together
        // with their container.
        if (productIds.isEmpty() || !auth.isStoreEnabled()) {
            options.setVisibility(View.GONE);
            showStatus(R.string.subscribe_none);
        }
    }

    private void showStatus(int message) {
        status.setText(StringUtils.getLocalisableString(message));
        status.setVisibility(View.VISIBLE);
    }
}
