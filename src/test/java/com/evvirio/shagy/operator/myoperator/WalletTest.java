package com.evvirio.shagy.operator.myoperator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.evvirio.shagy.operator.myoperator.activity.WalletActivity;
import com.evvirio.shagy.operator.myoperator.activity.WalletPaymentActivity;
import com.evvirio.shagy.operator.myoperator.payment.PayUConstants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Wallet balance, the amount as typed, and the PayU checkout form it leads to. */
public class WalletTest extends AppTestBase {

    private static String field(String form, String name) {
        Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(form);
        assertTrue(name, m.find());
        return m.group(1);
    }

    @Test
    public void addingAnAmountOpensCheckoutWithSignedForm() throws Exception {
        signInPaid("3001234567").put("walletAmount", 125000);
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        idle();
        assertEquals("Wallet balance: $125.000", text(wallet, R.id.txtCurrentAmt));
        assertEquals(View.INVISIBLE, wallet.findViewById(R.id.txtUnapprovedAmt).getVisibility());

        wallet.findViewById(R.id.BtnAddAmt).performClick();
        EditText amount = wallet.findViewById(R.id.edtCurrentAmt);
        assertEquals(app().getString(R.string.ui_no_amt), amount.getError().toString());
        amount.setText("5");
        amount.getText().delete(1, 2); // the digit erased, "$" left
        assertEquals("$", amount.getText().toString());
        amount.setError(null);
        wallet.findViewById(R.id.BtnAddAmt).performClick();
        idle();
        assertEquals(app().getString(R.string.ui_no_amt), amount.getError().toString());
        assertNull(nextStarted());
        amount.setText("2500");
        assertEquals("$2.500", amount.getText().toString());
        amount.append("0");
        assertEquals("$25.000", amount.getText().toString());

        wallet.findViewById(R.id.BtnAddAmt).performClick();
        idle();
        assertTrue(wallet.isFinishing());
        Intent pay = nextStarted();
        assertEquals(WalletPaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(25000, pay.getIntExtra("amount", 0));

        WalletPaymentActivity payment = Robolectric.buildActivity(WalletPaymentActivity.class, pay).setup().get();
        ShadowWebView.LoadDataWithBaseURL load = shadowOf((WebView) payment.findViewById(R.id.webViewPayment)).getLastLoadDataWithBaseURL();
        String form = load.data;
        assertTrue(form.contains("action=\"" + PayUConstants.PAYMENTS_PRD_URL_INIT + "\""));
        assertEquals("25000", field(form, "amount"));
        assertEquals("COP", field(form, "currency"));
        assertEquals("ana@example.com", field(form, "buyerEmail"));
        assertEquals("Ana Pérez", field(form, "buyerFullName"));
        String rule = app().getString(R.string.payu_api_key) + "~" + field(form, "merchantId") + "~"
                + field(form, "referenceCode") + "~25000~COP";
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(rule.getBytes("UTF-8"))));
        assertEquals(md5, field(form, "signature"));
        assertEquals("md5", field(form, "algorithmSignature"));

        shadowOf(payment).clickMenuItem(android.R.id.home);
        assertTrue(payment.isFinishing());
    }

    @Test
    public void unapprovedAmountShowsAndBlocksAddingMore() {
        signInPaid("3001234567").put("unApprovedAmount", 40000);
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        idle();
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.txtUnapprovedAmt).getVisibility());
        assertEquals("Awaiting approval: $40.000", text(wallet, R.id.txtUnapprovedAmt));
        ((EditText) wallet.findViewById(R.id.edtCurrentAmt)).setText("10000");
        wallet.findViewById(R.id.BtnAddAmt).performClick();
        idle();
        assertEquals(app().getString(R.string.txt_cant_add_wallet), toast());
        assertNull(nextStarted());
    }
}
