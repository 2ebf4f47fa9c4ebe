/*
 * Builds a self-submitting HTML form from the payment extras and loads it into a WebView, so the
 * checkout runs inside this screen. onCreate sets up the WebView and the action bar before
 * loadCheckout, which needs mWebView in place. loadCheckout derives a reference code and an MD5
 * signature from the key, merchant, amount and currency, then writes each field as a hidden input.
 * The action bar's home button closes the screen.
 */
package com.evvirio.shagy.operator.myoperator.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvirio.shagy.operator.myoperator.R;
import com.evvirio.shagy.operator.myoperator.payment.PayUConstants;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Pays the wallet amount through PayU's web checkout: the extras that WalletActivity passes are
 * posted as PayU's checkout form, with a new reference code and the form's signature.
 */
public class WalletPaymentActivity extends Activity {

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_payment);

        mWebView = findViewById(R.id.webViewPayment);
        // JavaScript is needed because the body's onload handler submits the form; without it the
        // page would stay blank and nothing would be posted.
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps the checkout's redirects inside this WebView instead of
        // handing them to a browser app.
        mWebView.setWebViewClient(new WebViewClient());

        setActionBar();
        // Must run after mWebView is assigned above, since it loads the form into it.
        loadCheckout();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(255, 0, 102)));
        // Showing the up arrow is what makes onOptionsItemSelected receive android.R.id.home,
        // which finishes the screen.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(R.string.txt_wallet);
    }

    /**
     * Posts the checkout form to PayU by loading it in the WebView, where it submits itself.
     */
    private void loadCheckout() {
        Intent intent = getIntent();
        String merchantId = getString(R.string.payu_merchant_id);
        String apiKey = getString(R.string.payu_api_key);
        String payerId = intent.getStringExtra("payerId");
        // A missing amount extra becomes "0", and that "0" goes into both the signature and the
        // form.
        String amount = String.valueOf(intent.getIntExtra("amount", 0));
        // A new reference code for each payment
        String referenceCode = "WALLET-" + payerId + "-" + System.currentTimeMillis();
        // PayU's rule: the hash of "apiKey~merchantId~referenceCode~amount~currency"
        String signature = md5(apiKey + "~" + merchantId + "~" + referenceCode + "~" + amount + "~" + PayUConstants.CURRENCY);

        // Each row becomes one hidden input, in this order; referenceCode, amount and currency
        // here are the same strings that were hashed into the signature.
        String[][] fields = {
                {"merchantId", merchantId},
                {"accountId", getString(R.string.payu_account_id)},
                {"description", intent.getStringExtra("description")},
                {"referenceCode", referenceCode},
                {"amount", amount},
                {"tax", "0"},
                {"taxReturnBase", "0"},
                {"currency", PayUConstants.CURRENCY},
                {"signature", signature},
                {"algorithmSignature", PayUConstants.ALGORITHM_MD5},
                {"test", String.valueOf(PayUConstants.IS_TEST)},
                {"payerId", payerId},
                {"buyerFullName", intent.getStringExtra("buyerFullName")},
                {"buyerEmail", intent.getStringExtra("buyerEmail")},
                {"telephone", intent.getStringExtra("telephone")},
                {"shippingAddress", intent.getStringExtra("shippingAddress")},
                {"shippingCity", intent.getStringExtra("shippingCity")},
                {"shippingCountry", intent.getStringExtra("shippingCountry")}
        };
        // The onload handler submits the first form as soon as the page loads, so the user goes
        // straight to the checkout.
        StringBuilder html = new StringBuilder("<html><body onload=\"document.forms[0].submit()\">")
                .append("<form method=\"post\" action=\"").append(PayUConstants.PAYMENTS_PRD_URL_INIT).append("\">");
        for (String[] field : fields) {
            // Values are HTML-escaped so that quotes or angle brackets in a name or address can't
            // break out of the value attribute, and a null extra is sent as an empty value; names
            // are fixed literals and are not escaped.
            html.append("<input type=\"hidden\" name=\"").append(field[0]).append("\" value=\"")
                    .append(TextUtils.htmlEncode(field[1] == null ? "" : field[1])).append("\"/>");
        }
        html.append("</form></body></html>");
        // Using the checkout URL as the base URL gives the page that origin although it is served
        // from a string; the form's action is absolute, so the post goes there either way.
        mWebView.loadDataWithBaseURL(PayUConstants.PAYMENTS_PRD_URL_INIT, html.toString(), "text/html", "utf-8", null);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // %032x pads with leading zeros, because BigInteger drops them: a digest whose first
            // byte is below 0x10 would otherwise give fewer than 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // The Java platform must provide MD5, so this is not expected; it is rethrown
            // unchecked instead of returning a wrong signature.
            throw new IllegalStateException(e);
        }
    }
}
