/*
 * Builds a settings screen in code with a feedback form and two underlined links that open the
 * privacy policy and the user agreement in WebActivity. Submitting only checks that both fields
 * hold text and shows a toast; nothing is sent or stored.
 */
package com.pelmedex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class SettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		buildLayout();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void  buildLayout(){
		// Converts dp to pixels using the display density: at density 2.0, h100 is 200 px and h15
		// is 30 px.
		float scale = this.getResources().getDisplayMetrics().density;
		final int h100 = (int) (scale * 100);
		final int h15 = (int) (15 * scale);
		
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(h15, 0, 0, h100);
		TextView feedbackTitle=new TextView(this);
		feedbackTitle.setText("问题反馈");
		// The top padding of 80 is in raw pixels, unlike the density-scaled values.
		feedbackTitle.setPadding(0, 80, 0, h15);
		layout.addView(feedbackTitle);
		
		LinearLayout oneLineLayout = new LinearLayout(this);
		oneLineLayout.setOrientation(LinearLayout.HORIZONTAL);
		FrameLayout.LayoutParams oneLineLp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(oneLineLayout,oneLineLp);
		TextView descriptionTxt=new TextView(this);
		descriptionTxt.setText("问题描述：  ");
		oneLineLayout.addView(descriptionTxt);
		
		// One weighted LayoutParams is shared by both input fields, so they split equally the row
		// width left over after the two labels.
		LinearLayout.LayoutParams txtLp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		txtLp.weight=1;
		final EditText descriptionEt = new EditText(this);
		oneLineLayout.addView(descriptionEt,txtLp);
		
		TextView contacttxt=new TextView(this);
		contacttxt.setText("   联系方式：  ");
		oneLineLayout.addView(contacttxt);
		final EditText contactEt = new EditText(this);
		oneLineLayout.addView(contactEt,txtLp);
		Button btn=new Button(this);
		btn.setText("提交");
		layout.addView(btn);
		btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String toastStr="请正确完整填写反馈信息";
				// Both fields must be non-empty; whitespace alone counts as filled in.
				if(descriptionEt.getText().length()>0&&contactEt.getText().length()>0)
					toastStr="谢谢反馈";
				Toast.makeText(SettingsActivity.this, toastStr, Toast.LENGTH_LONG).show();
			}
		});
		TextView privacyText=new TextView(this);
        privacyText.setText("查看隐私政策");
        privacyText.setPadding(0, h15, 0, 0);
        privacyText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        layout.addView(privacyText);

        // Builds the same privacy URL as the launch screen, from the PRODUCT meta-data.
        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("devlog","onclick");
                Intent intent = new Intent(SettingsActivity.this, WebActivity.class);
                intent.putExtra("url", "http://product.vendor.example/privacy/"+getProductName(SettingsActivity.this)+".html");
                SettingsActivity.this.startActivity(intent);
            }
        });

        TextView useAgreementText=new TextView(this);
        useAgreementText.setText("查看用户协议");
        useAgreementText.setPadding(0, h15, 0, 0);
        useAgreementText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        layout.addView(useAgreementText);

        useAgreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("devlog","onclick");
                Intent intent = new Intent(SettingsActivity.this, WebActivity.class);
                intent.putExtra("url", "http://product.vendor.example/user/"+getProductName(SettingsActivity.this)+".html");
                SettingsActivity.this.startActivity(intent);
            }
        });


		setContentView(layout);
	}

    /**
     * Same lookup as in RSPlashActivity: the PRODUCT meta-data value, or null after logging on any
     * failure.
     */
    public static String getProductName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return applicationInfo.metaData.getString("PRODUCT");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
