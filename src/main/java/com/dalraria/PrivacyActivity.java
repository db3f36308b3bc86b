/*
 * Shows the privacy consent screen, sizes its views from the screen metrics, and records the
 * user's decision. onCreate reads optional extras (update date, version, credentials, UI style,
 * manual flag), scales the image, buttons and text, then builds the linked consent text through
 * SetClickableSpan. Accepting writes the acceptance flag and the accepted version to
 * PreferenceUtil and passes the non-empty extras on to LoginActivity; refusing only closes the
 * screen. onResume refreshes the update date from HttpClient for the version held in
 * privacyVersion, so onCreate must have set that version first.
 */
package com.dalraria;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalraria.util.HttpClient;
import com.dalraria.util.PreferenceUtil;

public class PrivacyActivity extends BaseActivity {

    /**
     * Version recorded on acceptance; onCreate sets it to the originalVersion extra, or to
     * "newest" when either that extra or updateDate is missing, and onResume reads it again.
     */
    private String privacyVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        // Declared final and assigned exactly once on each branch below, so the accept listener
        // can capture them; a missing extra becomes an empty string, which the listener treats as
        // absent.
        final String password,username,customerId;
        Integer style;
        boolean isManual = false;
        TextView textUpdate = findViewById(R.id.updateDate);
        // Both extras must be present; with only one of them, the date line is hidden and the
        // version falls back to "newest".
        if(getIntent().hasExtra("updateDate") && getIntent().hasExtra("originalVersion")){
            String updateDate=getIntent().getStringExtra("updateDate");
            privacyVersion = getIntent().getStringExtra("originalVersion");
            textUpdate.setText(updateDate);
            textUpdate.setVisibility(View.VISIBLE);
        }else{
            textUpdate.setVisibility(View.GONE);
            privacyVersion = "newest";
        }
        if (getIntent().hasExtra("password")) {
            password = getIntent().getStringExtra("password");
        } else {
            password = "";
        }
        if (getIntent().hasExtra("username")) {
            username = getIntent().getStringExtra("username");
        } else {
            username = "";
        }
        if (getIntent().hasExtra("customerId")) {
            customerId = getIntent().getStringExtra("customerId");
        } else {
            customerId = "";
        }
        if (getIntent().hasExtra("UIStyle")) {
            style = getIntent().getIntExtra("UIStyle", 0);
        } else {
            style = 0;
        }
        if (getIntent().hasExtra("IsManual")) {
            isManual = getIntent().getBooleanExtra("IsManual", false);
        }
        // isManual is reassigned above, so it is not effectively final; this copy is what lets the
        // anonymous listener capture it.
        boolean finalIsManual = isManual;
        TextView text = findViewById(R.id.textTitle);
        Button btnAccept = findViewById(R.id.buttonAccept);
        Button btnRefuse = findViewById(R.id.buttonRefuse);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        ImageView imageView = findViewById(R.id.imagePrivacy);
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        // Image width is a seventh of the screen width and height keeps a 72:78 ratio, e.g. 1080
        // px wide gives 154 x 166 (154*78/72 = 166.8, truncated).
        layoutParams.width = metrics.widthPixels / 7;
        layoutParams.height = layoutParams.width * 78 / 72;
        imageView.requestLayout();

