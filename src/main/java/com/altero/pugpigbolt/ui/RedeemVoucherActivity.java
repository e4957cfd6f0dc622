package com.altero.pugpigbolt.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.util.StringUtils;

/**
 * The voucher screen: a code field, filled from the link's code when there is one, that redeems the
 * code with the sign-in service. It closes once a code is accepted and says so when one is refused.
 */
public class RedeemVoucherActivity extends SubSettingActivity {

    public static final String VOUCHER_CODE = "VOUCHER_CODE";

    @Override
    protected String getToolbarTitle() {
        return StringUtils.getLocalisableString(R.string.settings_voucher_code);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View content = inflateContent(R.layout.view_redeem_voucher);

        EditText code = content.findViewById(R.id.voucher_code);
        code.setText(getIntent().getStringExtra(VOUCHER_CODE));
        TextView status = content.findViewById(R.id.voucher_status);

        Button redeem = content.findViewById(R.id.voucher_redeem);
        redeem.setText(StringUtils.getLocalisableString(R.string.voucher_redeem));
        redeem.setOnClickListener(v -> {
            if (App.getAuth().redeemVoucher(code.getText().toString().trim())) {
                finish();
            } else {
                status.setText(StringUtils.getLocalisableString(R.string.voucher_refused));
            }
        });
    }
}