        // Accept button is two fifths of the screen wide and a third of that tall, e.g. 432 x 144
        // on a 1080 px screen; Refuse copies both sizes.
        btnAccept.getLayoutParams().width = metrics.widthPixels * 2 / 5;
        btnAccept.getLayoutParams().height = btnAccept.getLayoutParams().width / 3;
        btnRefuse.getLayoutParams().width = btnAccept.getLayoutParams().width;
        btnRefuse.getLayoutParams().height = btnAccept.getLayoutParams().height;
        btnAccept.requestLayout();
        btnRefuse.requestLayout();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) text.getLayoutParams();
        // Title top margin is a 25th of the screen height, e.g. 76 px on a 1920 px screen.
        params.setMargins(0, metrics.heightPixels / 25, 0, 0);
        text.requestLayout();
        TextView textCon = findViewById(R.id.textContent);
        textCon.getLayoutParams().width = metrics.widthPixels * 9 / 10;
        textCon.requestLayout();
        // Very short screens (240 px or less) get a title 3 px smaller, 5 px less line spacing,
        // and narrower buttons pushed near the bottom.
        if (metrics.heightPixels <= 240) {
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() - 3);
            textCon.setLineSpacing(textCon.getLineSpacingExtra() - 5, textCon.getLineSpacingMultiplier());
            // The cast returns the same params object the button holds, so getLayoutParams().width
            // on the next line already sees the new width, e.g. 320 px wide gives 106 x 35.
            ConstraintLayout.LayoutParams btnParams = (ConstraintLayout.LayoutParams) btnAccept.getLayoutParams();
            btnParams.width = metrics.widthPixels * 2 / 6;
            btnParams.height = btnAccept.getLayoutParams().width / 3;
            btnParams.verticalBias = 0.95f;
            btnAccept.setLayoutParams(btnParams);
            ConstraintLayout.LayoutParams btnRefuseParams = (ConstraintLayout.LayoutParams) btnRefuse.getLayoutParams();
            btnRefuseParams.width = metrics.widthPixels * 2 / 6;
            btnRefuseParams.height = btnRefuse.getLayoutParams().width / 3;
            btnRefuseParams.verticalBias = 0.95f;
            btnRefuse.setLayoutParams(btnRefuseParams);
        }
        text.setText(getString(R.string.privacy));

        SetClickableSpan();
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acceptance state is saved before navigating, so it persists even though this
                // activity finishes right after.
                PreferenceUtil.setValue("ACCEPTPOLICY", "1");
                PreferenceUtil.clearFirstRunning();
                PreferenceUtil.setValue("PRIVACY_VER",privacyVersion);
                Intent intent = new Intent();
                // Only non-empty strings and a non-zero style are forwarded, so LoginActivity sees
                // the same absent extras this screen received; IsManual and privacyReturn are
                // always sent.
                if(password.length()>0){
                    intent.putExtra("password", password);
                }
                // style is an Integer unboxed for this comparison; it is never null because both
                // branches above assign an int to it.
                if(style != 0){
                    intent.putExtra("UIStyle",style);
                }
                if(customerId.length() > 0){
                    intent.putExtra("customerId",customerId);
                }
                if(username.length() > 0){
                    intent.putExtra("username",username);
                }
                intent.putExtra("IsManual",finalIsManual);
                intent.putExtra("privacyReturn",true);
                intent.setClass(getApplicationContext(), LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
        btnRefuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refusing stores nothing, so no acceptance flag or version is recorded.
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        TextView textUpdate = findViewById(R.id.updateDate);
        // Runs after onCreate on every resume and overwrites the date text set from the extra;
        // visibility is not changed, so a hidden date stays hidden.
        textUpdate.setText(HttpClient.getPrivacyUpdateDate(privacyVersion));
    }

    /**
     * This turns the two marked ranges in privacy_con into links that open PrivacyDetailActivity,
     * "agreement" first and "policy" second.
     */
    private void SetClickableSpan() {
        CharSequence text = getText(R.string.privacy_con);
        if (text != null) {
            String sourceString = text.toString();
            // Each marker is six characters long; the span arithmetic below relies on them
            // appearing in the order nbsps;, nbspe;, sbsps;, sbspe;.
            int start = sourceString.indexOf("nbsps;");
            int end = sourceString.indexOf("nbspe;");
            int start_s = sourceString.indexOf("sbsps;");
            int end_s = sourceString.indexOf("sbspe;");
            // If any marker is missing, the text view keeps its layout text and no link is made.
            if (start == -1 || end == -1 || start_s == -1 || end_s == -1) {
                return;
            }
            // All markers are stripped before the spannable is built, so the indexes found above
            // must be shifted back by the markers that preceded them.
            text = text.toString().replace("nbsps;", "")
                    .replace("nbspe;", "")
                    .replace("sbsps;", "")
                    .replace("sbspe;", "");
            SpannableString spannableString = new SpannableString(text.toString());
            ClickableSpan agreementSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent();
                    intent.putExtra("type", "agreement");
                    intent.setClass(getApplicationContext(), PrivacyDetailActivity.class);
                    startActivity(intent);
                }
            };
            // offsets shift by the length of the markers removed before each position
            spannableString.setSpan(agreementSpan, start, end - 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Colors the same range as the link. Worked example: in "See nbsps;Termsnbspe;", start
            // is 4 and end is 15; after stripping, "Terms" spans 4 to 9, which is end - 6.
            spannableString.setSpan(
                    new ForegroundColorSpan(
                            getResources().getColor(R.color.mainColor)),
                    start,
                    end - 6,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ClickableSpan policySpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent();
                    intent.putExtra("type", "policy");
                    intent.setClass(getApplicationContext(), PrivacyDetailActivity.class);
                    startActivity(intent);
                }
            };
            // The policy start has two markers before it (12 characters) and its end has three
            // (18), e.g. sbsps; at 30 and sbspe; at 42 give a range of 18 to 24 after stripping.
            spannableString.setSpan(policySpan, start_s - 12, end_s - 18, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(
                    new ForegroundColorSpan(
                            getResources().getColor(R.color.mainColor)),
                    start_s - 12,
                    end_s - 18,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            TextView textview = findViewById(R.id.textContent);
            textview.setText(spannableString);
            // LinkMovementMethod is what makes the ClickableSpans respond to taps.
            textview.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

}
